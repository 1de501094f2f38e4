package africa.aquaops.tech.data

/** Row extract holding only id + sentBack. */
data class SentBackRow(val id: String, val sentBack: Int)
