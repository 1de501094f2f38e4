/*
 * Bundles one job with one Move; neither may be null.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.domain.Move

data class MovePrompt(
    val job: JobDto,
    val move: Move,
)
