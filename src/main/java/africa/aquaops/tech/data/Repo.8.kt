package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Iso
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Repo(
    private val db: AppDb,
    private val api: AquaApi,
    private val prefs: AppPrefs,
) {
    /** The signed-in session. */
    private val session = MutableStateFlow<Session?>(null)
    /** The server config. */
    private val config = MutableStateFlow<ConfigReply?>(null)

    /** Why this account cannot use the app right now, or null. */
    private val suspended = MutableStateFlow<String?>(null)

    private fun Throwable.plainWordsOrNull(): String? =
        // An unauthorized failure gets no words of its own.
        if (this is ApiException && this.unauthorized) null else plainWords(this)

    /** Read a suspension or a removal off a refused call; a suspension shows the server's message. */
    private fun handleAuthFailure(e: Throwable) {
        if (e is ApiException) {
            if (e.suspended) {
                // A blank server message falls back to the fixed text.
                suspended.value = e.message.ifBlank {
                    "Your access is suspended. Contact an owner or administrator."
                }
            } else if (e.removed) {
                // Removed from the company: empty the local copy.
                wipeLocal()
            }
        }
    }

    // ---- Suspension ---------------------------------------------------------------

    /** Re-check the server for suspension and, if it has cleared, clear [suspended] and sync. */
    suspend fun checkAccess() {
        val me = api.me()
        // If the reply carries no tenant and no company matches the session's, [suspended] is left
        // as it is.
        val tenant = me.tenant ?: me.companies.find { it.id == session.value?.tenant?.id }
        if (tenant != null && tenant.status != "suspended") {
            suspended.value = null
            sync()
        }
    }

    // ---- Config -------------------------------------------------------------------

    /** Refresh configuration, replace the cached JSON via [prefs], and update [config]. */
    suspend fun refreshConfig() {
        // The raw JSON is saved before [config] changes, so a failed save leaves [config]
        // unchanged.
        val (reply, raw) = api.config()
        prefs.setConfigJson(raw)
        config.value = reply
    }

    // ---- Sync state ---------------------------------------------------------------

    private suspend fun deviceStatus(): Pair<DeviceDto, DeviceStatusDto> {
        val r = syncReport()
        val refused = db.outbox().refusedCount()
        return DeviceDto(prefs.installId, "android", "0.1.0") to DeviceStatusDto(
            queueLength = r.queueLength,
            oldestQueuedAt = db.outbox().oldestPending(),
            // Sent as an ISO timestamp.
            offlineSince = r.offlineSinceMs?.let { Iso.format(it) },
            refusedCount = refused,
        )
    }

    /**
     * Build the mutation for a push body.
     * v1 drops the local-only keys and keeps the row's type. v2 sends a row flagged `finish` as
     * job.finish with only jobId, fromStatus and note, drops `finish` from any other row, and adds
     * the row's needs.
     */
    private suspend fun wire(row: OutboxRow, v2: Boolean): MutationDto {
        // Unlike `replyOf`, a payload that is not a JSON object throws out of here.
        val payload = appJson.decodeFromString(JsonObject.serializer(), row.payload)
        if (!v2) {
            val body = JsonObject(payload.filterKeys { it !in LOCAL_KEYS })
            return MutationDto(row.id, row.type, body, row.createdAt)
        }
        // Only a primitive whose text is "true" counts, so a boolean true or the string "true"
        // finishes the job; a missing, false or non-primitive `finish` does not.
        val finishing = (payload["finish"] as? JsonPrimitive)?.content == "true"
        return if (finishing) {
            MutationDto(
                id = row.id,
                type = "job.finish",
                // The type already says finish.
                payload = JsonObject(payload.filterKeys { it == "jobId" || it == "fromStatus" || it == "note" }),
                createdAt = row.createdAt,
                needs = needsOf(row),
            )
        } else {
            MutationDto(row.id, row.type, JsonObject(payload.filterKeys { it != "finish" }), row.createdAt, needsOf(row))
        }
    }

    /**
     * The uploads a row waits on, without those of its job that have failed.
     * Null when the row names none, its needs do not parse, or nothing is left.
     */
    private suspend fun needsOf(row: OutboxRow): Needs? {
        val raw = row.needs ?: return null
        // Needs that do not parse are dropped, so the row is still sent rather than failing the
        // push.
        val needs = runCatching { appJson.decodeFromString(Needs.serializer(), raw) }.getOrNull() ?: return null
        val job = row.jobId
        // A row with no job skips the lookup and filters nothing. File and signature ids are
        // checked against the same set of failed uploads.
        val failed = job?.let { db.uploads().ofJob(it) }.orEmpty()
            .filter { it.state == "failed" }
            .map { it.id }
            .toSet()

        val files = needs.files.orEmpty()
            .filter { id -> id !in failed }
        val signatures = needs.signatures.orEmpty()
            .filter { id -> id !in failed }

        // Each list goes out as null rather than empty, and a row whose needs all failed is sent
        // with no needs at all.
        if (files.isEmpty() && signatures.isEmpty()) return null
        return Needs(files = files.ifEmpty { null }, signatures = signatures.ifEmpty { null })
    }

    /** The `replyTo` of a job.note row, if it has one. */
    private fun replyOf(row: OutboxRow): String? =
        if (row.type != "job.note") {
            null
        } else {
            // A payload that does not parse yields null instead of throwing.
            runCatching {
                (appJson.decodeFromString(JsonObject.serializer(), row.payload)["replyTo"] as? JsonPrimitive)?.content
            }.getOrNull()
        }

    /** Payload keys kept on the device and left out of v1 pushes. */
    private val LOCAL_KEYS: List<String>
}
