package africa.aquaops.tech.domain

import java.math.BigDecimal

/**
 * Part quantities are kept in thousandths of a unit ("milli"): 1500 is 1.5 units.
 */
object PartQty {
    /** 1500 reads "1.5", 2000 reads "2". Without decimals only the whole units show. */
    fun format(milli: Int, allowDecimals: Boolean = true): String =
        if (allowDecimals) BigDecimal(milli).movePointLeft(3).stripTrailingZeros().toPlainString()
        else (milli / 1000).toString()

    /**
     * Typed text to milli-units, or null when it is not a quantity above zero. A comma counts as the
     * decimal point; up to 3 decimals when the unit allows them, else a whole number.
     */
    fun parse(text: String, allowDecimals: Boolean): Int? {
        val t = text.trim().replace(',', '.')
        val shape = if (allowDecimals) Regex("""^\d{1,6}(\.\d{1,3})?$""") else Regex("""^\d{1,6}$""")
        if (!t.matches(shape)) return null
        return BigDecimal(t).movePointRight(3).toInt().takeIf { it > 0 }
    }
}
