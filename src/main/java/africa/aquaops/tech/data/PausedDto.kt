package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

// The pause on a visit summary; no field of it is read.
@Serializable
class PausedDto
