package africa.aquaops.tech.domain

/** When to teach the battery-optimisation step: once, after the gate is open,
 * and only while the app is still restricted or the OEM has its own screen for
 * it. Pure, so the conditions are pinned by tests. */
object BatteryStep {

    /**
     * An unrestricted app still gets the step if the OEM has its own screen.
     */
    fun due(alreadyShown: Boolean, gateOpen: Boolean, unrestricted: Boolean, oem: Oem): Boolean =
        !alreadyShown && gateOpen && (!unrestricted || oem.hasOwnScreen)
}
