package africa.aquaops.tech.domain

import africa.aquaops.tech.data.QualityBand
import africa.aquaops.tech.data.QualityParam

/**
 * Numbers are checked against the bands best first, so a value inside two overlapping bands gets
 * the better label.
 */
object Quality {

    /** Which band a value falls in; null when the form sets no bands. */
    fun classify(p: QualityParam, v: Double): String? {
        if (p.excellent == null && p.good == null && p.fair == null) return null
        return when {
            isInside(v, p.excellent) -> "excellent"
            isInside(v, p.good) -> "good"
            isInside(v, p.fair) -> "fair"
            else -> "poor"
        }
    }

    private fun isInside(v: Double, b: QualityBand?): Boolean =
        b != null && v >= b.min && v <= b.max

    /** Reads a number only when the whole text is a clean value: up to 9 integer digits and up to 6 decimals. */
    fun parseNumber(text: String): Double? {
        // A comma is read as the decimal point, so "7,25" parses as 7.25.
        val t = text.trim().replace(',', '.')
        // No sign or exponent passes, so negatives and values like "12." or ".5" give null.
        return if (t.matches(Regex("""^\d{1,9}(\.\d{1,6})?${'$'}"""))) t.toDoubleOrNull() else null
    }
}
