package africa.aquaops.tech.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * App-wide, per-device settings kept in shared preferences. [forgetPerson]
 * clears the ones that belong to the signed-in person.
 */
class AppPrefs(context: Context) {
    /**
     * Every setter below uses apply(). The new value is visible to reads at once, but it is
     * written to disk later, so a process killed right after may lose it.
     */
    private val p: SharedPreferences = context.getSharedPreferences("aquaops_app", Context.MODE_PRIVATE)

    /** The local appearance override; "system" by default. */
    var themeMode: String
        get() = p.getString("themeMode", "system") ?: "system"
        set(v) = p.edit().putString("themeMode", v).apply()

    /**
     * Not cleared by forgetPerson, so it carries over to the next person on this device.
     */
    var tripOn: Boolean
        get() = p.getBoolean("tripOn", false)
        set(v) = p.edit().putBoolean("tripOn", v).apply()

    /** When the tracker last showed it was alive. */
    var heartbeatAt: Long
        get() = p.getLong("heartbeatAt", 0); set(v) = p.edit().putLong("heartbeatAt", v).apply()

    var bootCount: Int
        get() = p.getInt("bootCount", 0); set(v) = p.edit().putInt("bootCount", v).apply()

    var batteryGuideShown: Boolean
        get() = p.getBoolean("batteryGuideShown", false)
        set(v) = p.edit().putBoolean("batteryGuideShown", v).apply()

    var lastNudgeAt: Long
        get() = p.getLong("lastNudgeAt", 0); set(v) = p.edit().putLong("lastNudgeAt", v).apply()

    /** This install's id, created and stored on first use. */
    val installId: String
        get() {
            // The id is created on the first read and then stays until app data is cleared;
            // forgetPerson does not remove it.
            var id = p.getString("installId", null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                p.edit().putString("installId", id).apply()
            }
            return id
        }

    var waiting: Boolean
        get() = p.getBoolean("waiting", false)
        set(v) = p.edit().putBoolean("waiting", v).apply()

    /**
     * Reads the same stored flag as waiting.
     */
    fun hasWaiting(): Boolean = waiting

    /** Profile edits not yet sent, kept across restarts. */
    var pendingProfileName: String?
        get() = p.getString("pendingProfileName", null)
        set(v) = p.edit().putString("pendingProfileName", v).apply()

    var pendingProfilePhone: String?
        get() = p.getString("pendingProfilePhone", null)
        set(v) = p.edit().putString("pendingProfilePhone", v).apply()

    var configJson: String?
        get() = p.getString("config", null)
        set(v) = p.edit().putString("config", v).apply()

    var cursor: String?
        get() = p.getString("cursor", null)
        set(v) = p.edit().putString("cursor", v).apply()

    /**
     * 0 means no sync has been recorded. The value is cleared with the person's data, like cursor.
     */
    var lastSyncAt: Long
        get() = p.getLong("lastSyncAt", 0)
        set(v) = p.edit().putLong("lastSyncAt", v).apply()

    /** The company last used. */
    var lastCompany: String
        get() = p.getString("lastCompany", "") ?: ""
        set(v) = p.edit().putString("lastCompany", v).apply()

