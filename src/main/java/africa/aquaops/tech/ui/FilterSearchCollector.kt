/*
 * Copies each emitted search string into viewModel.filter, building a new filter only when the
 * text differs from the current search.
 */
package africa.aquaops.tech.ui

import kotlinx.coroutines.flow.FlowCollector

private class FilterSearchCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value != viewModel.filter.value.search) viewModel.filter.value =
            viewModel.filter.value.copy(search = value)
    }
}
