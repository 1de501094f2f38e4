package africa.aquaops.tech.domain

import africa.aquaops.tech.data.LocationNoteDto
import africa.aquaops.tech.data.SitePositionReply
import java.util.Locale

/**
 * Pure rules for "Mark site as here".
 */
object SiteHere {
    /** How long the button may look for a fix at all. */
    const val ASK_TOTAL_MS = 15_000L

    /** Largest accuracy (metres) that still counts as exact enough. */
    const val MAX_ACCURACY_M = 50

    /** Positions older than this count as stale. */
    const val MAX_AGE_MS = 240_000L

    /** Title and confirm button of the question asked before a saved position is replaced. */
    const val REPLACE_TITLE = "Replace the saved location?"
    const val REPLACE_OK = "Yes, replace it"

    /** Who left the mark, in words a technician understands. */
    fun noteWho(source: String): String = when (source) {
        "customer_link" -> "the customer"
        "technician" -> "a technician on site"
        "import" -> "an import"
        "pin" -> "a pin on the map"
        "address_search" -> "an address search"
        "device_arrival" -> "a technician's arrival"
        else -> "someone"
    }

    /** One line saying what is already on file, or null when there is no mark. */
    fun noteLine(note: LocationNoteDto?, timezone: String, dateFormat: String): String? {
        if (note == null) return null
        // A blank date is dropped so the line gets no empty ", " part.
        val on = DayText.dateOnly(note.setAt, timezone, dateFormat).takeIf { it.isNotBlank() }
        val who = noteWho(note.source)
        // Missing accuracy leaves the "exact to" part out entirely.
        val exact = note.accuracyM?.let { ", exact to about ${Math.round(it)} m" } ?: ""
        return "Location set by $who${on?.let { ", $it" }.orEmpty()}$exact."
    }

    /** Is a fix exact enough to keep? */
    fun accurateEnough(accuracyM: Double?): Boolean =
        accuracyM != null && accuracyM <= MAX_ACCURACY_M

    /**
     * Without an accuracy the message omits the bracketed metres.
     */
    fun tooVagueText(accuracyM: Double?): String {
        val exact = accuracyM?.let { " (${Math.round(it)} m)" } ?: ""
        return "The position is not exact enough$exact. Move to an open area, wait a few seconds and try again."
    }

    /** Old enough that asking again is better than sending the old answer. */
    fun isStale(fixAtMs: Long, nowMs: Long): Boolean = nowMs - fixAtMs > MAX_AGE_MS

    fun lookingLabel(bestAccuracyM: Double?): String {
        val exact = bestAccuracyM?.let { " (\u00B1${Math.round(it)} m)" } ?: ""
        return "Getting your location\u2026$exact"
    }

    /**
     * What the answer from the server means. `confirm_replace` saves only when the technician
     * has explicitly confirmed.
     */
    fun step(reply: SitePositionReply, confirmed: Boolean): HereStep = when (reply.result) {
        "same_place" -> HereStep.Done(
            "Location already saved",
            "The saved location is where you are.",
        )
        "replaced" -> HereStep.Done(
            "Location saved",
            "The old location is kept in the site's history.",
        )
        "confirm_replace" -> if (confirmed) {
            // Already confirmed, so there is no second question and no extra message.
            HereStep.Done("Location saved", null)
        } else {
            // A missing distance still asks, showing 0 m.
            HereStep.AskReplace(reply.distanceM ?: 0)
        }
        else -> HereStep.Done("Location saved", null)
    }

    fun replaceQuestion(distanceM: Int): String =
        "This site already has a saved location about ${distanceLabel(distanceM)} away. Replace it?"

    /**
     * Distances of 1000 m and up show in km with one decimal: 2345 gives "2.3 km". Locale.US keeps
     * the decimal point a dot.
     */
    private fun distanceLabel(m: Int): String =
        if (m >= 1000) "%.1f km".format(Locale.US, m / 1000.0) else "$m m"

    /**
     * The button shows only when either the locate or the update permission is held.
     */
    fun allowed(has: (String) -> Boolean): Boolean =
        has("clients:locate") || has("clients:update")
}
