package africa.aquaops.tech.tracking

/** What the tech would see: is the recording actually alive, and if not, why not? */
enum class Phase { OFF, WAITING, LIVE, WEAK, NO_PERMISSION }
