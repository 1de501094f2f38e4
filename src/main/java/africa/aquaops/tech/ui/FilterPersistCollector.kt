/*
 * Serializes each emitted JobFilter with appJson and assigns it to Graph.prefs.filterJson, so the
 * last filter collected is the one stored.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.appJson
import africa.aquaops.tech.domain.JobFilter

import kotlinx.coroutines.flow.FlowCollector

// The search text is not persisted.
private object FilterPersistCollector : FlowCollector<JobFilter> {
    override suspend fun emit(value: JobFilter) {
        Graph.prefs.filterJson = appJson.encodeToString(JobFilter.serializer(), value.copy(search = ""))
    }
}
