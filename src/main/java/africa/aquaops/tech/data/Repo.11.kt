package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Iso
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// This file shows part of the class Repo. This part merges server-side rejections into the local outbox
// and clears local draft and record rows once outbox rows have been applied or rejected.
// Members of the class declared in its other parts:
//   private val touchedJobs: ConcurrentHashMap.KeySetView<String, Boolean>
//   private val outbox: Flow<List<OutboxRow>>
class Repo(private val db: AppDb, private val api: AquaApi) {

    /** Pulls the server's rejections and adds each one the local outbox does not
     *  hold yet as a `rejected` row. Rows are keyed by the outbox id, so repeating
     *  the merge never duplicates them. */
    private suspend fun mergeRejections() {
        val resp = api.rejections()
        for (r in resp) {
            // A row already in the outbox keeps its local status, so a later server rejection
            // never overwrites an applied or pending row.
            if (db.outbox().get(r.id) != null) continue
            db.outbox().insert(
                OutboxRow(
                    id = r.id,
                    type = r.type,
                    jobId = r.jobId,
                    payload = r.payload.toString(),
                    deviceCreatedAt = r.deviceCreatedAt ?: Iso.format(System.currentTimeMillis()),
                    status = "rejected",
                    reason = r.reason,
                    message = r.message,
                )
            )
        }
    }

    private suspend fun afterApplied(row: OutboxRow) {
        // Rows without a job id return here, so their note or reading rows stay and no job is
        // touched.
        val jobId = row.jobId ?: return
        touchedJobs.add(jobId)
        when (row.type) {
            "job.note" -> {
                // The local record shares the outbox row's id, so it is deleted by that id.
                db.records().delete("timeline_local", listOf(row.id))
            }
            "reading.record" -> {
                db.records().delete("reading", listOf(row.id))
            }
            "job.checklist" -> {
                // The draft goes only once no other checklist row for the job is pending.
                val pendingForJob = db.outbox().countFor(jobId, "job.checklist")
                // A count of one still clears the draft, so a single remaining checklist row for
                // the job does not keep it.
                if (pendingForJob <= 1) db.records().delete("draft", listOf(jobId))
            }
        }
    }

    /** Clears the local rows a rejected outbox row left behind: the part named in
     *  its payload, the reading, or the job's checklist draft. */
    private suspend fun afterRejected(row: OutboxRow) {
        val jobId = row.jobId
        // For job.part, a payload without a primitive "id" deletes nothing, and malformed JSON
        // throws out of this call.
        when (row.type) {
            "job.part" -> {
                (appJson.decodeFromString<JsonObject>(row.payload)["id"] as? JsonPrimitive)
                    ?.content?.let { id ->
                        db.records().delete("part", listOf(id))
                    }
            }
            "reading.record" -> {
                db.records().delete("reading", listOf(row.id))
            }
            "job.checklist" -> {
                jobId?.let { jid ->
                    db.records().delete("draft", listOf(jid))
                }
            }
        }
        // Touch the job even when no local record was cleared.
        jobId?.let { touchedJobs.add(it) }
    }

}
