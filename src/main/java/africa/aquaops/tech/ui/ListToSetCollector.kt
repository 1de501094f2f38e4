/*
 * Forwards each value, cast to a string list and deduplicated, to a set collector.
 */
package africa.aquaops.tech.ui

import kotlinx.coroutines.flow.FlowCollector

class ListToSetCollector<T>(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as List<String>).toSet())
    }
}
