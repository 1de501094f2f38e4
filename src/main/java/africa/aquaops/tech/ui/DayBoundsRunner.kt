package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.domain.DayBounds
import africa.aquaops.tech.domain.DayText

class DayBoundsRunner {
    /**
     * A null reply, config, locale or timezone all fall back to the default zone.
     */
    fun run(reply: ConfigReply?, now: Long): DayBounds {
        // Without a configured timezone the day is computed in Africa/Lagos.
        val zone = reply?.config?.locale?.timezone ?: "Africa/Lagos"
        return DayText.bounds(zone, now)
    }
}
