/*
 * Hands the avatar file and its MIME type to the repository.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import java.io.File

suspend fun saveAvatar(file: File, mime: String) {
    Graph.repo.saveAvatar(file, mime)
}
