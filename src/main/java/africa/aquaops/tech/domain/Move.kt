package africa.aquaops.tech.domain

import africa.aquaops.tech.data.JobTransition

/**
 * One menu entry, already labelled.
 *
 * @property transition the target transition.
 * @property to the target status name.
 * @property mode how the move is carried out.
 * @property text the label shown to the field tech.
 * @property kind the icon family.
 * @property cancelling true when this move cancels the job.
 * @property needsDialog true when selecting the move must raise a dialog.
 */
data class Move(
    val transition: JobTransition,
    val to: String,
    val mode: MoveMode,
    val text: String,
    val kind: MoveKind,
    val cancelling: Boolean,
    val needsDialog: Boolean,
)
