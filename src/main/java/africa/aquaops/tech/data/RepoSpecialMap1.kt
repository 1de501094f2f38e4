package africa.aquaops.tech.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect re-collects source and turns every emitted list into a set.
 */
class RepoSpecialMap1(
    private val source: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) =
        source.collect(RepoSpecialMap1Collector<Any?>(collector))
}
