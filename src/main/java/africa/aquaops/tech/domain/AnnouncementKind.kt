package africa.aquaops.tech.domain

/**
 * How an announcement surfaces in the app.
 */
enum class AnnouncementKind {
    /** Modal that has to be acknowledged. */
    MODAL_ACKNOWLEDGE,
    /** Modal that can be dismissed. */
    MODAL_DISMISSIBLE,
    /** Banner that stays visible. */
    BANNER_PERSISTENT,
    /** Banner that can be dismissed. */
    BANNER_DISMISSIBLE,
}
