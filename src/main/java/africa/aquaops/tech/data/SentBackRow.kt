package africa.aquaops.tech.data

/** Row extract holding only id + sentBack. */
internal data class SentBackRow(val id: String, val sentBack: Int)
