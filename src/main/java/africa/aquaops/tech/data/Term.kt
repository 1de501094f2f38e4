package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Server-provided singular and plural forms of a label, e.g. `{singular: "farm", plural: "farms"}`.
 */
@Serializable
data class Term(
    val singular: String = "",
    val plural: String = "",
)
