/*
 * Animates the pager one page forward, with the target index computed from the viewer state.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.PhotoViewerNav
import africa.aquaops.tech.domain.ViewerPhoto
import androidx.compose.foundation.pager.PagerState

/** Skip to the next page, animated. */
internal suspend fun goToNextPage(
  pagerState: PagerState,
  state: PhotoViewerState,
  photos: List<ViewerPhoto>,
) {
  val next = PhotoViewerNav.next(state.index, photos.size)
  // The target is based on state.index, not pagerState.currentPage, so the two must agree.
  pagerState.animateScrollToPage(next)
}
