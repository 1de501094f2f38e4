/*
 * Discards an upload by handing the whole row to Graph.work.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.UploadRow

internal suspend fun discardUpload(row: UploadRow) = Graph.work.discardUpload(row)
