package africa.aquaops.tech.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

/**
 * Pinch-to-zoom + pan for a zoomable image, one gesture. One iteration per event frame while any
 * pointer is down; the scale stays between 1× and 6×.
 */
internal suspend fun AwaitPointerEventScope.zoomGestures(
  onZoomChange: (Boolean) -> Unit,
  scale: MutableFloatState,
  offset: MutableState<Offset>,
  boxSize: MutableState<IntSize>,
) {
  // Starts even if another handler already consumed the down event.
  awaitFirstDown(requireUnconsumed = false)
  // Runs until every pointer is lifted.
  do {
    val event = awaitPointerEvent()
    // Two fingers pinch; a one-finger drag only pans once already zoomed.
    if (event.changes.size > 1 || scale.floatValue > 1f) {
      val zoom = event.calculateZoom()
      val pan = event.calculatePan()
      // Example: 4× with a pinch factor of 2 gives 8, held at 6×.
      val newScale = (scale.floatValue * zoom).coerceIn(1f, 6f)
      scale.floatValue = newScale
      // Computed with the new scale, so the offset follows a zoom-out in the same frame.
      offset.value = zoomClamped(boxSize, offset.value + pan, newScale)
      // The small margin counts a scale of, say, 1.005 as not zoomed.
      onZoomChange(newScale > 1.01f)
      // Only moved changes are consumed, so at 1× a one-finger drag stays free for the pager.
      event.changes.forEach { change -> if (change.positionChanged()) change.consume() }
    }
  } while (event.changes.any { it.pressed })
}

/**
 * Keeps a zoomed picture covering its box: at scale s it may move at most (s - 1) / 2 of the box
 * each way on each axis, so at 1× it cannot move at all.
 */
internal fun zoomClamped(boxSize: MutableState<IntSize>, offset: Offset, scale: Float): Offset {
  val maxX = boxSize.value.width * (scale - 1f) / 2f
  val maxY = boxSize.value.height * (scale - 1f) / 2f
  return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}
