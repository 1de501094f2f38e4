/*
 * Optional file and signature lists referenced by MutationDto.needs; missing keys decode as null.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable data class Needs(
    val files: List<String>? = null,
    val signatures: List<String>? = null
)
