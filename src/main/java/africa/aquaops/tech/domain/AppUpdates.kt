package africa.aquaops.tech.domain

import africa.aquaops.tech.data.ApiException
import africa.aquaops.tech.data.appJson
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The forced-upgrade wall, the soft update offer and the maintenance block:
 * turns server replies into what the screen shows. All of it is pure: the UI is
 * a thin layer over these.
 */
object AppUpdates {

    /** Pull the upgrade payload out of an error's data. */
    fun upgradeFrom(e: ApiException): UpgradeBlock = UpgradeBlock(
        minVersion = stringField(e.data, "minVersion"),
        storeUrl = stringField(e.data, "storeUrl"),
        message = stringField(e.data, "message") ?: e.message.takeIf { it.isNotBlank() },
        deadline = stringField(e.data, "forceAfter"),
    )

    /**
     * Blank strings and non-primitive values count as absent, so an empty "message" falls back to
     * the exception's own message.
     */
    private fun stringField(d: JsonObject?, k: String): String? =
        (d?.get(k) as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)

    /** Pull the maintenance payload out of an error's data. */
    fun maintenanceFrom(e: ApiException): MaintenanceBlock = MaintenanceBlock(
        message = stringField(e.data, "message") ?: e.message.takeIf { it.isNotBlank() },
        until = stringField(e.data, "until"),
    )

    /**
     * Pull the upgrade screen out of the policy. `update_required` means
     * "no, not this build".
     */
    fun upgradeFrom(p: AppPolicyReply): UpgradeBlock? = when {
        // Exact, case-sensitive match. Any other or unknown status gives no wall.
        p.status == "update_required" ->
            UpgradeBlock(p.minVersion, p.storeUrl, p.message, p.deadline)
        else -> null
    }

    /** Pull the soft offer out of the policy; null unless the status is `update_available`. */
    fun softFrom(p: AppPolicyReply): SoftUpdate? = when {
        // Same exact match. A required update yields no soft offer, so the two never show
        // together.
        p.status == "update_available" ->
            SoftUpdate(p.recommendedVersion, p.storeUrl, p.message, p.deadline)
        else -> null
    }

    /**
     * Pull the maintenance block out of the policy. Unlike the offer this does
     * not depend on the status: a maintenance window can be announced while
     * every version is supported.
     */
    fun maintenanceFrom(p: AppPolicyReply): MaintenanceBlock? =
        if (p.maintenance.active)
            /**
             * Message and until pass through as sent, with no blank filtering unlike the error
             * path.
             */
            MaintenanceBlock(p.maintenance.message, p.maintenance.until)
        else null

    /**
     * Keep the wall after a probe comes back weaker. The remembered block stays
     * while its minimum version is unreadable or above `mine`, this build.
     */
    fun stillBlocked(stored: UpgradeBlock?, mine: AppVersion?): UpgradeBlock? {
        if (stored == null) return null
        // An unreadable minimum keeps the stored block, since without a comparable version nothing
        // shows this build is new enough.
        val need = AppVersion.parse(stored.minVersion) ?: return stored
        // An unknown own version also keeps the block.
        if (mine == null) return stored
        // The minimum is parsed without a build, so its build is 0 and only x.y.z decides: 1.2.3
        // with any build passes a 1.2.3 minimum.
        return if (mine < need) stored else null
    }

    /**
     * Whether the soft offer should be on screen right now. A "later" dismisses
     * that one version for a day; a newer version is a new question and is never
     * suppressed by an old dismissal.
     */
    fun softVisible(
        soft: SoftUpdate?,
        dismissedVersion: String?,
        dismissedAtMs: Long,
        nowMs: Long,
    ): Boolean {
        if (soft == null) return false
        // Both bounds matter. With a dismissal at 1000, nowMs 1000 + DISMISS_MS already shows the
        // offer again, and a clock set before the dismissal shows it at once.
        val dismissedThis =
            dismissedVersion != null && dismissedVersion == soft.version.orEmpty() &&
                (nowMs - dismissedAtMs < DISMISS_MS && nowMs >= dismissedAtMs)
        return !dismissedThis
    }

