package africa.aquaops.tech.domain

/** Connection quality class. */
enum class SpeedClass { FAST, STEADY, IDLE }
