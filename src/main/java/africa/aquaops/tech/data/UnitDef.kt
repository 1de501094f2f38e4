package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * A payload may omit label and allowDecimals, but key is always required.
 */
@Serializable data class UnitDef(
  val key: String,
  val label: String = "",
  // Whether quantities in this unit may carry a fractional part.
  val allowDecimals: Boolean = false,
)
