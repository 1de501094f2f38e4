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
    private val prefs: SharedPreferences = context.getSharedPreferences("aquaops_app", Context.MODE_PRIVATE)

    /** The local appearance override; "system" by default. */
    var themeMode: String
        get() = prefs.getString("themeMode", "system") ?: "system"
        set(v) = prefs.edit().putString("themeMode", v).apply()

    /**
     * Not cleared by forgetPerson, so it carries over to the next person on this device.
     */
    var tripOn: Boolean
        get() = prefs.getBoolean("tripOn", false)
        set(v) = prefs.edit().putBoolean("tripOn", v).apply()

    /** When the tracker last showed it was alive. */
    var heartbeatAt: Long
        get() = prefs.getLong("heartbeatAt", 0); set(v) = prefs.edit().putLong("heartbeatAt", v).apply()

    var bootCount: Int
        get() = prefs.getInt("bootCount", 0); set(v) = prefs.edit().putInt("bootCount", v).apply()

    var batteryGuideShown: Boolean
        get() = prefs.getBoolean("batteryGuideShown", false)
        set(v) = prefs.edit().putBoolean("batteryGuideShown", v).apply()

    var lastNudgeAt: Long
        get() = prefs.getLong("lastNudgeAt", 0); set(v) = prefs.edit().putLong("lastNudgeAt", v).apply()

    /** This install's id, created and stored on first use. */
    val installId: String
        get() {
            // The id is created on the first read and then stays until app data is cleared;
            // forgetPerson does not remove it.
            var id = prefs.getString("installId", null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString("installId", id).apply()
            }
            return id
        }

    var waiting: Boolean
        get() = prefs.getBoolean("waiting", false)
        set(v) = prefs.edit().putBoolean("waiting", v).apply()

    /**
     * Reads the same stored flag as waiting.
     */
    fun hasWaiting(): Boolean = waiting

    /** Profile edits not yet sent, kept across restarts. */
    var pendingProfileName: String?
        get() = prefs.getString("pendingProfileName", null)
        set(v) = prefs.edit().putString("pendingProfileName", v).apply()

    var pendingProfilePhone: String?
        get() = prefs.getString("pendingProfilePhone", null)
        set(v) = prefs.edit().putString("pendingProfilePhone", v).apply()

    var configJson: String?
        get() = prefs.getString("config", null)
        set(v) = prefs.edit().putString("config", v).apply()

    var cursor: String?
        get() = prefs.getString("cursor", null)
        set(v) = prefs.edit().putString("cursor", v).apply()

    /**
     * 0 means no sync has been recorded. The value is cleared with the person's data, like cursor.
     */
    var lastSyncAt: Long
        get() = prefs.getLong("lastSyncAt", 0)
        set(v) = prefs.edit().putLong("lastSyncAt", v).apply()

    /** The company last used. */
    var lastCompany: String
        get() = prefs.getString("lastCompany", "") ?: ""
        set(v) = prefs.edit().putString("lastCompany", v).apply()

    /**
     * Assign a whole new set to change it. Editing the set returned by getStringSet in place is
     * not reliably saved.
     */
    var declined: Set<String>
        get() = prefs.getStringSet("declined", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("declined", v).apply()

    var lastSentAt: Long
        get() = prefs.getLong("lastSentAt", 0)
        set(v) = prefs.edit().putLong("lastSentAt", v).apply()

    /** Tracking policy JSON as last received. */
    var policyJson: String?
        get() = prefs.getString("trackingPolicy", null)
        set(v) = prefs.edit().putString("trackingPolicy", v).apply()

    /**
     * 0 when no hold is set. Cleared on sign-out.
     */
    var dutyHoldUntil: Long
        get() = prefs.getLong("dutyHoldUntil", 0)
        set(v) = prefs.edit().putLong("dutyHoldUntil", v).apply()

    /** Ping interval override in seconds; 0 when unset. */
    var pingOverrideSec: Int
        get() = prefs.getInt("pingOverride", 0)
        set(v) = prefs.edit().putInt("pingOverride", v).apply()

    /** The stored filter, as JSON. */
    var filterJson: String?
        get() = prefs.getString("filter", null)
        set(v) = prefs.edit().putString("filter", v).apply()

    /** Ids of notifications already shown, so none is shown twice. */
    var shownNotifications: Set<String>
        get() = prefs.getStringSet("shownNotifications", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("shownNotifications", v).apply()

    var notifBaseline: String?
        get() = prefs.getString("notifBaseline", null)
        set(v) = prefs.edit().putString("notifBaseline", v).apply()

    /** Push token as last registered. */
    var pushToken: String?
        get() = prefs.getString("pushToken", null)
        set(v) = prefs.edit().putString("pushToken", v).apply()

    /** The profile prompt stops coming back once dismissed. */
    var profilePromptDismissed: Boolean
        get() = prefs.getBoolean("profilePromptDismissed", false)
        set(v) = prefs.edit().putBoolean("profilePromptDismissed", v).apply()

    /** The last location observation, as JSON. */
    var lastObservation: String?
        get() = prefs.getString("lastObservation", null)
        set(v) = prefs.edit().putString("lastObservation", v).apply()

    /** When a mock location was last reported. */
    var lastMockReportAt: Long
        get() = prefs.getLong("lastMockReportAt", 0); set(v) = prefs.edit().putLong("lastMockReportAt", v).apply()

    /** When the app was last opened. */
    var lastAppOpenedAt: Long
        get() = prefs.getLong("lastAppOpenedAt", 0); set(v) = prefs.edit().putLong("lastAppOpenedAt", v).apply()

    /** The last app policy fetched, raw. */
    var appPolicyJson: String?
        get() = prefs.getString("appPolicy", null)
        set(v) = prefs.edit().putString("appPolicy", v).apply()

    /** The last upgrade block, as JSON. */
    var upgradeBlockJson: String?
        get() = prefs.getString("upgradeBlock", null)
        set(v) = prefs.edit().putString("upgradeBlock", v).apply()

    /** The soft update prompt: which version the person dismissed, and when. */
    var softDismissedVersion: String?
        get() = prefs.getString("softDismissedVersion", null)
        set(v) = prefs.edit().putString("softDismissedVersion", v).apply()

    /**
     * 0 when nothing was dismissed. It is kept across sign-out together with softDismissedVersion.
     */
    var softDismissedAt: Long
        get() = prefs.getLong("softDismissedAt", 0); set(v) = prefs.edit().putLong("softDismissedAt", v).apply()

    /** Notice ids the person closed locally. */
    var noticesClosed: Set<String>
        get() = prefs.getStringSet("noticesClosed", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("noticesClosed", v).apply()

    // ---- announcements ----------------------------------------------------

    /** The announcement list as it last arrived. */
    var announcementsJson: String?
        get() = prefs.getString("announcements", null)
        set(v) = prefs.edit().putString("announcements", v).apply()

    /** Announcements closed locally (their ids). */
    var announcementsClosed: Set<String>
        get() = prefs.getStringSet("annClosed", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("annClosed", v).apply()

    /** Announcement ids seen at some point. */
    var announcementsSeen: Set<String>
        get() = prefs.getStringSet("annSeen", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("annSeen", v).apply()

    /** Announcement ids acknowledged on the phone but not yet sent. */
    var announcementsOutbox: Set<String>
        get() = prefs.getStringSet("annOutbox", emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet("annOutbox", v).apply()

    /** Clears the signed-in person's data; device settings and the install
     *  id stay. */
    fun forgetPerson() {
        // Keys here must match the getter keys exactly, e.g. "pingOverride", "trackingPolicy" and
        // "annClosed", not the property names. A new per-person setting must be added here too.
        // Theme, trip and heartbeat state, boot count, guide and nudge state, install id,
        // lastCompany, closed notices, app policy, upgrade block and soft-update dismissal all
        // survive sign-out.
        prefs.edit()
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
