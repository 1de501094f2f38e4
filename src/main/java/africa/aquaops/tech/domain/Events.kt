package africa.aquaops.tech.domain

/**
 * What counts as change between two device readings, and what to do with a push the server
 * answered.
 */
object Events {
  /** Events per upload. */
  const val BATCH: Int = 50

  /** Keep at most this many in the queue. */
  const val QUEUE_CAP: Int = 200

  /** How often something is reported while nothing changes. */
  const val HEARTBEAT_EVERY_MS: Long = 60_000

  /** Re-report a mock location at least this often. */
  const val MOCK_EVERY_MS: Long = 5 * 60_000

  /** Report app-opened at most this often while the screen is on. */
  const val APP_OPENED_EVERY_MS: Long = 60_000

  /** Wire names of the event types the server accepts, taken from [DeviceEventType]. */
  val ACCEPTED_BY_SERVER: Set<String> = DeviceEventType.values().map { it.wire }.toSet()

  /**
   * Everything that differs between two readings. On the first reading, anything that is
   * already off is reported.
   */
  fun diff(before: Observation?, now: Observation): List<DeviceEventType> {
    val out = mutableListOf<DeviceEventType>()
    // A first reading has nothing to compare against, so only states that are already off are
    // reported; battery optimization is reported only when it changes.
    if (before == null) {
      if (!now.permissionsOk) out += DeviceEventType.PERMISSION_REVOKED
      if (!now.locationServicesOn) out += DeviceEventType.LOCATION_SERVICES_OFF
      if (now.batterySaver) out += DeviceEventType.BATTERY_SAVER_ON
      if (!now.preciseOn) out += DeviceEventType.PRECISE_LOCATION_REVOKED
      if (now.airplane) out += DeviceEventType.AIRPLANE_MODE_ON
      if (!now.notificationsOn) out += DeviceEventType.NOTIFICATIONS_DISABLED
      if (!now.channelOn) out += DeviceEventType.NOTIFICATION_CHANNEL_OFF
    } else {
      // Each flag yields at most one event, named after its new value, and events keep the order
      // of these checks.
      if (before.permissionsOk != now.permissionsOk) {
        out += if (now.permissionsOk) DeviceEventType.PERMISSION_GRANTED
        else DeviceEventType.PERMISSION_REVOKED
      }
      if (before.locationServicesOn != now.locationServicesOn) {
        out += if (now.locationServicesOn) DeviceEventType.LOCATION_SERVICES_ON
        else DeviceEventType.LOCATION_SERVICES_OFF
      }
      if (before.batterySaver != now.batterySaver) {
        out += if (now.batterySaver) DeviceEventType.BATTERY_SAVER_ON
        else DeviceEventType.BATTERY_SAVER_OFF
      }
      if (before.preciseOn != now.preciseOn) {
        out += if (now.preciseOn) DeviceEventType.PRECISE_LOCATION_GRANTED
        else DeviceEventType.PRECISE_LOCATION_REVOKED
      }
      if (before.airplane != now.airplane) {
        out += if (now.airplane) DeviceEventType.AIRPLANE_MODE_ON
        else DeviceEventType.AIRPLANE_MODE_OFF
      }
      if (before.batteryOptimized != now.batteryOptimized) {
        out += if (now.batteryOptimized) DeviceEventType.BATTERY_OPTIMIZATION_ON
        else DeviceEventType.BATTERY_OPTIMIZATION_OFF
      }
      if (before.notificationsOn != now.notificationsOn) {
        out += if (now.notificationsOn) DeviceEventType.NOTIFICATIONS_ENABLED
        else DeviceEventType.NOTIFICATIONS_DISABLED
      }
      if (before.channelOn != now.channelOn) {
        out += if (now.channelOn) DeviceEventType.NOTIFICATION_CHANNEL_ON
        else DeviceEventType.NOTIFICATION_CHANNEL_OFF
      }
    }
    return out
  }

  /**
   * Did the device stop reporting while a trip was on?
   *
   * True when the last heartbeat is older than [staleMs] and the boot count has not changed,
   * so the silence is not explained by a reboot.
   */
  fun forceStopSuspected(
    tripWasOn: Boolean,
    lastHeartbeatAt: Long,
    nowMs: Long,
    bootCountThen: Int,
    bootCountNow: Int,
    staleMs: Long = 180_000L,
  ): Boolean {
    // A non-positive heartbeat time counts as never having reported, so it never raises a
    // suspicion.
    if (!tripWasOn || lastHeartbeatAt <= 0) return false
    // Strictly greater: with staleMs 180_000 and a heartbeat at 1_000_000, a now of 1_180_000 is
    // not silence, but 1_180_001 is.
    val longSilence = nowMs - lastHeartbeatAt > staleMs
    // A changed boot count means the device rebooted, which explains the silence.
    return longSilence && bootCountThen == bootCountNow
  }

  /** A mock location throttled to the interval; always false for a real one. */
  fun shouldReportMock(isMock: Boolean, lastReportedAt: Long?, nowMs: Long): Boolean =
    isMock && (lastReportedAt == null || nowMs - lastReportedAt >= MOCK_EVERY_MS)

  /**
   * Sealed, so a when over the outcomes must handle all four.
   */
  sealed interface Outcome {
    /** Entire batch stored server-side; drop it. */
    data object Accepted : Outcome

    /** The server refused the batch (400, 403, 409). Retrying the same bytes cannot help. */
    data object Drop : Outcome

    /** Rate limited; wait as long as the server asks, if it says. */
    data class Rate(val waitSec: Int?) : Outcome

    /** Any other answer; keep the batch and come back later. */
    data object Retry : Outcome
  }

  /** Maps the HTTP status of an upload to what the queue should do with the batch. */
  fun outcomeOf(status: Int, retryAfterSec: Int?): Outcome = when (status) {
    in 200..299 -> Outcome.Accepted
    // A null wait means the server did not say how long to wait.
    429 -> Outcome.Rate(retryAfterSec)
    // Every other status, such as 401, 404 or any 5xx, keeps the batch as Retry.
    400, 403, 409 -> Outcome.Drop
    else -> Outcome.Retry
  }
}
