package africa.aquaops.tech.tracking

import africa.aquaops.tech.data.MovePosition
import africa.aquaops.tech.domain.SiteCheckResult

/**
 * What [ArrivalCheck.check] found: the site check, and the position to send with the move
 * (null when there was no fix young enough to send).
 */
data class ArrivalFound(
    val result: SiteCheckResult,
    val position: MovePosition?,
)
