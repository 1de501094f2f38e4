package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.Pictures
import africa.aquaops.tech.sync.SyncScheduler
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Data-layer work for a single job: the cached bundle a screen shows, the detail refresh,
 * mutations queued through the outbox, and the photo/signature upload pipeline.
 */
class JobWork(
    private val app: Application,
    internal val db: AppDb,
    internal val api: AquaApi,
    private val scope: CoroutineScope,
    /** Supplied lazily, so the uploader is only fetched when an upload is queued. */
    private val uploads: () -> Uploader,
    /** Pushes the outbox right away. */
    private val syncSoon: () -> Unit,
) {
    /** Jobs whose full item set is currently being fetched — lets a screen show "loading the job"
     *  rather than a list that is silently still filling in. */
    val detailLoading = MutableStateFlow<Set<String>>(emptySet())
    /** Jobs whose last detail refresh failed, with the words to show. Cleared when one succeeds. */
    val detailError = MutableStateFlow<Map<String, String>>(emptyMap())

    internal val json: Json = appJson

    /** Decodes a cached row, falling back to [default] when it is missing or unreadable. */
    private inline fun <T> decode(row: RecordRow?, default: T, ser: KSerializer<T>): T =
        row?.let { runCatching { json.decodeFromString(ser, it.json) }.getOrNull() } ?: default

    // --- jobs: cache + fetch -----------------------------------------------------------------

    /**
     * Everything a job screen shows, projected from the mirror.
     */
    fun bundle(jobId: String): Flow<JobBundle> {
        val r = db.records()
        // `combine` tops out at five typed flows, so the six record types are combined as an array.
        val records = combine(
            r.observeOne("detail", jobId),
            r.observeOne("timeline", jobId),
            r.observeOne("files", jobId),
            r.observeOne("signatures", jobId),
            r.observeOne("draft", jobId),
            r.observeOne("visits", jobId),
        ) { it.toList() }
        // Parts and readings are stored one row each across all jobs, so they are observed whole;
        // parts are filtered to this job here.
        return combine(
            records,
            r.observe("part"),
            r.observe("reading"),
            db.uploads().observeFor(jobId),
        ) { rows, partRows, readingRows, local ->
            JobBundle(
                full = rows[0]?.let { runCatching { json.decodeFromString(JobFull.serializer(), it.json) }.getOrNull() },
                timeline = decode(rows[1], emptyList(), ListSerializer(TimelineEntry.serializer())),
                files = decode(rows[2], emptyList(), ListSerializer(FileDto.serializer())),
                signatures = decode(rows[3], emptyList(), ListSerializer(SignatureView.serializer())),
                parts = partRows
                    .mapNotNull { runCatching { json.decodeFromString(PartDto.serializer(), it.json) }.getOrNull() }
                    .filter { it.jobId == jobId }
                    .sortedWith(PartUsedAtComparator()),
                readings = readingRows.mapNotNull { runCatching { json.decodeFromString(ReadingDto.serializer(), it.json) }.getOrNull() },
                uploads = local,
                draft = rows[4]?.let { runCatching { json.decodeFromString(ChecklistDraft.serializer(), it.json) }.getOrNull() },
                visits = rows[5]?.let { runCatching { json.decodeFromString(VisitsDto.serializer(), it.json) }.getOrNull() },
            )
        }
    }

    /** Fetch one job's full detail and files, store them for [bundle], and **return whether
     *  the refresh succeeded**. A 404 means the job is gone, so it is removed from the device.
     *
     *  [quiet] skips raising [detailLoading] and reporting [detailError] — for a periodic
     *  background refresh. */
    suspend fun loadDetail(jobId: String, quiet: Boolean = false): Boolean {
        // Loading is set before any fetch starts and cleared in finally below.
        if (!quiet) detailLoading.value = detailLoading.value + jobId
        return try {
            fetchDetail(jobId)
            // The error is cleared only after the rows are stored.
            detailError.value = detailError.value - jobId
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 404 removes the job and returns false without setting detailError, even when not
            // quiet.
            if (e is ApiException && e.status == 404) {
                // The server says the job is gone: drop it from this device.
                db.jobs().delete(listOf(jobId))
                false
            } else {
                // Keep the cache, but say so.
                if (!quiet) detailError.value = detailError.value + (jobId to e.plainWords())
                false
            }
        } finally {
            // Runs on every exit, including cancellation, so a job never stays in detailLoading.
            if (!quiet) detailLoading.value = detailLoading.value - jobId
        }
    }

    // --- durability --------------------------------------------------------------------------
    //
    // Queued mutations run under [NonCancellable], so a screen closing mid-write does not leave
    // the local change stored without its outbox entry.

    /**
     * Callers that already created a local row pass its id so the row and the outbox entry match.
     * Otherwise a fresh UUID is used.
     */
    internal suspend fun enqueue(type: String, jobId: String, payload: JsonObject, id: String = UUID.randomUUID().toString()): String {
        // The row is inserted before the waiting flag and the sync triggers, so whatever runs next
        // finds it.
        db.outbox().insert(OutboxRow(id = id, type = type, jobId = jobId, payload = payload.toString(), createdAt = Iso.format(System.currentTimeMillis())))
        Graph.prefs.waiting = true
        SyncScheduler.kick(app)
        syncSoon()
        return id
    }

    /**
     * Save a checklist draft locally and queue it for the server, replacing any checklist
     * already queued for the same job.
     */
    suspend fun saveChecklist(jobId: String, results: Map<String, JsonElement>, signedBy: String?) = durably {
        // Drop blank text entries so a cleared line-item reverts to "not recorded".
        val cleaned = results.filterValues { !(it is JsonPrimitive && it.isString && it.content.isBlank()) }
        db.records().upsertAll(
            listOf(
                RecordRow("draft", jobId, json.encodeToString(ChecklistDraft.serializer(), ChecklistDraft(cleaned, signedBy))),
            ),
        )
        // Only the latest checklist should reach the server. Each entry carries the full results
        // map, so dropping the older one loses nothing.
        db.outbox().deleteByTypeAndJob("job.checklist", jobId)
        enqueue("job.checklist", jobId, buildJsonObject {
            put("jobId", jobId)
            // The stamp of the checklist this save was based on.
            db.jobs().get(jobId)?.let { JobIndex.dto(it).checklistUpdatedAt?.let { at -> put("baseChecklistAt", at) } }
            put("results", JsonObject(cleaned))
            if (!signedBy.isNullOrBlank()) put("signedBy", signedBy.trim())
        })
    }

    suspend fun addNote(jobId: String, body: String, authorName: String, clientVisible: Boolean = false, replyTo: TimelineEntry? = null) = durably {
        addNoteBody(replyTo, jobId, authorName, body, clientVisible)
    }

    suspend fun addPart(jobId: String, item: ItemDto?, description: String?, unit: String, unitLabel: String, quantityMilli: Int, locationId: String?, locationName: String?, note: String?) = durably {
        addPartBody(jobId, item, description, unit, unitLabel, quantityMilli, locationId, locationName, note)
    }

    suspend fun removePart(part: PartDto, reason: String) = durably {
        val now = Iso.format(System.currentTimeMillis())
        // The part row is kept and marked with updatedAt and reason rather than deleted locally.
        db.records().upsertAll(listOf(RecordRow("part", part.id, json.encodeToString(PartDto.serializer(), part.copy(updatedAt = now, removedReason = reason)))))
        enqueue(
            "job.part", part.jobId,
            buildJsonObject { put("action", "remove"); put("id", part.id); put("jobId", part.jobId); put("reason", reason.trim()) },
        )
    }

    // --- photos + signature (the offline upload pipeline) -----------------------------------

    private fun uploadsDir(): File = File(app.filesDir, "uploads").also { it.mkdirs() }

    /**
     * Queue one camera photo: compress it on the IO dispatcher into the uploads folder, insert the
     * upload row and wake the uploader.
     */
    suspend fun queuePhoto(jobId: String, category: String, caption: String?, source: Uri, takenAtMs: Long = System.currentTimeMillis()): String = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        // The file name is the upload id, so the file and the row stay paired.
        val file = File(uploadsDir(), "$id.jpg")
        compress(source, file)
        db.uploads().insert(
            UploadRow(
                id = id, jobId = jobId, kind = "photo", category = category,
                caption = caption?.takeIf { it.isNotBlank() }?.take(500),
                path = file.absolutePath,
                takenAt = Iso.format(takenAtMs),
                signerName = null, signerRole = null,
                createdAt = Iso.format(System.currentTimeMillis()),
            ),
        )
        // The row exists before the uploader is kicked; the scheduled work is the fallback if that
        // immediate attempt does not run.
        Graph.prefs.waiting = true
        uploads().kick()
        SyncScheduler.scheduleUploads(app)
        id
    }

    /**
     * Queue one REPLACEMENT photo for an existing file. It is an ordinary photo upload that also
     * records `replaces`, the id of the file it supersedes.
     */
    suspend fun queueReplacement(jobId: String, replacesId: String, category: String, caption: String?, source: Uri): String = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        val file = File(uploadsDir(), "$id.jpg")
        compress(source, file)
        db.uploads().insert(
            UploadRow(
                id = id, jobId = jobId, kind = "photo", category = category,
                caption = caption?.takeIf { it.isNotBlank() }?.take(500),
                path = file.absolutePath,
                takenAt = Iso.format(System.currentTimeMillis()),
                signerName = null, signerRole = null,
                createdAt = Iso.format(System.currentTimeMillis()),
                replacesId = replacesId,
            ),
        )
        Graph.prefs.waiting = true
        uploads().kick()
        SyncScheduler.scheduleUploads(app)
        id
    }

    /**
     * Queue the signature. The PNG comes as bytes and is stored as is — already-compressed data,
     * so unlike photos there is no second pass.
     */
    suspend fun queueSignature(jobId: String, png: ByteArray, signerName: String, signerRole: String?): String = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        val file = File(uploadsDir(), "$id.png")
        // The file is written before the row is inserted, so an upload row never points at a
        // missing file.
        file.writeBytes(png)
        val row = UploadRow(
            id = id, jobId = jobId, kind = "signature", category = null, caption = null,
            path = file.absolutePath, takenAt = null,
            signerName = signerName.trim(), signerRole = signerRole?.takeIf { it.isNotBlank() },
            createdAt = Iso.format(System.currentTimeMillis()),
        )
        db.uploads().insert(row)
        Graph.prefs.waiting = true
        uploads().kick()
        SyncScheduler.scheduleUploads(app)
        id
    }

    /** Retry/discard for the failed-upload list. Retry resets the row and re-arms the worker;
     *  discard removes the row and its file. */
    suspend fun retryUpload(id: String) {
        db.uploads().retry(id)
        // Backoff is reset before the kick so the retried row is attempted now, not after the last
        // delay.
        uploads().resetBackoff()
        uploads().kick()
    }

    suspend fun discardUpload(row: UploadRow) {
        // The file goes first; the row is removed whatever delete returns.
        File(row.path).delete()
        db.uploads().delete(row.id)
    }

    /**
     * Compresses on the caller's thread and throws IOException if the picture cannot be read. The
     * timestamped name keeps a new avatar from reusing an older file.
     */
    fun avatarFile(source: Uri): File =
        File(app.cacheDir, "avatar-${System.currentTimeMillis()}.jpg").also { compress(source, it) }

    /** Decode [source] downsampled, apply its EXIF rotation, cap the longest side at 2560 px and
     *  write it to [out] as JPEG. */
    private fun compress(source: Uri, out: File) {
        val resolver = app.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A failed bounds decode leaves outWidth and outHeight at -1, so they are clamped to 1
        // before fitting; the full decode below then throws IOException.
        val (w, h) = Pictures.fit(bounds.outWidth.coerceAtLeast(1), bounds.outHeight.coerceAtLeast(1))
        var sample = 1
        // Picks the largest power-of-two sample that still decodes at least the fitted size. If
        // fit gave 2000x1500 for an 8000x6000 source, sample goes 1, 2, 4 and stops, since 8000/8
        // is below 2000; the decode is then 2000x1500.
        while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // Each decode consumes its stream, so the source is opened again for the pixels and once
        // more for EXIF.
        var bmp = resolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Could not read the picture")
        val rotation = resolver.openInputStream(source)?.use {
            // Unreadable EXIF counts as no rotation rather than failing the photo.
            runCatching { ExifInterface(it).rotationDegrees }.getOrDefault(0)
        } ?: 0
        val matrix = Matrix().apply {
            if (rotation != 0) postRotate(rotation.toFloat())
            val longest = max(bmp.width, bmp.height)
            // The cap applies after sampling. A 4032 px longest side gets f = 2560 / 4032, about
            // 0.635, giving 2560 px.
            if (longest > 2560) {
                val f = 2560f / longest
                postScale(f, f)
            }
        }
        // Only build a transformed copy when there is a rotation or a scale to apply.
        if (!matrix.isIdentity) {
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
        }
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bmp.recycle()
    }

    // --- back-office items (stock picker) ---------------------------------------------------

    /**
     * Search the item catalogue, caching each query's results for offline use.
     * Returns (page, fromCache) so the caller can say where the list came from.
     */
    suspend fun searchItems(query: String, locationId: String?): Result<Pair<ItemPage, Boolean>> {
        val locKey = locationId ?: ""
        // The key is the location id (empty when null), a bar, then the trimmed, lowercased query.
        // Location "L1" with query " Pump " gives "L1|pump". The API still receives the query
        // untrimmed.
        val key = "$locKey|${query.trim().lowercase()}"
        return try {
            val fresh = api.items(query, locationId)
            db.records().upsertAll(listOf(RecordRow("items", key, json.encodeToString(ItemPage.serializer(), fresh))))
            Result.success(fresh to false)
        } catch (e: IOException) {
            val cached = db.records().get("items", key)
                ?.let { runCatching { json.decodeFromString(ItemPage.serializer(), it.json) }.getOrNull() }
            // With no usable cached page the original IOException is returned.
            if (cached != null) Result.success(cached to true) else Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** The signed-in technician's van = the location assigned to them, read from the cached
     *  list when the server cannot be reached. */
    suspend fun myVan(userId: String): LocationDto? {
        val locations = try {
            api.locations().also {
                db.records().upsertAll(listOf(RecordRow("locations", "all", json.encodeToString(ListSerializer(LocationDto.serializer()), it))))
            }
        } catch (e: Exception) {
            // Any failure, not only a network one, falls back to the cached list, and to an empty
            // list when there is none, which gives null.
            db.records().get("locations", "all")
                ?.let { runCatching { json.decodeFromString(ListSerializer(LocationDto.serializer()), it.json) }.getOrNull() }
                .orEmpty()
        }
        // If several locations share the assignee, the first in list order wins.
        return locations.firstOrNull { it.assignedTo == userId }
    }
}
