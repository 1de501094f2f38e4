package africa.aquaops.tech.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Combines the row flows into one list, in the order of [flows]. */
internal fun combineRows(flows: List<Flow<RecordRow?>>): Flow<List<RecordRow?>> =
    combine(flows) { it.toList() }
