package africa.aquaops.tech.ui

/** Copies with the given retrying flag, keeping the other fields. */
private fun SharingUi.withRetrying(r: Boolean): SharingUi = copy(retrying = r)
