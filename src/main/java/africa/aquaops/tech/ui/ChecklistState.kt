package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.domain.Move

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Per-job checklist controller: `results` maps task key →
 *  answer value (present key = answered). Edits are buffered locally
 *  and flushed on explicit Save together with the signature. */
@Stable
class ChecklistState(initial: Map<String, JsonElement>, initialSigned: String?) {
    val results = mutableStateMapOf<String, JsonElement>().apply { putAll(initial) }

    // Text-answer mirror: non-string, non-boolean primitives shown as text.
    val texts = mutableStateMapOf<String, String>()
        .apply {
            initial.forEach { (k, v) ->
                val p = v as? JsonPrimitive
                if (p != null && !p.isString && p.booleanOrNull == null)
                    // Drops a trailing ".0" so a number stored as 3.0 shows as "3"; 2.5 stays
                    // unchanged.
                    put(k, p.content.removeSuffix(".0"))
            }
        }

    var signedBy by mutableStateOf(initialSigned ?: "")

    /** True once any answer changed locally and isn't persisted yet. */
    var dirty by mutableStateOf(false)

    /** Optimistic local update; persisted in [save]. */
    fun set(key: String, value: JsonElement?) {
        // Null clears the answer, since a present key counts as answered.
        if (value == null) results.remove(key) else results[key] = value
        dirty = true
    }

    /** One round trip: checklist + signature. */
    suspend fun save(jobId: String) {
        // Sends a copy of the map; a blank signature is sent as null.
        Graph.work.saveChecklist(jobId, results.toMap(), signedBy.ifBlank { null })
        // Reached only if saveChecklist returns, so a thrown failure leaves dirty set.
        dirty = false
    }

    /** Before a complete or submit: unsaved edits go out ahead of the move. */
    suspend fun submit(job: JobDto, move: Move) {
        if (dirty) save(job.id)
    }

    /** Queues the drawn signature, then saves the checklist with the signer's name. */
    suspend fun sign(job: JobDto, png: ByteArray, name: String, role: String) {
        Graph.work.queueSignature(job.id, png, name, role)
        signedBy = name
        save(job.id)
    }
}
