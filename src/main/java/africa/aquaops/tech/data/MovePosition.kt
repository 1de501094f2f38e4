package africa.aquaops.tech.data

/**
 * Coordinates recorded with a move, with an optional accuracy in metres.
 */
@kotlinx.serialization.Serializable
data class MovePosition(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double? = null,
)
