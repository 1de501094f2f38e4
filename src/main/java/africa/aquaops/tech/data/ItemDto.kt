package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent fields take these defaults. onHandMilli 2500 means 2.5
 * units.
 */
@Serializable
data class ItemDto(
    val id: String,
    val code: String = "",
    val name: String = "",
    /** Stock accounting unit code, e.g. `each`. */
    val unit: String = "each",
    /** Human label for [unit]. */
    val unitLabel: String? = null,
    /** Whether fractional quantities are valid. */
    val allowDecimals: Boolean = false,
    /** Current stock, in milli-units. */
    val onHandMilli: Long = 0L,
    /** Optional category name. */
    val categoryLabel: String? = null
)
