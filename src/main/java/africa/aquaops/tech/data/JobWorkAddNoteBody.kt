/*
 * Adds a note to a job's timeline on the device and queues the same note for the server. It reads
 * the job's cached timeline row and appends one new note entry. It then writes the whole list back
 * and enqueues a "job.note" mutation that carries the entry's id.
 */
package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.Mutations
import africa.aquaops.tech.domain.Notes
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ── Notes ──────────────────────────────────────────────────────────────────────

internal suspend fun JobWork.addNoteBody(replyTo: TimelineEntry?, jobId: String, authorName: String, body: String, clientVisible: Boolean) {
    val entryId = UUID.randomUUID().toString()
    val createdAt = Iso.format(System.currentTimeMillis())
    // parentId is what Notes.rootOf gives for replyTo, and it is null when this is not a reply,
    // which makes it a plain note.
    val parentId = replyTo?.let { Notes.rootOf(it) }
    val dao = db.records()
    // An unreadable cached timeline is treated as empty.
    val current = dao.get("timeline", jobId)
        ?.let { runCatching { json.decodeFromString(ListSerializer(TimelineEntry.serializer()), it.json) }.getOrNull() } ?: emptyList()
    // Only replies carry data, holding "replyTo" set to parentId, and the title then reads
    // "Commented" instead of "Added a note".
    val data = if (parentId != null) JsonObject(mapOf("replyTo" to JsonPrimitive(parentId))) else JsonObject(emptyMap())
    val entry = TimelineEntry(id = entryId, kind = "note", at = createdAt, actorName = authorName,
        title = if (parentId != null) "Commented" else "Added a note", body = body.trim(), clientVisible = clientVisible, data = data)
    // Each job's timeline is a single JSON list in one row, so the whole list is rewritten with
    // the new entry at its end.
    dao.upsertAll(listOf(RecordRow("timeline", jobId, json.encodeToString(ListSerializer(TimelineEntry.serializer()), current + entry))))
    // entryId is passed too, so the queued request shares its id with the local entry.
    enqueue("job.note", jobId, Mutations.note(jobId, body, clientVisible, parentId), entryId)
}
