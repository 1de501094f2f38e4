/*
 * Retries a refused outbox row through Graph.repo, passing only its id.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.OutboxRow

internal suspend fun retryRefused(row: OutboxRow) = Graph.repo.retryRefused(row.id)
