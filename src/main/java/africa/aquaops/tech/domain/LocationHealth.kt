package africa.aquaops.tech.domain

import africa.aquaops.tech.tracking.Phase

/**
 * How well this device's live tracking is doing, so a phone that has something to sort out
 * can be spotted.
 */
enum class LocationHealth {
    /** Set up, and either no trip or a trip with a usable fix. */
    OK,

    /** Worth opening the app: setup is off, or a live trip cannot get a usable fix. */
    ATTENTION;

    companion object {
        /** The health call from live facts. */
        fun of(setUp: Boolean, tripOn: Boolean, phase: Phase, retrying: Boolean): LocationHealth = when {
            // Checked first, so a device that is not set up needs attention even with no trip
            // running.
            !setUp -> ATTENTION
            !tripOn -> OK
            retrying || phase == Phase.WEAK || phase == Phase.WAITING || phase == Phase.NO_PERMISSION -> ATTENTION
            else -> OK
        }

        /** One line saying why it is ATTENTION. */
        fun reason(setUp: Boolean, phase: Phase, retrying: Boolean): String = when {
            !setUp -> "Location or notifications are switched off for this app."
            phase == Phase.WEAK -> "GPS signal is weak. It improves in the open."
            phase == Phase.WAITING -> "Looking for a GPS signal."
            // Checked after WEAK and WAITING, so their lines win; NO_PERMISSION gets the last
            // line.
            retrying -> "No signal. Your trip is saved and will be sent."
            else -> "Check this phone's location settings."
        }
    }
}
