/*
 * Checks the update and maintenance rules. A server error or a stored policy reply becomes an
 * upgrade wall, a soft update offer or a maintenance block. Other cases decide whether a stored
 * wall still applies to this build, throttle policy checks, hide a dismissed offer and choose
 * which requests may pass a block. The rest cover the sign-out warning and the date lines. Times
 * are passed in as milliseconds and zones are given explicitly, so each case is deterministic.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.ApiException
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdatesTest {
    private val utc = ZoneId.of("UTC")

    @Test
    fun anErrorsBlankOrNonTextFieldsCountAsAbsent() {
        // A whitespace-only message and an object-valued storeUrl count as absent, so the expected
        // block takes the error's own message and has no store URL.
        val data = JsonObject(
            mapOf(
                "minVersion" to JsonPrimitive("1.4.0"), "message" to JsonPrimitive("  "),
                "storeUrl" to JsonObject(emptyMap()), "forceAfter" to JsonPrimitive("2024-11-03T00:00:00Z"),
            ),
        )
        assertEquals(
            UpgradeBlock("1.4.0", null, "Please update", "2024-11-03T00:00:00Z"),
            AppUpdates.upgradeFrom(ApiException("upgrade_required", 426, "Please update", data = data)),
        )
        // A maintenance error that carries no data gives a block with neither a message nor an end
        // time.
        assertEquals(MaintenanceBlock(null, null), AppUpdates.maintenanceFrom(ApiException("maintenance", 503, "")))
    }

    @Test
    fun thePolicyGivesAWallOrAnOfferNeverBothAndMaintenanceWhateverTheStatus() {
        // An update_required reply gives a wall at minVersion and no soft offer; update_available
        // instead gives the offer at recommendedVersion.
        val required = AppPolicyReply(status = "update_required", minVersion = "2.0.0", recommendedVersion = "2.1.0")
        assertEquals(UpgradeBlock("2.0.0"), AppUpdates.upgradeFrom(required))
        assertNull(AppUpdates.softFrom(required))
        val available = required.copy(status = "update_available", maintenance = MaintenanceInfo(true, "Back soon", null))
        assertNull(AppUpdates.upgradeFrom(available))
        assertEquals(SoftUpdate("2.1.0", null, null, null), AppUpdates.softFrom(available))
        // Maintenance is read from its own field whatever the status, and it is absent when the
        // reply carries none.
        assertEquals(MaintenanceBlock("Back soon", null), AppUpdates.maintenanceFrom(available.copy(status = "ok")))
        assertNull(AppUpdates.maintenanceFrom(required))
        // Status matching is case-sensitive, so a differently cased update_required gives no wall.
        assertNull(AppUpdates.upgradeFrom(required.copy(status = "Update_Required")))
    }

    @Test
    fun aStoredWallStaysUntilThisBuildReachesTheMinimumTriple() {
        val wall = UpgradeBlock(minVersion = "1.2.3")
        // No stored wall never blocks. Only the version triple counts, not the build number: 1.2.2
        // with build 900 is still below 1.2.3, and 1.2.3 with build 5 clears it.
        assertNull(AppUpdates.stillBlocked(null, AppVersion.parse("9.9.9")))
        assertSame(wall, AppUpdates.stillBlocked(wall, AppVersion.parse("1.2.2", 900)))
        assertNull(AppUpdates.stillBlocked(wall, AppVersion.parse("1.2.3", 5)))
        // An unknown app version, or a minimum that cannot be parsed, keeps the wall in place.
        assertSame(wall, AppUpdates.stillBlocked(wall, null))
        val unreadable = UpgradeBlock(minVersion = "latest")
        assertSame(unreadable, AppUpdates.stillBlocked(unreadable, AppVersion.parse("9.9.9")))
    }

    @Test
    fun laterHidesThatOneVersionForADay() {
        val soft = SoftUpdate("1.5.0", null, null, null)
        assertFalse(AppUpdates.softVisible(null, null, 0, 0))
        // Dismissed at 1000 for 1.5.0, the offer stays hidden until a full DISMISS_MS has passed.
        // It shows again if the clock reads earlier than the dismissal, and a different offered
        // version shows at once.
        assertFalse(AppUpdates.softVisible(soft, "1.5.0", 1_000, 1_000 + AppUpdates.DISMISS_MS - 1))
        assertTrue(AppUpdates.softVisible(soft, "1.5.0", 1_000, 1_000 + AppUpdates.DISMISS_MS))
        assertTrue(AppUpdates.softVisible(soft, "1.5.0", 1_000, 999))
        assertTrue(AppUpdates.softVisible(soft, "1.4.0", 1_000, 1_000))
    }

    @Test
    fun checksAreThrottledUnlessNeverDoneOrTheClockWentBack() {
        // A last check of zero means never checked, so a check is due at any time. Otherwise
        // CHECK_EVERY_MS must pass, and a clock earlier than the last check also allows one.
        assertTrue(AppUpdates.shouldCheck(0, 5))
        assertFalse(AppUpdates.shouldCheck(1_000, 1_000 + AppUpdates.CHECK_EVERY_MS - 1))
        assertTrue(AppUpdates.shouldCheck(1_000, 1_000 + AppUpdates.CHECK_EVERY_MS))
        assertTrue(AppUpdates.shouldCheck(1_000, 999))
    }

    @Test
    fun onlyPolicyHealthLogoutAndDeviceRemovalPassABlockAndSignInOnlyMaintenance() {
        // Exemptions match the method and the whole path: /healthz and a GET on the device path do
        // not pass, and neither does the plain login call.
        for ((m, p) in listOf("GET" to "/public/app-policy?platform=android", "GET" to "/health", "GET" to "/health/db",
                "POST" to "/auth/logout", "DELETE" to "/notifications/devices/abc")) assertTrue(p, AppUpdates.exempt(m, p))
        for ((m, p) in listOf("GET" to "/healthz", "GET" to "/notifications/devices/abc", "POST" to "/auth/login", "GET" to "/jobs"))
            assertFalse(p, AppUpdates.exempt(m, p))
        // During maintenance the login and two-factor calls pass, and a /v1-prefixed login path is
        // accepted too.
        assertTrue(AppUpdates.exemptInMaintenance("POST", "/v1/auth/login"))
        assertTrue(AppUpdates.exemptInMaintenance("POST", "/auth/2fa/verify"))
        assertFalse(AppUpdates.exemptInMaintenance("GET", "/jobs"))
    }

    @Test
    fun signOutWordsNameOnlyWhatIsLost() {
        // With nothing unsent, the words only mention signing in again; a count of -1 gives the
        // same words as none.
        assertEquals(
            "You will need to sign in again after the update. Your jobs are removed from this phone.",
            AppUpdates.signOutWords(0, -1, 0),
        )
        // Each noun takes its singular or plural from its own count: 1 change but 3 changes, 2
        // photos and files but 1 photo or file.
        assertEquals(
            "Work you saved on this phone and have not sent yet will be lost (1 change, 2 photos and files, 1 position).",
            AppUpdates.signOutWords(1, 2, 1),
        )
        assertEquals(
            "Work you saved on this phone and have not sent yet will be lost (3 changes, 1 photo or file, 4 positions).",
            AppUpdates.signOutWords(3, 1, 4),
        )
    }

    @Test
    fun datesAreReadInTheGivenZoneAndUnreadableOnesGiveNothing() {
        // The deadline day is read in the given zone: 23:30 UTC is still that day in UTC but
        // already the next day in Lagos, one hour ahead.
        assertEquals("Update before 3 Nov", AppUpdates.deadlineLine("2024-11-03T23:30:00Z", utc))
        assertEquals("Update before 4 Nov", AppUpdates.deadlineLine("2024-11-03T23:30:00Z", ZoneId.of("Africa/Lagos")))
        // Unreadable or missing times give no line at all.
        assertNull(AppUpdates.deadlineLine("soon", utc))
        val now = Instant.parse("2024-03-11T09:00:00Z")
        // The untilLine result gives only the clock time when the end falls on the same local day
        // as now, and adds the date when it falls on another day.
        assertEquals("Expected back around 14:00", AppUpdates.untilLine("2024-03-11T14:00:00Z", now, utc))
        assertEquals("Expected back around 14:00 on 12 Mar", AppUpdates.untilLine("2024-03-12T14:00:00Z", now, utc))
        assertNull(AppUpdates.untilLine(null, now, utc))
    }

    @Test
    fun aStoredPolicyDecodesTolerantlyOrNotAtAll() {
        // Unknown keys in a stored policy are ignored, while text that is not JSON, or no text,
        // decodes to null.
        assertEquals("update_required", AppUpdates.policyOf("""{"status":"update_required","future":1}""")?.status)
        assertNull(AppUpdates.policyOf("not json"))
        assertNull(AppUpdates.policyOf(null))
    }
}
