/*
 * Seven boolean flags with no defaults, so every caller must supply each one.
 */
package africa.aquaops.tech.ui

data class PermState(
    val foreground: Boolean,
    val precise: Boolean,
    val background: Boolean,
    val notifications: Boolean,
    val locationServices: Boolean,
    val batteryUnrestricted: Boolean,
    val batterySaver: Boolean,
)