    /**
     * Assign a whole new set to change it. Editing the set returned by getStringSet in place is
     * not reliably saved.
     */
    var declined: Set<String>
        get() = p.getStringSet("declined", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("declined", v).apply()

    var lastSentAt: Long
        get() = p.getLong("lastSentAt", 0)
        set(v) = p.edit().putLong("lastSentAt", v).apply()

    /** Tracking policy JSON as last received. */
    var policyJson: String?
        get() = p.getString("trackingPolicy", null)
        set(v) = p.edit().putString("trackingPolicy", v).apply()

    /**
     * 0 when no hold is set. Cleared on sign-out.
     */
    var dutyHoldUntil: Long
        get() = p.getLong("dutyHoldUntil", 0)
        set(v) = p.edit().putLong("dutyHoldUntil", v).apply()

    /** Ping interval override in seconds; 0 when unset. */
    var pingOverrideSec: Int
        get() = p.getInt("pingOverride", 0)
        set(v) = p.edit().putInt("pingOverride", v).apply()

    /** The stored filter, as JSON. */
    var filterJson: String?
        get() = p.getString("filter", null)
        set(v) = p.edit().putString("filter", v).apply()

    /** Ids of notifications already shown, so none is shown twice. */
    var shownNotifications: Set<String>
        get() = p.getStringSet("shownNotifications", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("shownNotifications", v).apply()

    var notifBaseline: String?
        get() = p.getString("notifBaseline", null)
        set(v) = p.edit().putString("notifBaseline", v).apply()

    /** Push token as last registered. */
    var pushToken: String?
        get() = p.getString("pushToken", null)
        set(v) = p.edit().putString("pushToken", v).apply()

    /** The profile prompt stops coming back once dismissed. */
    var profilePromptDismissed: Boolean
        get() = p.getBoolean("profilePromptDismissed", false)
        set(v) = p.edit().putBoolean("profilePromptDismissed", v).apply()

    /** The last location observation, as JSON. */
    var lastObservation: String?
        get() = p.getString("lastObservation", null)
        set(v) = p.edit().putString("lastObservation", v).apply()

    /** When a mock location was last reported. */
    var lastMockReportAt: Long
        get() = p.getLong("lastMockReportAt", 0); set(v) = p.edit().putLong("lastMockReportAt", v).apply()

    /** When the app was last opened. */
    var lastAppOpenedAt: Long
        get() = p.getLong("lastAppOpenedAt", 0); set(v) = p.edit().putLong("lastAppOpenedAt", v).apply()

    /** The last app policy fetched, raw. */
    var appPolicyJson: String?
        get() = p.getString("appPolicy", null)
        set(v) = p.edit().putString("appPolicy", v).apply()

    /** The last upgrade block, as JSON. */
    var upgradeBlockJson: String?
        get() = p.getString("upgradeBlock", null)
        set(v) = p.edit().putString("upgradeBlock", v).apply()

    /** The soft update prompt: which version the person dismissed, and when. */
    var softDismissedVersion: String?
        get() = p.getString("softDismissedVersion", null)
        set(v) = p.edit().putString("softDismissedVersion", v).apply()

    /**
     * 0 when nothing was dismissed. It is kept across sign-out together with softDismissedVersion.
     */
    var softDismissedAt: Long
        get() = p.getLong("softDismissedAt", 0); set(v) = p.edit().putLong("softDismissedAt", v).apply()

    /** Notice ids the person closed locally. */
    var noticesClosed: Set<String>
        get() = p.getStringSet("noticesClosed", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("noticesClosed", v).apply()

    // ---- announcements ----------------------------------------------------

    /** The announcement list as it last arrived. */
    var announcementsJson: String?
        get() = p.getString("announcements", null)
        set(v) = p.edit().putString("announcements", v).apply()

    /** Announcements closed locally (their ids). */
    var announcementsClosed: Set<String>
        get() = p.getStringSet("annClosed", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("annClosed", v).apply()

    /** Announcement ids seen at some point. */
    var announcementsSeen: Set<String>
        get() = p.getStringSet("annSeen", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("annSeen", v).apply()

    /** Announcement ids acknowledged on the phone but not yet sent. */
    var announcementsOutbox: Set<String>
        get() = p.getStringSet("annOutbox", emptySet()) ?: emptySet()
        set(v) = p.edit().putStringSet("annOutbox", v).apply()

    /** Clears the signed-in person's data; device settings and the install
     *  id stay. */
    fun forgetPerson() {
        // Keys here must match the getter keys exactly, e.g. "pingOverride", "trackingPolicy" and
        // "annClosed", not the property names. A new per-person setting must be added here too.
        // Theme, trip and heartbeat state, boot count, guide and nudge state, install id,
        // lastCompany, closed notices, app policy, upgrade block and soft-update dismissal all
        // survive sign-out.
        p.edit()
            .remove("config").remove("cursor").remove("lastSyncAt")
            .remove("declined").remove("lastSentAt").remove("pingOverride")
            .remove("trackingPolicy").remove("dutyHoldUntil")
            .remove("lastObservation")
            .remove("filter")
            .remove("shownNotifications")
            .remove("pushToken")
            .remove("notifBaseline").remove("profilePromptDismissed")
            .remove("pendingProfileName").remove("pendingProfilePhone")
            .remove("waiting").remove("announcements")
            .remove("annClosed").remove("annSeen").remove("annOutbox")
            .apply()
    }
}
