package africa.aquaops.tech.domain

/** One summary tile. */
data class Tile(val stage: Stage?, val label: String, val count: Int, val tone: String, val overdue: Boolean = false)
