/*
 * Bundles SDK level, location-service state, location permission grants and notification flags
 * into one immutable value.
 */
package africa.aquaops.tech.domain

data class DeviceFacts(
    val sdkInt: Int,
    val locationServicesOn: Boolean,
    val fineGranted: Boolean,
    val coarseGranted: Boolean,
    val backgroundGranted: Boolean,
    val notificationsPermission: Boolean,
    val notificationsEnabled: Boolean,
)
