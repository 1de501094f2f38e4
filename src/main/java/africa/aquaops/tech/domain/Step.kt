package africa.aquaops.tech.domain

/**
 * A single step of the stepper: a canonical stage + display label.
 *
 * @param stage the canonical lifecycle stage this step represents.
 * @param label user-facing label.
 * @param paused whether this step is shown as paused.
 */
data class Step(val stage: Stage, val label: String, val paused: Boolean = false)
