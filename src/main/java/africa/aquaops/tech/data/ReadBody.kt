/*
 * Serializable body that carries a list of string ids.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class ReadBody(val ids: List<String>)
