package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Hold
import africa.aquaops.tech.domain.Queue
import africa.aquaops.tech.ui.ToastKind
import africa.aquaops.tech.ui.Toasts
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Repo(
    private val db: AppDb,
    private val api: AquaApi,
) {

    private val config = MutableStateFlow<ConfigReply?>(null)

    private suspend fun pushAll() {
        // The office's journey roles, once config has landed. They drive
        // the push hold below.
        val roles = config.value?.config?.jobs?.statusRoles
        // The office's offline contract decides the wire shape, whether the
        // device status rides along and whether the hold applies. Read it
        // once per pass.
        val v2 = api.hasOfflineContract()
        // Ids kept out of the batches below: pushReplies fills it, and
        // changes the office left waiting join it.
        val skip = mutableSetOf<String>()
        pushReplies(skip)
        var refusedAny = false
        while (true) {
            val batch = db.outbox().first(100)
                .filterNot { it.id in skip || replyOf(it) != null }
            if (batch.isEmpty()) break
            // Proof hold, in FIFO order, only without the offline contract:
            // the first journey transition that Hold says must wait stops
            // the batch — it and everything after it stay where they are.
            val held = if (v2) -1 else batch.indexOfFirst { row ->
                row.type == "job.transition" && row.jobId != null && roles != null &&
                    runCatching {
                        // A payload that fails to parse counts as not waiting, and a missing "to"
                        // becomes an empty string.
                        val to = (appJson.decodeFromString(JsonObject.serializer(), row.payload)["to"] as? JsonPrimitive)
                            ?.content.orEmpty()
                        Hold.transitionWaits(to, roles.completed, roles.review, db.uploads().queuedFor(row.jobId) > 0)
                    }.getOrDefault(false)
            }
            val promos = if (held >= 0) batch.take(held) else batch
            // A hold on the very first row leaves nothing to send, so the pass ends here.
            if (promos.isEmpty()) break
            // With the offline contract, the device status rides along with the push.
            val status = if (v2) deviceStatus() else null
            val results = api.push(promos.map { wire(it, v2) }, status?.first, status?.second)
            val kinds = promos.associate { it.id to it.type }
            val settled = Queue.settle(
                kinds,
                results.results.map { Queue.Answer(it.id, it.status, it.error?.code, it.error?.message, it.error?.reason) },
            )
            for (id in settled.applied) promos.firstOrNull { it.id == id }?.let { afterApplied(it) }
            // Refusals are the server's judgement: record them with their
            // code and tell the user.
            for ((id, outcome) in settled.refused) {
                refusedAny = true
                promos.firstOrNull { it.id == id }?.let { afterRejected(it) }
                // The retry flag is stored as 1 or 0.
                db.outbox().refuse(id, outcome.code, outcome.message, if (outcome.canRetry) 1 else 0)
                Toasts.show(ToastKind.WARNING, "Change not applied", outcome.message)
            }
            if (settled.applied.isNotEmpty()) db.outbox().delete(settled.applied)
            if (settled.failed.isNotEmpty()) db.outbox().bump(settled.failed)
            // Waiting ids are left out of every later batch in this pass, so the loop cannot fetch
            // them again.
            skip += settled.waiting
            // Without progress the same rows would be fetched again forever, so the pass aborts
            // with an IOException instead.
            if (!settled.progressed) throw IOException("The office could not take every change yet")
            // Once the hold cut this batch short, the rest waits for a later
            // pass; otherwise keep draining.
            if (held >= 0 && promos.size == held) break
        }
        // A failed merge is swallowed, so it never fails the push.
        if (refusedAny && v2) runCatching { mergeRejections() }
    }
}
