package africa.aquaops.tech.ui

/** Copies with the given enabled flag, keeping the other fields. */
private fun SharingUi.withEnabled(r: Boolean): SharingUi = copy(retrying = r)