    /**
     * Should the app ask the platform anything? Throttled to once per
     * [everyMs]; a clock that went backwards allows a check.
     */
    fun shouldCheck(lastCheckMs: Long, nowMs: Long, everyMs: Long = CHECK_EVERY_MS): Boolean =
        lastCheckMs == 0L || nowMs < lastCheckMs || (nowMs - lastCheckMs) >= everyMs

    /**
     * Calls that are waved through while a block stands: the policy probe,
     * health checks, logout and deregistering a device.
     */
    fun exempt(method: String, path: String): Boolean =
        path.startsWith("/public/app-policy") ||
            path == "/health" ||
            path.startsWith("/health/") ||
            path == "/auth/logout" ||
            (method == "DELETE" && path.startsWith("/notifications/devices/"))

    /**
     * The worded loss shown before signing out for a forced update: the user is
     * told, in plain words, exactly what unsent work is about to go. Pure so the
     * sentence is testable.
     */
    fun signOutWords(changes: Int, uploads: Int, positions: Int): String {
        // Zero or negative counts drop out. The singular form is used only for exactly 1.
        val parts = buildList {
            if (changes > 0) add(if (changes == 1) "1 change" else "$changes changes")
            if (uploads > 0) add(if (uploads == 1) "1 photo or file" else "$uploads photos and files")
            if (positions > 0) add(if (positions == 1) "1 position" else "$positions positions")
        }
        // With nothing unsent, the sentence warns only of signing in again and never claims a
        // loss.
        return if (parts.isEmpty()) {
            "You will need to sign in again after the update. Your jobs are removed from this phone."
        } else {
            "Work you saved on this phone and have not sent yet will be lost (${parts.joinToString(", ")})."
        }
    }

    /** The maintenance exemptions, extended over the sign-in calls. */
    fun exemptInMaintenance(method: String, path: String): Boolean =
        exempt(method, path) ||
            path.endsWith("/auth/login") ||
            path.endsWith("/auth/refresh") ||
            path.endsWith("/auth/2fa/verify")

    /** "Update before 3 Nov" — null when there is no readable date. */
    fun deadlineLine(iso: String?, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.ENGLISH): String? {
        // Missing or malformed text gives null rather than throwing.
        val d = parseInstant(iso) ?: return null
        // The day is taken in [zone], so a deadline near midnight UTC can show a neighbouring day.
        return "Update before " + DateTimeFormatter.ofPattern("d MMM", locale).format(d.atZone(zone))
    }

    /**
     * "Expected back around 14:00" when the window ends today, with the date
     * when it does not.
     */
    fun untilLine(
        iso: String?,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.ENGLISH,
    ): String? {
        val instant = parseInstant(iso) ?: return null
        val until = instant.atZone(zone)
        // Today is worked out in the same zone as the end, so a window ending after local midnight
        // gets its date.
        val today = now.atZone(zone).toLocalDate()
        val time = DateTimeFormatter.ofPattern("HH:mm", locale).format(until)
        return if (until.toLocalDate() == today) {
            "Expected back around $time"
        } else {
            "Expected back around $time on " + DateTimeFormatter.ofPattern("d MMM", locale).format(until)
        }
    }

    /** Tolerant parse: null when absent or malformed. */
    private fun parseInstant(iso: String?): Instant? =
        if (iso == null) null else runCatching { Instant.parse(iso) }.getOrNull()

    /** The policy decoded from stored JSON, or null. Never throws. */
    fun policyOf(json: String?): AppPolicyReply? =
        if (json == null) null
        else runCatching { appJson.decodeFromString(AppPolicyReply.serializer(), json) }.getOrNull()

    /** Ten minutes between checks. */
    const val CHECK_EVERY_MS = 10L * 60_000

    /** One offered version stays dismissed for a day. */
    const val DISMISS_MS = 24L * 60 * 60_000

    /** Retry interval while in maintenance: one minute. */
    const val MAINTENANCE_RETRY_MS = 60L * 1000

    /** Periodic check interval: three hours. */
    const val PERIODIC_MS = 3L * 60 * 60_000
}
