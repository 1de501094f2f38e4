package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.Mutations
import java.util.UUID

/** Record a **reading** on the job: a `reading` row in the local store plus
 *  a queued `reading.record` mutation. Jobs without an asset are skipped. */
suspend fun JobWork.recordReading(job: JobDto, parameter: String, value: Double, param: QualityParam?) {
    // Without an asset nothing is stored or queued.
    val assetId = job.assetId ?: return
    val id = UUID.randomUUID().toString()
    val now = Iso.format(System.currentTimeMillis())
    db.records().upsertAll(listOf(RecordRow("reading", id, json.encodeToString(
        ReadingDto.serializer(),
        ReadingDto(id, assetId, job.id, parameter, value, now, param?.label, param?.unit, param?.decimals),
    ))))
    // The same id goes last so the queued mutation matches the local reading row.
    enqueue("reading.record", job.id, Mutations.reading(assetId, job.id, parameter, value, now), id)
}
