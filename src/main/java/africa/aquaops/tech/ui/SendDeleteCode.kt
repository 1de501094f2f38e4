/*
 * Calls the API directly, not the repository, to send the delete code.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

suspend fun sendDeleteCode() {
    Graph.api.sendDeleteCode()
}
