/*
 * Checks the location-sharing duty window: whether it is open at a given moment, when it next
 * opens and closes, how the duty days and status are worded, and how a policy is built from tenant
 * config. Times are epoch milliseconds in UTC, but the window is judged on the policy's own zone
 * clock, so each case converts between the two.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.LocaleCfg
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.TrackingCfg
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DutyTest {
    // Weekdays 07:00-19:00 on the Africa/Lagos clock (UTC+1, no daylight saving).
    private val weekdays = listOf("mon", "tue", "wed", "thu", "fri")
    /**
     * Builds a Lagos-time policy open 07:00 to 19:00 on the given days; these cases do not examine
     * the remaining arguments.
     */
    private fun policy(days: List<String> = weekdays, on: Boolean = true) =
        DutyPolicy(on, "Africa/Lagos", days, "07:00", "19:00", 10, 30, 250, 300, 1000, 180)
    /**
     * Turns a UTC instant into the epoch milliseconds that the Duty functions take.
     */
    private fun at(utc: String) = Instant.parse(utc).toEpochMilli()

    @Test
    fun theWindowOpensAtFromAndClosesAtToOnTheTenantClock() {
        val p = policy()
        // 06:00 UTC is 07:00 in Lagos, so the window opens exactly at from. 18:00 UTC is 19:00
        // there and already closed, so to is exclusive. A Saturday and a disabled policy are both
        // closed.
        assertTrue(Duty.isOpen(p, at("2024-03-11T06:00:00Z")))
        assertFalse(Duty.isOpen(p, at("2024-03-11T05:59:00Z")))
        assertFalse(Duty.isOpen(p, at("2024-03-11T18:00:00Z")))
        assertFalse(Duty.isOpen(p, at("2024-03-16T12:00:00Z")))
        assertFalse(Duty.isOpen(policy(on = false), at("2024-03-11T12:00:00Z")))
    }

    @Test
    fun theNextOpeningIsTodayOrTheNextDutyDayUpToAWeekAhead() {
        // Before the window opens on a duty day, the next opening is that same day. After Friday's
        // close it is Monday. With Monday as the only day and that day's window already open, it
        // is a week later.
        assertEquals(at("2024-03-11T06:00:00Z"), Duty.nextOpening(policy(), at("2024-03-11T05:00:00Z")))
        assertEquals(at("2024-03-18T06:00:00Z"), Duty.nextOpening(policy(), at("2024-03-15T19:00:00Z")))
        assertEquals(at("2024-03-18T06:00:00Z"), Duty.nextOpening(policy(listOf("mon")), at("2024-03-11T12:00:00Z")))
        // An unrecognised day name or a disabled policy gives no next opening.
        assertNull(Duty.nextOpening(policy(listOf("monday")), at("2024-03-11T05:00:00Z")))
        assertNull(Duty.nextOpening(policy(on = false), at("2024-03-11T05:00:00Z")))
    }

    @Test
    fun closingIsTodayAtToOnlyWhileOpen() {
        // While open, closing is 19:00 local time that day; on a day off it is null.
        assertEquals(at("2024-03-11T18:00:00Z"), Duty.closing(policy(), at("2024-03-11T12:00:00Z")))
        assertNull(Duty.closing(policy(), at("2024-03-16T12:00:00Z")))
    }

    @Test
    fun daysReadInWeekdayOrderWithRunsOfThreeOrMoreCollapsed() {
        // Unknown names are ignored and repeats are merged. All seven days read as every day,
        // three or more days in a row read as a range, and shorter runs are listed.
        assertEquals("no days", Duty.daysText(listOf("funday")))
        assertEquals("every day", Duty.daysText(weekdays + "sat" + "sun" + "mon"))
        assertEquals("Monday to Friday", Duty.daysText(weekdays.reversed()))
        assertEquals("Monday and Tuesday", Duty.daysText(listOf("tue", "mon")))
        assertEquals("Monday, Wednesday and Friday", Duty.daysText(listOf("fri", "mon", "wed")))
        assertEquals("Monday to Wednesday and Friday", Duty.daysText(listOf("mon", "tue", "wed", "fri")))
    }

    @Test
    fun theStatusLineSaysWhenSharingStartsCountingCalendarDays() {
        val p = policy()
        // A disabled policy gives no line, and inside the window the line states the hours and
        // days.
        assertNull(Duty.statusLine(policy(on = false), at("2024-03-11T12:00:00Z")))
        assertEquals("Location is shared 07:00 to 19:00, Monday to Friday.", Duty.statusLine(p, at("2024-03-11T12:00:00Z")))
        val later = "Location is not shared now. It starts again at 07:00"
        assertEquals("$later today.", Duty.statusLine(p, at("2024-03-11T05:00:00Z")))
        // 22:30 UTC Monday is 23:30 Monday in Lagos, so sharing restarts tomorrow.
        assertEquals("$later tomorrow.", Duty.statusLine(p, at("2024-03-11T22:30:00Z")))
        // 23:30 UTC Monday is already Tuesday in Lagos.
        assertEquals("$later today.", Duty.statusLine(p, at("2024-03-11T23:30:00Z")))
        // After Friday's close the line names the day; with no valid days it mentions no restart.
        assertEquals("$later on Monday.", Duty.statusLine(p, at("2024-03-15T19:00:00Z")))
        assertEquals("Location is not shared now.", Duty.statusLine(policy(listOf("x")), at("2024-03-11T12:00:00Z")))
    }

    @Test
    fun thePolicyFromConfigDefaultsTheIdleIntervalToThreePingsAtLeastThirtySeconds() {
        // With no idle interval set, the default is three ping intervals but at least 30, so 5
        // gives 30 and 20 gives 60. A value that is set, such as 7, is used as it is, even below
        // 30.
        fun idle(t: TrackingCfg) = DutyPolicy.of(TenantConfig(locale = LocaleCfg(timezone = "UTC"), tracking = t)).idlePingIntervalSec
        assertEquals(30, idle(TrackingCfg(pingIntervalSec = 5)))
        assertEquals(60, idle(TrackingCfg(pingIntervalSec = 20)))
        assertEquals(7, idle(TrackingCfg(pingIntervalSec = 20, idlePingIntervalSec = 7)))
        assertEquals("UTC", DutyPolicy.of(TenantConfig(locale = LocaleCfg(timezone = "UTC"))).timezone)
    }
}
