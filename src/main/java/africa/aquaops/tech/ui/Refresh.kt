/*
 * Runs a repository sync; any exception propagates to the caller.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

suspend fun refresh() {
    Graph.repo.sync()
}
