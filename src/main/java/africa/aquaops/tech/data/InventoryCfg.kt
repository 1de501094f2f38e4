package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * The inventory settings the parts form needs: allowed part statuses,
 * whether a location is required for parts, and the defined units.
 */
@Serializable
data class InventoryCfg(
    val partsStatuses: List<String> = emptyList(),
    val requireLocationForParts: Boolean = false,
    val units: List<UnitDef> = emptyList(),
)
