/*
 * Serializable record of accepted, ignored and out-of-window counts, plus window times and ping
 * intervals.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent, giving zero, true or null instead.
 */
@Serializable
data class DutyReply(
    val accepted: Int = 0,
    val ignored: Int = 0,
    val outsideWindow: Int = 0,
    val sendWithoutJob: Boolean = true,
    val closesAt: String? = null,
    val nextOpensAt: String? = null,
    val pingIntervalSec: Int? = null,
    val idlePingIntervalSec: Int? = null,
)
