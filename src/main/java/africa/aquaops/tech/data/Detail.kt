/*
 * Serializable pair of path and message strings, each optional when decoding.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable data class Detail(val path: String = "", val message: String = "")
