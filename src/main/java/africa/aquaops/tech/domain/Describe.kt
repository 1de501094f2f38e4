package africa.aquaops.tech.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Names for the payloads a queued write already carries, so a conflict or a stuck row reads in plain
 * words instead of exposing the wire type.
 */
object Describe {
    /**
     * A missing key or a non-primitive value gives null.
     */
    private fun str(p: JsonObject, k: String): String? = (p[k] as? JsonPrimitive)?.content
    /**
     * Unknown types read "Change". Missing fields become empty and trim drops the trailing space,
     * so a reading with no value reads "Reading pH". Note bodies are cut to 60 chars.
     */
    fun mutation(type: String, p: JsonObject, statusLabel: (String) -> String = { it }): String = when (type) {
        "job.transition" -> "Move to ${statusLabel(str(p, "to").orEmpty())}"
        "job.finish" -> "Finish the job"
        "job.checklist" -> "Checklist"
        "job.part" -> if (str(p, "action") == "remove") "Part taken off" else
            "Part ${str(p, "description").orEmpty()}".trim()
        "reading.record" -> "Reading ${str(p, "parameter").orEmpty()} ${str(p, "value").orEmpty()}".trim()
        "job.note" -> "Note: ${str(p, "body").orEmpty().take(60)}"
        else -> "Change"
    }
}
