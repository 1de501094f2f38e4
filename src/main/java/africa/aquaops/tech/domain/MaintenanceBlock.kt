package africa.aquaops.tech.domain

/**
 * A maintenance block.
 *
 * @property message human-readable message, if any.
 * @property until when the block lifts, if known.
 */
data class MaintenanceBlock(
    val message: String?,
    val until: String?,
)
