/*
 * Dismisses the notice with this id through Graph.repo. Errors reach the caller.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

class DismissNoticeRunner(private val id: Long) {
    suspend fun run() {
        Graph.repo.dismissNotice(id)
    }
}
