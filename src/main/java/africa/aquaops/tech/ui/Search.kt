/*
 * A search's result: still loading, a ready page flagged as cached or not, or a failure message.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ItemPage

internal sealed interface Search {
  data object Loading : Search
  data class Ready(val page: ItemPage, val cached: Boolean) : Search
  data class Failed(val message: String) : Search
}
