package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.domain.DayGroup
import africa.aquaops.tech.domain.JobFilter

/** The date-group header a row falls under, or null. */
internal fun jobHeaderOf(cfg: ConfigReply, filter: JobFilter, now: Long): (JobRow) -> String? =
    { r ->
        DayGroup.header(cfg.config, filter.tabValue, r.status, r.sentBack == 1,
            r.scheduledAt, r.completedAt, r.updatedAt, now)
    }
