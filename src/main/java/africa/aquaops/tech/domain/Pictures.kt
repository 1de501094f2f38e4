package africa.aquaops.tech.domain

/** The size pictures are kept at on the device. Pure so it is testable without a bitmap. */
object Pictures {

    /** The longest side a kept picture has, in pixels. */
    private const val MAX_SIDE = 2560

    /** The decode size for a [w] × [h] picture: the same shape, its longest side at most [MAX_SIDE]. */
    fun fit(w: Int, h: Int): Pair<Int, Int> {
        val longest = maxOf(w, h)
        if (longest <= MAX_SIDE) return w to h
        return (w.toLong() * MAX_SIDE / longest).toInt().coerceAtLeast(1) to
            (h.toLong() * MAX_SIDE / longest).toInt().coerceAtLeast(1)
    }
}
