/*
 * A full-screen photo viewer. loadPhoto decodes a bitmap on the IO dispatcher, trying the local
 * file first and the server copy second. ZoomablePhoto loads one photo, keeps its zoom and pan in
 * state keyed by the photo's key, and hands touch input to zoomGestures. PhotoViewer shows a
 * dialog only while the shared state is open and keeps the pager and the state's index in step.
 * One `zoomed` flag connects them: a zoomed page reports through onZoomChange, and the pager turns
 * off swiping while it is set.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.ViewerPhoto
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads a photo from this phone's file or, failing that, from the server. [sample] shrinks it by
 * that factor (8 for thumbnails). Null when neither can be read.
 */
internal suspend fun loadPhoto(photo: ViewerPhoto, sample: Int = 1): Bitmap? = withContext(Dispatchers.IO) {
  // BitmapFactory rounds inSampleSize down to a power of two and treats values of 1 or less as
  // full size.
  val options = BitmapFactory.Options().apply { inSampleSize = sample }
  // If the file is missing or can't be decoded, the elvis falls through to the URL. A null or
  // blank URL, or no bytes from the client, gives null.
  photo.localPath?.let { BitmapFactory.decodeFile(it, options) }
    ?: photo.url?.takeIf { it.isNotBlank() }?.let { url ->
      Graph.client.bytes(url)?.let { BitmapFactory.decodeByteArray(it, 0, it.size, options) }
    }
}

/** One photo filling its page, with pinch-to-zoom and pan once zoomed. */
@Composable
internal fun ZoomablePhoto(photo: ViewerPhoto, onZoomChange: (Boolean) -> Unit) {
  // The state starts at Loading for each new key and settles on Success or Error once the load
  // returns.
  val image by produceState<ImageLoadState>(ImageLoadState.Loading, photo.key) {
    value = loadPhoto(photo)?.let { ImageLoadState.Success(it) } ?: ImageLoadState.Error
  }
  // Zoom and pan are keyed on the photo, so a page that now shows a different photo starts
  // unzoomed and centred.
  val scale = remember(photo.key) { mutableFloatStateOf(1f) }
  val offset = remember(photo.key) { mutableStateOf(Offset.Zero) }
  // The box size is not keyed on the photo, because it depends only on the layout, which
  // onSizeChanged keeps current.
  val boxSize = remember { mutableStateOf(IntSize.Zero) }
  // Keying pointerInput on the photo restarts the gesture loop for a new photo, so the loop always
  // works on that photo's own scale and offset holders.
  Box(
    Modifier
      .fillMaxSize()
      .onSizeChanged { boxSize.value = it }
      .pointerInput(photo.key) { awaitEachGesture { zoomGestures(onZoomChange, scale, offset, boxSize) } },
    contentAlignment = Alignment.Center,
  ) {
    when (val s = image) {
      ImageLoadState.Loading -> Text("Loading the photo\u2026", color = Color.White)
      ImageLoadState.Error -> Text("Could not load this photo", color = Color.White)
      is ImageLoadState.Success -> Image(
        s.bitmap.asImageBitmap(),
        photo.caption ?: photo.label,
        Modifier.fillMaxSize().graphicsLayer {
          // The state is read inside the graphicsLayer block, so zooming and panning update only
          // the layer and do not recompose the Image.
          scaleX = scale.floatValue
          scaleY = scale.floatValue
          translationX = offset.value.x
          translationY = offset.value.y
        },
        contentScale = ContentScale.Fit,
      )
    }
  }
}

/**
 * Full-screen pager over the photos in [state], open while it holds any. [onReplace], when given,
 * is offered for photos already on the server.
 */
@Composable
fun PhotoViewer(state: PhotoViewerState, onReplace: ((ViewerPhoto) -> Unit)? = null) {
  // Returning early drops the pager state. Each time the viewer reopens, the pager starts at the
  // state's current index.
  if (!state.isOpen) return
  val photos = state.photos
  val pagerState = rememberPagerState(initialPage = state.index) { photos.size }
  val zoomed = remember { mutableStateOf(false) }
  // The page renderer is rebuilt only when the photo list or pager changes. Every page shares the
  // same `zoomed` flag.
  val page = remember(photos, pagerState) { PhotoViewerPage(photos, pagerState, zoomed) }
  val scope = rememberCoroutineScope()
  // The hoisted index follows swipes, so the arrows work from the page on show.
  LaunchedEffect(pagerState.currentPage) { state.goTo(pagerState.currentPage) }

  // Turning off the platform default width lets the dialog cover the whole screen.
  Dialog(onDismissRequest = { state.close() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(Modifier.fillMaxSize().background(Color.Black).statusBarsPadding()) {
      Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        val shown = photos.getOrNull(state.index)
        // The header is built from the 1-based position, for example index 2 of 7 with label
        // "Pump" reads "3 of 7 · Pump". A blank or missing label drops the dot and the label.
        Text(
          "${state.index + 1} of ${photos.size}" + (shown?.label?.takeIf { it.isNotBlank() }?.let { " \u00b7 $it" } ?: ""),
          Modifier.weight(1f),
          color = Color.White,
        )
        AquaTextButton({ state.close() }) { Text("Close", color = Color.White) }
      }
      // A zoomed photo keeps one-finger drags for panning, not for turning the page.
      HorizontalPager(pagerState, Modifier.weight(1f), userScrollEnabled = !zoomed.value) { i ->
        with(page) { invoke(i) }
      }
      // The shown photo is looked up again from the index, so the caption and the Replace button
      // follow the same page as the header.
      val shown = photos.getOrNull(state.index)
      shown?.caption?.takeIf { it.isNotBlank() }?.let {
        Text(it, Modifier.padding(horizontal = 16.dp), color = Color.White)
      }
      Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Previous is disabled at index 0 and Next at the last index, so with a single photo both
        // are disabled.
        AquaTextButton({ scope.launch { goToPreviousPage(pagerState, state, photos) } }, enabled = state.index > 0) {
          Text("Previous", color = Color.White)
        }
        AquaTextButton({ scope.launch { goToNextPage(pagerState, state, photos) } }, enabled = state.index < photos.size - 1) {
          Text("Next", color = Color.White)
        }
        // Replace appears only when a callback is given and the shown photo has a URL. The viewer
        // closes first, then passes that photo to the callback.
        if (onReplace != null && shown?.url != null) {
          AquaTextButton({ state.close(); onReplace(shown) }) { Text("Replace", color = Color.White) }
        }
      }
    }
  }
}
