/*
 * Lists the device incident kinds, each paired with the snake_case string it is sent under, which
 * is the constant name lowercased.
 */
package africa.aquaops.tech.domain

/** Device-bound incident types and their wire names. */
enum class DeviceEventType(val wire: String) {
    /**
     * Most kinds come in opposite pairs, so both a change of state and its reversal are reported.
     */
    PERMISSION_REVOKED("permission_revoked"),
    PERMISSION_GRANTED("permission_granted"),
    LOCATION_SERVICES_OFF("location_services_off"),
    LOCATION_SERVICES_ON("location_services_on"),
    BATTERY_SAVER_ON("battery_saver_on"),
    BATTERY_SAVER_OFF("battery_saver_off"),
    APP_OPENED("app_opened"),
    MOCK_LOCATION_DETECTED("mock_location_detected"),
    PRECISE_LOCATION_REVOKED("precise_location_revoked"),
    PRECISE_LOCATION_GRANTED("precise_location_granted"),
    AIRPLANE_MODE_ON("airplane_mode_on"),
    AIRPLANE_MODE_OFF("airplane_mode_off"),
    BATTERY_OPTIMIZATION_ON("battery_optimization_on"),
    BATTERY_OPTIMIZATION_OFF("battery_optimization_off"),
    NOTIFICATIONS_DISABLED("notifications_disabled"),
    NOTIFICATIONS_ENABLED("notifications_enabled"),
    NOTIFICATION_CHANNEL_OFF("notification_channel_off"),
    NOTIFICATION_CHANNEL_ON("notification_channel_on"),
    SERVICE_RESTARTED("service_restarted"),
    APP_FORCE_STOP_SUSPECTED("app_force_stop_suspected"),
    /**
     * Heartbeat has no opposite, like app opened, mock location, service restarted and force-stop
     * suspected.
     */
    HEARTBEAT("heartbeat"),
    ;
}
