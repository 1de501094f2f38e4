package africa.aquaops.tech.ui

/** Copies with the given queued count, keeping the other fields. */
private fun SharingUi.withQueued(q: Int): SharingUi = copy(queued = q)
