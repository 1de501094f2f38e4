package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Conflicts
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.ui.ToastKind
import africa.aquaops.tech.ui.Toasts
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Repo(
    private val db: AppDb,
    private val api: AquaApi,
) {
    private val touchedJobs = ConcurrentHashMap.newKeySet<String>()

    private val outbox: Flow<List<OutboxRow>> = db.outbox().observe()

    /** Sends queued comment replies to the office; replies the office
     *  refuses are added to [skip]. */
    private suspend fun pushReplies(skip: MutableSet<String>) {
        // At most 100 queued rows are read before the filter, so a pass may send fewer than 100
        // replies even when more are queued.
        val rows = db.outbox().first(100).filter { replyOf(it) != null }
        for (row in rows) {
            val payload =
                appJson.decodeFromString(JsonObject.serializer(), row.payload)
            // Rows without a job id are neither sent nor bumped; they stay queued as they are.
            val jobId = row.jobId ?: continue
            try {
                val body = (payload["body"] as? JsonPrimitive)?.content ?: ""
                val parent = replyOf(row) ?: ""
                val shared = (payload["clientVisible"] as? JsonPrimitive)?.content == "true"
                // One minute of slack: a row created at 12:00:00 matches notes stamped 11:59:00 or
                // later. An unreadable createdAt gives -60000, so any matching note counts.
                val sinceMs = (Iso.parse(row.createdAt) ?: 0L) - 60_000
                // Has the office stored this note already? Only a row that
                // was attempted before can be in doubt. A note on the
                // timeline with the same parent and body from around that
                // time means the earlier attempt got through.
                var already = false
                if (row.attempts > 0) {
                    val timeline = api.timeline(jobId)
                    already =
                        timeline.any {
                            it.kind == "note" &&
                                it.replyTo == parent &&
                                it.body == body &&
                                (Iso.parse(it.at) ?: 0L) >= sinceMs
                        }
                }
                // Once posted, the queued row and its local timeline copy
                // are cleared.
                if (!already) api.postNote(jobId, body, shared, parent)
                // This also runs when the note was found already, so a retried reply is not posted
                // twice.
                db.outbox().delete(listOf(row.id))
                db.records().delete("timeline_local", listOf(row.id))
                touchedJobs.add(jobId)
            } catch (e: ApiException) {
                // A 4xx other than 401, 408, 426 and 429 is a refusal;
                // anything else is retried later.
                val fatal =
                    e.status in 400..499 &&
                        e.status != 401 && e.status != 408 &&
                        e.status != 426 && e.status != 429
                if (fatal) {
                    val c =
                        Conflicts.of(
                            "job.note",
                            e.code,
                            e.message,
                            e.reason,
                        )
                    db.outbox().refuse(row.id, c.code, c.message, 0)
                    // Keep this reply out of later passes.
                    skip.add(row.id)
                    Toasts.show(ToastKind.WARNING, "Comment not sent", c.message)
                } else {
                    db.outbox().bump(listOf(row.id))
                    // Stops the pass; the remaining replies stay queued.
                    throw IOException("The office could not take the comment yet")
                }
            } catch (e: IOException) {
                db.outbox().bump(listOf(row.id))
                throw e
            }
        }
    }

}
