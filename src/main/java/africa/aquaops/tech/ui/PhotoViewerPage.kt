package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.ViewerPhoto
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Per-page composable for the photo pager used by [PhotoViewer]. */
internal class PhotoViewerPage(
  private val photos: List<ViewerPhoto>,
  private val pagerState: PagerState,
  private val zoomed: MutableState<Boolean>,
) {

  /** One pager page: a photo with pinch-to-zoom. */
  @Composable
  operator fun PagerScope.invoke(page: Int) {
    // Throws if the pager asks for a page at or beyond photos.size, so its page count must match
    // this list.
    val photo = photos[page]
    // Reported only by the current page; the pager also composes neighbouring pages, whose zoom
    // state must not touch `zoomed`. Keyed on the page so the callback follows the current page.
    val onZoomChange = remember(page, pagerState) {
      { isZoomed: Boolean ->
        if (page == pagerState.currentPage) zoomed.value = isZoomed
      }
    }
    // Neighbouring pages get a callback too, but it ignores them until they become current.
    ZoomablePhoto(photo = photo, onZoomChange = onZoomChange)
  }
}
