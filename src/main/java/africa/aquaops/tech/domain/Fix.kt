package africa.aquaops.tech.domain

/** A location fix. */
data class Fix(
  val latitude: Double,
  val longitude: Double,
  val accuracyM: Double?,
  val headingDeg: Double?,
  val speedMps: Double?,
  val timeMs: Long,
  val isMock: Boolean = false,
  val provider: String? = null,
)
