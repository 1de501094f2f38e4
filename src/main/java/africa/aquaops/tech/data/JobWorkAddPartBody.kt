/*
 * Records a part used on a job by storing a PartDto row under a new random id and then queuing a
 * "job.part" mutation with the same id.
 */
package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Iso
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun JobWork.addPartBody(
    jobId: String, item: ItemDto?, description: String?, unit: String, unitLabel: String, quantityMilli: Int,
    locationId: String?, locationName: String?, note: String?,
) {
    val id = UUID.randomUUID().toString()
    val now = Iso.format(System.currentTimeMillis())
    val part = PartDto(
        id = id, jobId = jobId, itemId = item?.id, itemCode = item?.code,
        description = item?.name ?: description ?: "", unit = unit, unitLabel = unitLabel,
        quantityMilli = quantityMilli, locationId = locationId, locationName = locationName, note = note, usedAt = now,
    )
    db.records().upsertAll(listOf(RecordRow("part", id, json.encodeToString(PartDto.serializer(), part))))
    // Catalogue items are sent by id; free-text parts carry their own description and unit.
    val mutation = buildJsonObject {
        put("action", "record"); put("id", id); put("jobId", jobId)
        // When an item is given, only its id is sent. Otherwise the description and unit are sent
        // in its place.
        if (item != null) put("itemId", item.id) else { put("description", description ?: ""); put("unit", unit) }
        put("quantityMilli", quantityMilli)
        // locationId is sent only with a catalogue item, though the local row keeps it either way.
        if (locationId != null && item != null) put("locationId", locationId)
        // Blank notes are left out, and others are sent trimmed.
        if (!note.isNullOrBlank()) put("note", note.trim())
    }
    enqueue("job.part", jobId, mutation)
}
