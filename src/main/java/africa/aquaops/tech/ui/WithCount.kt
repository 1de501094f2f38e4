package africa.aquaops.tech.ui

/** Copies with the given count, keeping the other fields. */
private fun SharingUi.withCount(q: Int): SharingUi = copy(queued = q)
