package africa.aquaops.tech.domain

/** Turns [DeviceFacts] into the [GateResult] the screen draws. */
object Gate {
    /** API level from which background location is checked. */
    const val Q = 29

    /** API level from which notifications are checked. */
    const val TIRAMISU = 33

    /**
     * Steps are appended in GateStep order, so GateResult.current is the earliest unmet one.
     */
    fun evaluate(f: DeviceFacts): GateResult {
        val missing = mutableListOf<GateStep>()

        if (!f.locationServicesOn) missing += GateStep.LOCATION_SERVICES

        // Adds at most one: no grant asks for location, and a coarse-only grant asks for precise.
        when {
            // nothing granted at all
            !f.fineGranted && !f.coarseGranted -> missing += GateStep.LOCATION_PERMISSION
            // only approximate location granted
            !f.fineGranted -> missing += GateStep.PRECISE_LOCATION
        }

        // Checked even when foreground location is missing; below API 29 this step never appears.
        if (f.sdkInt >= Q && !f.backgroundGranted) missing += GateStep.BACKGROUND_LOCATION

        // A denied permission or switched-off notifications both count; below API 33 neither is
        // checked.
        if (f.sdkInt >= TIRAMISU && (!f.notificationsPermission || !f.notificationsEnabled)) {
            missing += GateStep.NOTIFICATIONS
        }
        return GateResult(missing)
    }

    /** What the screen says for a step: its [Words.title], [Words.why] and the [Words.button] label. */
    fun words(step: GateStep): Words = when (step) {
        GateStep.LOCATION_SERVICES -> Words(
            title = "Turn on Location",
            why = "Switch on your phone's Location.",
            button = "Open Location settings",
        )
        GateStep.LOCATION_PERMISSION -> Words(
            title = "Allow location",
            why = "Let the app use your location.",
            button = "Allow location",
        )
        GateStep.PRECISE_LOCATION -> Words(
            title = "Use precise location",
            why = "Choose \"Precise\" when asked.",
            button = "Allow precise location",
        )
        GateStep.BACKGROUND_LOCATION -> Words(
            title = "Allow all the time",
            why = "Choose \"Allow all the time\".",
            button = "Allow all the time",
        )
        GateStep.NOTIFICATIONS -> Words(
            title = "Allow notifications",
            why = "Needed to run in the background.",
            button = "Allow notifications",
        )
    }

    /** What a step says. */
    data class Words(val title: String, val why: String, val button: String)
}
