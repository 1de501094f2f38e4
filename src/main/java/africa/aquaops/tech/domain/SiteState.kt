package africa.aquaops.tech.domain

/** What one device + position looked like - AT_SITE, NEAR_SITE, AWAY, or UNKNOWN. */
enum class SiteState {
    AT_SITE, NEAR_SITE, AWAY, UNKNOWN;
    companion object {
        /**
         * Null or any unrecognised key maps to UNKNOWN instead of failing.
         */
        fun of(key: String?) = when (key) {
            "at_site" -> AT_SITE; "near_site" -> NEAR_SITE; "away" -> AWAY; else -> UNKNOWN
        }
    }
}
