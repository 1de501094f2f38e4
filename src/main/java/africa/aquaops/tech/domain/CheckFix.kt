package africa.aquaops.tech.domain

/**
 * One location fix from the device.
 *
 * @param latitude where the technician stands, in decimal degrees.
 * @param longitude where the technician stands, in decimal degrees.
 * @param accuracyM how far out the fix may be, in metres. Null when
 *   the device does not say.
 * @param atMs when the fix was taken, epoch milliseconds.
 */
data class CheckFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double?,
    val atMs: Long,
)
