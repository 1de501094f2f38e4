package africa.aquaops.tech.domain

/**
 * Moves to any other target never wait, even with uploads pending.
 */
object Hold {
    /** True when there are [pendingUploads] and the transition goes to [completed] or [review]. */
    fun transitionWaits(to: String, completed: String, review: String, pendingUploads: Boolean): Boolean =
        pendingUploads && (to == completed || to == review)
}
