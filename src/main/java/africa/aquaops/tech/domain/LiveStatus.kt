package africa.aquaops.tech.domain

/**
 * Whether this device currently has a live push connection.
 */
enum class LiveStatus { OFF, CONNECTING, LIVE, RECONNECTING }
