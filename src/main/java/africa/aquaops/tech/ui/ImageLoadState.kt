package africa.aquaops.tech.ui

import android.graphics.Bitmap

/** Where an image fetch may be, one at a time. */
sealed interface ImageLoadState {
    data object Loading : ImageLoadState
    data class Success(val bitmap: Bitmap) : ImageLoadState
    /**
     * Error carries no cause; callers only know the fetch failed.
     */
    data object Error : ImageLoadState
}
