package africa.aquaops.tech.data

/**
 * The job (plus its site and client, when they're cached) decoded
 * for display. Null when the job isn't cached. [waitingIds] holds the
 * ids of jobs that are marked as waiting.
 */
fun jobView(row: JobRow?, siteRows: List<RecordRow>, clientRows: List<RecordRow>, waitingIds: List<String>): JobView? {
    if (row == null) return null
    val dto = JobIndex.dto(row)
    // A site id with no matching cached row yields a null site.
    val site = row.siteId?.let { sid ->
        siteRows.find { it.id == sid }?.let { appJson.decodeFromString(SiteDto.serializer(), it.json) }
    }
    val client = row.clientId?.let { cid ->
        clientRows.find { it.id == cid }?.let { appJson.decodeFromString(ClientDto.serializer(), it.json) }
    }
    // sentBack is stored as an integer, and only 1 counts as true.
    return JobView(dto, site, client, row.id in waitingIds, sentBack = row.sentBack == 1)
}
