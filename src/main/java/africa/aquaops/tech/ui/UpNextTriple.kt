package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.DayBounds

// Combines config, session and day bounds into one value for "up next".
internal fun upNextTriple(
    cfg: ConfigReply,
    me: Session,
    days: DayBounds,
): Triple<ConfigReply, Session, DayBounds> =
    Triple(cfg, me, days)
