/*
 * Holds one serializable page of ItemDto entries and a separate total count.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Missing fields default to an empty list and zero.
 */
@Serializable
data class ItemPage(
    val items: List<ItemDto> = emptyList(),
    val total: Int = 0
)
