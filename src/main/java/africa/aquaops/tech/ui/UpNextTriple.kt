package africa.aquaops.tech.ui

// Combines config, session and day bounds into one value for "up next".
internal fun upNextTriple(
    cfg: africa.aquaops.tech.data.ConfigReply,
    me: africa.aquaops.tech.data.Session,
    days: africa.aquaops.tech.domain.DayBounds,
): Triple<africa.aquaops.tech.data.ConfigReply, africa.aquaops.tech.data.Session, africa.aquaops.tech.domain.DayBounds> =
    Triple(cfg, me, days)
