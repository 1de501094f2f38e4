package africa.aquaops.tech.data

import kotlinx.coroutines.flow.FlowCollector

// Forwards each emitted list to the downstream collector as a set.
class ListToSetCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // Duplicates collapse and first-seen order is kept: [a, b, a] becomes {a, b}.
        collector.emit(value.toSet())
    }
}
