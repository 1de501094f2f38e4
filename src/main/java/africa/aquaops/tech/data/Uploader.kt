/*
 * Uploads queued rows one after another through the API and records each result in the local
 * database. run() takes the oldest pending row, sends it and then acts on the outcome: Done
 * removes the file and the row, Refused marks the row failed and carries on, and Retry stops the
 * drain and sets a delayed re-run. The failures counter, the pending retryJob and the progress map
 * persist between drains. kick() and the retry coroutine both enter through run(), and its lock
 * lets only one drain proceed at a time.
 */
package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Rate
import africa.aquaops.tech.domain.UploadOutcome

import android.util.Log

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Drains the upload queue one row at a time. Single-flight: a [Mutex] makes a second
 * kick while a drain is running a no-op.
 *
 * After a transport failure the drain stops and is tried again after [Rate.backoffSec]
 * for the current number of failures in a row.
 */
class Uploader(
    private val db: AppDb,
    private val api: AquaApi,
    private val scope: CoroutineScope,
    private val onUploaded: suspend (jobId: String) -> Unit,
    private val schedule: () -> Unit,
) {
    private val mutex = Mutex()
    /**
     * Counts Retry outcomes in a row. Done and resetBackoff() set it back to zero, and Refused
     * leaves it as it is.
     */
    private var failures = 0
    private var retryJob: Job? = null

    /** How far each upload has got, keyed by row id. */
    val progress = MutableStateFlow<Map<String, Float>>(emptyMap())

    fun kick() {
        scope.launch { run() }
    }

    fun resetBackoff() {
        failures = 0
    }

    suspend fun run() {
        // tryLock does not wait, so a call made during a drain returns at once. Rows added
        // meanwhile are still sent, because the loop calls next() again on each pass.
        if (!mutex.tryLock()) return
        var retryRow: UploadRow? = null
        try {
            while (true) {
                // The loop ends when next() returns null or a Retry breaks out.
                val row = db.uploads().next() ?: break
                when (val result = send(row)) {
                    UploadOutcome.Done -> {
                        failures = 0
                        File(row.path).delete()
                        db.uploads().delete(row.id)
                        progress.value = progress.value - row.id
                        // The upload itself has succeeded; a failing callback does not undo it.
                        runCatching { onUploaded(row.jobId) }
                    }

                    UploadOutcome.Retry -> {
                        failures++
                        db.uploads().bump(row.id, error = null)
                        retryRow = row
                        break
                    }

                    is UploadOutcome.Refused -> {
                        // A refused row does not stop the drain. The loop goes on to the next row
                        // and the failures count is not changed.
                        db.uploads().fail(row.id, result.message)
                        progress.value = progress.value - row.id
                    }
                }
            }

            // This block only runs when the drain ended on a Retry. Its progress entry is cleared
            // so a partial fraction does not stay on display while it waits.
            retryRow?.let { row ->
                progress.value = progress.value - row.id

                // If backoffSec(failures) gave 30, the re-run would come 30 × 1000 = 30000 ms
                // later.
                val delayMs = Rate.backoffSec(failures) * 1000L
                // Cancelling the previous retry means only one delayed re-run is pending at any
                // time.
                retryJob?.cancel()
                retryJob = scope.launch {
                    delay(delayMs)
                    run()
                }
                schedule()
            }
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun send(row: UploadRow): UploadOutcome {
        val file = File(row.path)
        // Retrying cannot restore a missing file, so the row is refused rather than retried.
        if (!file.exists()) {
            // The row cannot be sent without its file.
            return UploadOutcome.Refused("The picture is no longer on this phone.")
        }
        return try {
            val report: (Float) -> Unit = { part -> progress.value = progress.value + (row.id to part) }

            when {
                // The branches are checked in order. A signature row goes to uploadSignature even
                // if replacesId is set.
                row.kind == "signature" -> api.uploadSignature(
                    jobId = row.jobId,
                    id = row.id,
                    signerName = row.signerName.orEmpty(),
                    signerRole = row.signerRole,
                    file = file,
                    onProgress = report,
                )

                row.replacesId != null -> api.uploadPhotoVersion(
                    replacesId = row.replacesId,
                    id = row.id,
                    caption = row.caption,
                    file = file,
                    onProgress = report,
                )

                else -> api.uploadPhoto(
                    jobId = row.jobId,
                    id = row.id,
                    category = row.category.orEmpty(),
                    caption = row.caption,
                    takenAt = row.takenAt,
                    file = file,
                    onProgress = report,
                )
            }
            UploadOutcome.Done
        } catch (e: ApiException) {
            // Only the status is logged, not the message.
            Log.i(TAG, "Upload ${row.id.take(8)} answered ${e.status}")
            UploadOutcome.of(e.status, e.message, e.reason)
        } catch (_: IOException) {
            // Transport errors give Retry, which ends the drain and starts the backoff.
            UploadOutcome.Retry
        }
    }

    private companion object {
        const val TAG = "Uploader"
    }
}
