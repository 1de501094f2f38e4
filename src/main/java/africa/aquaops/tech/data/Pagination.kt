/*
 * Serializable paging totals; a missing total field decodes as zero.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class Pagination(
    val total: Int = 0,
)
