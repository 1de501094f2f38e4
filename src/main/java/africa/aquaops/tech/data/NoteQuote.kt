package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * A quoted earlier note, carried along with a request so the part being
 * answered keeps its source.
 */
@Serializable data class NoteQuote(
    /** Id of the note being quoted. */
    val noteId: String = "",
    /** Short preview of the quoted note. */
    val snippet: String = "",
    val authorName: String? = null,
    val authorRole: String? = null,
)
