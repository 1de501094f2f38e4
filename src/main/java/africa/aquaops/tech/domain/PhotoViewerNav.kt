package africa.aquaops.tech.domain

/**
 * Page moves in the photo viewer. Indexes stay within 0 until size - 1 (0 for an empty list), so
 * next on the last photo and prev on the first stay where they are.
 */
object PhotoViewerNav {
    fun clamp(index: Int, size: Int): Int = index.coerceIn(0, (size - 1).coerceAtLeast(0))

    fun next(index: Int, size: Int): Int = clamp(index + 1, size)

    fun prev(index: Int, size: Int): Int = clamp(index - 1, size)
}
