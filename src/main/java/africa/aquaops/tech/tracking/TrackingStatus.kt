/*
 * An immutable tracking snapshot whose defaults mean nothing is running: phase OFF, no fix.
 */
package africa.aquaops.tech.tracking

data class TrackingStatus(
    val phase: Phase = Phase.OFF,
    val accuracyM: Int? = null,
    val lastFixAt: Long? = null,
    val running: Boolean = false,
)
