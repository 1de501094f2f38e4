/*
 * Checks PartQty, which reads typed part quantities into whole thousandths and writes them back as
 * text.
 */
package africa.aquaops.tech.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PartQtyTest {
    @Test
    fun typedQuantitiesBecomeThousandthsOnlyWhenTheUnitAllowsTheirDecimals() {
        // A comma counts as the decimal point. A fourth decimal place, a zero, or any fraction on
        // a whole-number unit gives null.
        assertEquals(1500, PartQty.parse("1,5", allowDecimals = true))
        assertEquals(2, PartQty.parse("0.002", allowDecimals = true))
        assertNull(PartQty.parse("1.5", allowDecimals = false))
        assertNull(PartQty.parse("0.0001", allowDecimals = true))
        assertNull(PartQty.parse("0", allowDecimals = false))
        assertEquals(3000, PartQty.parse(" 3 ", allowDecimals = false))
    }

    @Test
    fun quantitiesReadWithoutTrailingZeros() {
        assertEquals("1.5", PartQty.format(1500))
        assertEquals("2", PartQty.format(2000))
        // On a whole-number unit, 2500 thousandths shows as 2, without its fraction.
        assertEquals("2", PartQty.format(2500, allowDecimals = false))
    }
}
