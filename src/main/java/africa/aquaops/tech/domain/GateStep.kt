package africa.aquaops.tech.domain

/** The steps of the gate, in the order they are checked. */
enum class GateStep {
    /** The phone's Location switch. */
    LOCATION_SERVICES,

    /** At least a coarse location grant. */
    LOCATION_PERMISSION,

    /** Precise location, when only approximate was granted. */
    PRECISE_LOCATION,

    /** "Allow all the time" location access. */
    BACKGROUND_LOCATION,

    /** Notification permission and notifications enabled. */
    NOTIFICATIONS,
}
