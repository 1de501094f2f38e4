package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.tracking.ActiveJob
import africa.aquaops.tech.tracking.TrackingStatus

import kotlinx.coroutines.flow.FlowCollector

// Turns each list of job rows into a SharingUi: row numbers, active job numbers and the live status.
internal class SharingUiCollector(
    private val collector: FlowCollector<SharingUi>,
    private val active: List<ActiveJob>,
    private val status: TrackingStatus,
    private val sent: Long?,
) : FlowCollector<List<JobRow>> {
    /**
     * Each upstream list yields exactly one SharingUi; an empty list still emits, with empty row
     * numbers.
     */
    override suspend fun emit(value: List<JobRow>) = collector.emit(
        SharingUi(value.map { it.number }, active.map { it.number },
            status.phase, status.accuracyM, 0, sent, false)
    )
}
