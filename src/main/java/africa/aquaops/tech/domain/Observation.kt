package africa.aquaops.tech.domain

/** Snapshot of the device and app settings that affect tracking and notifications. */
data class Observation(
    val permissionsOk: Boolean,
    val locationServicesOn: Boolean,
    val batterySaver: Boolean,
    val preciseOn: Boolean = true,
    val airplane: Boolean = false,
    val batteryOptimized: Boolean = false,
    val notificationsOn: Boolean = true,
    val channelOn: Boolean = true,
)
