package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.DayBounds
import africa.aquaops.tech.domain.JobFilter

/** Bundle the combined inputs of the paged jobs list. */
internal fun listInputs(
    filter: JobFilter, config: ConfigReply, session: Session, bounds: DayBounds,
) = AppViewModel.Quad(filter, config, session, bounds)
