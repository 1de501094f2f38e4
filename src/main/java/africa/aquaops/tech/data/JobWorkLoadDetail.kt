package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.builtins.ListSerializer

/**
 * Pulls the full record behind one job into the cache: the job itself plus timeline,
 * files, visits summary (tolerated), signatures (tolerated) and the job's parts (tolerated).
 * Job records cache under the job id, parts under their own id.
 */
internal suspend fun JobWork.fetchDetail(jobId: String) = coroutineScope {
    // All five fetches start at once; if jobFull or timeline throws, coroutineScope cancels the
    // others and nothing is written.
    val full = async { api.jobFull(jobId) }
    val tline = async { api.timeline(jobId) }
    val files = async { loadFiles(jobId) }
    val sigs = async { runCatching { api.signatures(jobId) }.getOrNull() }
    val visits = async { runCatching { api.visits(jobId) }.getOrNull() }

    val fullDto = full.await()
    val detail = mutableListOf(
        RecordRow("detail", jobId, json.encodeToString(JobFull.serializer(), fullDto)),
        RecordRow("timeline", jobId, json.encodeToString(ListSerializer(TimelineEntry.serializer()), tline.await())),
    )
    // A null result omits that row rather than failing the whole load.
    files.await()?.let { detail.add(RecordRow("files", jobId, json.encodeToString(ListSerializer(FileDto.serializer()), it))) }
    visits.await()?.let { detail.add(RecordRow("visits", jobId, json.encodeToString(VisitsDto.serializer(), it))) }
    sigs.await()?.let { detail.add(RecordRow("signatures", jobId, json.encodeToString(ListSerializer(SignatureView.serializer()), it))) }
    // One write, made only after every fetch has settled, so detail and timeline are stored
    // together.
    db.records().upsertAll(detail)

    // Hand the fresh detail to the repository.
    Graph.repo.applyJobFull(fullDto)

    // Parts for this job; a failed fetch is tolerated and skips the parts cache.
    runCatching { api.parts(jobId) }.getOrNull()?.let { p ->
        db.records().upsertAll(p.map {
            // Keyed by part id, not jobId.
            RecordRow("part", it.id, json.encodeToString(PartDto.serializer(), it))
        })
    }
}
