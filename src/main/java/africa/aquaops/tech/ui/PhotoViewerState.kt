package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.PhotoViewerNav
import africa.aquaops.tech.domain.ViewerPhoto
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Hoisted state for a multi-photo viewer.
 *
 * An empty [photos] list means closed.
 */
class PhotoViewerState {
  var photos: List<ViewerPhoto> by mutableStateOf(emptyList())
    private set
  var index: Int by mutableStateOf(0)
    private set

  val isOpen: Boolean get() = photos.isNotEmpty()

  /** Open the viewer over [photos], showing [startIndex] (clamped into range). */
  fun open(photos: List<ViewerPhoto>, startIndex: Int) {
    // Set before the clamp so the index is bounded by the new list's size.
    this.photos = photos
    index = PhotoViewerNav.clamp(startIndex, photos.size)
  }

  fun close() {
    // An empty list is what makes isOpen false.
    photos = emptyList()
    index = 0
  }

  fun goTo(i: Int) {
    index = PhotoViewerNav.clamp(i, photos.size)
  }
}
