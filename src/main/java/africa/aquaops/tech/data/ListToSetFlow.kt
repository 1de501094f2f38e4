/*
 * Presents a flow of string lists as a flow of sets by wrapping each collector, so duplicates in
 * each list are dropped.
 */
package africa.aquaops.tech.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListToSetFlow(
    private val source: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) =
        source.collect(ListToSetCollector(collector))
}
