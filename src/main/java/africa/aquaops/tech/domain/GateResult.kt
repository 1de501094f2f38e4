package africa.aquaops.tech.domain

/** The steps still missing, in order. Empty [missing] means the gate is open. */
data class GateResult(val missing: List<GateStep>) {

    /** True when no step is missing. */
    val open: Boolean get() = missing.isEmpty()

    /** The first missing step, or null when open. */
    val current: GateStep? get() = missing.firstOrNull()
}
