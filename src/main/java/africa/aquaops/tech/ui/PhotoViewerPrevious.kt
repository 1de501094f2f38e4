/*
 * Animates the pager one page back, with the target index computed from the viewer state.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.PhotoViewerNav
import africa.aquaops.tech.domain.ViewerPhoto
import androidx.compose.foundation.pager.PagerState

/** Skip to the previous page, animated. */
internal suspend fun goToPreviousPage(
  pagerState: PagerState,
  state: PhotoViewerState,
  photos: List<ViewerPhoto>,
) {
  val prev = PhotoViewerNav.prev(state.index, photos.size)
  // The target is based on state.index, not pagerState.currentPage, so the two must agree.
  pagerState.animateScrollToPage(prev)
}
