/*
 * Retries an upload through Graph.work by id, whereas discarding passes the whole row.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.UploadRow

internal suspend fun retryUpload(row: UploadRow) = Graph.work.retryUpload(row.id)
