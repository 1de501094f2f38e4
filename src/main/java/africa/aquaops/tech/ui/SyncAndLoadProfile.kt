/*
 * Syncs first, letting failures propagate, then loads the profile, swallowing its failures.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

suspend fun syncAndLoadProfile() {
    Graph.repo.sync()
    runCatching { Graph.repo.loadProfile() }
}
