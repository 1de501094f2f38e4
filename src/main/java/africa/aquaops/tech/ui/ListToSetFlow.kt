/*
 * Presents a list flow as a set flow by collecting the source through ListToSetCollector.
 */
package africa.aquaops.tech.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListToSetFlow(
    private val source: Flow<List<String>>
) : Flow<Set<String>> {
    override suspend fun collect(c: FlowCollector<Set<String>>) {
        source.collect(ListToSetCollector(c))
    }
}
