/*
 * Sends one job move through the shared repository and reports any failure as a toast instead of
 * rethrowing it.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.MovePosition
import africa.aquaops.tech.domain.Move

suspend fun performMove(job: JobDto, move: Move, reasonKey: String?, note: String?, scheduledAt: String?, returnAt: String?, position: MovePosition?, onDone: () -> Unit) {
    try {
        Graph.repo.perform(job, move, reasonKey, note, scheduledAt, returnAt, position)
    } catch (e: Exception) {
        Toasts.failure(e, "make that move")
    } finally {
        // Runs whether or not the move failed, so callers can clear pending state.
        onDone()
    }
}
