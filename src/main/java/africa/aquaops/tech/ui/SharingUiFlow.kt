package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.tracking.ActiveJob
import africa.aquaops.tech.tracking.TrackingStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the upstream job rows to SharingUi values, together with the active jobs and tracking status. */
internal class SharingUiFlow(
    private val upstream: Flow<List<JobRow>>,
    private val active: List<ActiveJob>,
    private val status: TrackingStatus,
    private val sent: Long?,
) : Flow<SharingUi> {
    /**
     * Each collect starts its own upstream collection with a fresh collector; nothing is shared
     * between collectors.
     */
    override suspend fun collect(collector: FlowCollector<SharingUi>) =
        upstream.collect(SharingUiCollector(collector, active, status, sent))
}
