package africa.aquaops.tech.domain

/** Canonical lifecycle stages. */
enum class Stage { BOOKED, ON_THE_WAY, WORKING, REVIEW, DONE, CANCELLED }
