package africa.aquaops.tech.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Request bodies for the technician's writes. */
object Mutations {

    /** A reading of one parameter for the given asset, taken during a job. */
    fun reading(assetId: String, jobId: String, parameter: String, value: Double, takenAt: String) = buildJsonObject {
        put("assetId", assetId)
        put("jobId", jobId)
        put("parameter", parameter)
        put("value", value)
        put("takenAt", takenAt)
    }

    /**
     * A note on a job, with its body trimmed. `clientVisible` is only sent when set;
     * `replyTo`, when given, makes this a reply to that note.
     */
    fun note(jobId: String, body: String, clientVisible: Boolean, replyTo: String? = null) = buildJsonObject {
        put("jobId", jobId)
        // Only surrounding whitespace is removed; a blank body is still sent as an empty string.
        put("body", body.trim())
        // False is left out of the body entirely rather than sent as false.
        if (clientVisible) put("clientVisible", true)
        if (replyTo != null) put("replyTo", replyTo)
    }
}
