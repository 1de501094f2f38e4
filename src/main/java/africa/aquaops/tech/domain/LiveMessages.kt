/*
 * Turns each raw text frame from the live push socket into one LiveMessage, choosing the variant
 * by the frame's "type" field. Every field is read with a cast to the expected JSON kind, so a
 * wrong kind or absent key becomes null, false, zero or empty rather than an exception. Only
 * frames with no usable shape become Ignored.
 */
package africa.aquaops.tech.domain

import africa.aquaops.tech.data.InboxItem
import africa.aquaops.tech.data.appJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Decoding for the live push socket, kept apart from the socket plumbing.
 *
 * Tolerant by construction: an unknown frame type, a missing field, or malformed JSON all
 * decode to something safe to drop.
 */
object LiveMessages {

    fun parse(text: String): LiveMessage {
        // Malformed JSON, and a top-level array or primitive (jsonObject throws on those), are
        // caught here and yield Ignored.
        val o = runCatching { appJson.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return LiveMessage.Ignored
        // A missing or JSON-null "type" gives null and falls to the else branch. In a change
        // frame, non-string entries in parts are dropped, so ["jobs", {}, null] becomes ["jobs"].
        return when (parseStr(o, "type")) {
            "change" -> LiveMessage.Change(
                topic = parseStr(o, "topic").orEmpty(),
                action = parseStr(o, "action").orEmpty(),
                id = parseStr(o, "id"),
                by = parseStr(o, "by"),
                at = parseStr(o, "at"),
                seq = (o["seq"] as? JsonPrimitive)?.longOrNull,
                jobId = (o["scope"] as? JsonObject)
                    ?.get("jobId")
                    ?.let { (it as? JsonPrimitive)?.contentOrNull },
                parts = (o["parts"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    .orEmpty(),
                replay = (o["replay"] as? JsonPrimitive)?.booleanOrNull == true,
            )
            "ready" -> LiveMessage.Ready(
                seq = (o["seq"] as? JsonPrimitive)?.longOrNull,
                resumed = (o["resumed"] as? JsonPrimitive)?.booleanOrNull == true,
                replayed = (o["replayed"] as? JsonPrimitive)?.intOrNull ?: 0,
                resync = (o["resync"] as? JsonPrimitive)?.booleanOrNull == true,
            )
            "notification" -> {
                // A notification without an object payload, or one the InboxItem serializer
                // rejects, drops the whole frame, so no partial Notify is built.
                val notification = o["notification"] as? JsonObject ?: return LiveMessage.Ignored
                val item = runCatching { appJson.decodeFromJsonElement(InboxItem.serializer(), notification) }
                    .getOrNull()
                    ?: return LiveMessage.Ignored
                // Here a missing unread count stays null, whereas an "unread" frame without a
                // count is Ignored.
                LiveMessage.Notify(
                    silent = (o["silent"] as? JsonPrimitive)?.booleanOrNull == true,
                    item = item,
                    unread = (o["unread"] as? JsonPrimitive)?.intOrNull,
                )
            }
            "unread" -> (o["unread"] as? JsonPrimitive)?.intOrNull
                ?.let { LiveMessage.Unread(it) }
                ?: LiveMessage.Ignored
            else -> LiveMessage.Ignored // any other frame type
        }
    }

    /** A present, non-null field as a string; JSON null and absent are the same to us. */
    private fun parseStr(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.contentOrNull
}
