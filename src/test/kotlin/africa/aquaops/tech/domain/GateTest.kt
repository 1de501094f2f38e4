/*
 * Checks the device-readiness gate: from the OS level and the location and notification facts, it
 * lists missing steps in a fixed order, takes the first as current, and opens only when none is
 * missing.
 */
package africa.aquaops.tech.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GateTest {
    /**
     * SDK level 34 with every fact true.
     */
    private val allGood = DeviceFacts(34, true, true, true, true, true, true)

    @Test
    fun everythingGrantedOpensTheGate() {
        assertTrue(Gate.evaluate(allGood).open)
    }

    @Test
    fun olderPhonesAreNotAskedForBackgroundOrNotifications() {
        val none = allGood.copy(backgroundGranted = false, notificationsPermission = false, notificationsEnabled = false)
        // At SDK 28 neither background location nor notifications is asked for; at 32 only
        // background location is.
        assertEquals(emptyList<GateStep>(), Gate.evaluate(none.copy(sdkInt = 28)).missing)
        assertEquals(listOf(GateStep.BACKGROUND_LOCATION), Gate.evaluate(none.copy(sdkInt = 32)).missing)
    }

    @Test
    fun missingStepsComeInOrderWithTheEarliestCurrent() {
        val r = Gate.evaluate(DeviceFacts(33, false, false, false, false, true, true))
        assertEquals(
            listOf(GateStep.LOCATION_SERVICES, GateStep.LOCATION_PERMISSION, GateStep.BACKGROUND_LOCATION),
            r.missing,
        )
        assertEquals(GateStep.LOCATION_SERVICES, r.current)
    }

    @Test
    fun coarseOnlyAsksForPreciseAndSwitchedOffNotificationsCount() {
        val r = Gate.evaluate(allGood.copy(fineGranted = false, notificationsEnabled = false))
        // Coarse-only permission asks for precise location, and notifications switched off count
        // as missing even when permission is granted.
        assertEquals(listOf(GateStep.PRECISE_LOCATION, GateStep.NOTIFICATIONS), r.missing)
    }
}
