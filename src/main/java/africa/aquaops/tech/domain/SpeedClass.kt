package africa.aquaops.tech.domain

/** How fast the device is moving, by its reported speed. */
enum class SpeedClass { FAST, STEADY, IDLE }
