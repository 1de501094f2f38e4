/*
 * Converts a job and its optional site into a flat row for the jobs table, and back again. The
 * row's columns exist for indexed queries and search, while dto reads only the json column, so a
 * round trip never depends on the denormalised fields.
 */
package africa.aquaops.tech.data

import africa.aquaops.tech.domain.JobQuery

/**
 * Pure mapping between [JobDto] and its denormalised [JobRow] index form. The full DTO is serialized
 * back into [JobRow.json] with the shared [appJson] codec so [dto] reconstructs it losslessly.
 */
object JobIndex {

    /**
     * Builds the row with fallbacks. A blank siteName takes the site's name, or "" with no site.
     * The address joins the non-null address and city, so address "12 Main Rd" with a null city
     * gives "12 Main Rd", and a blank result becomes null. A blank updatedAt falls back to
     * scheduledAt, then "". sentBack comes from the caller, not the job.
     */
    fun row(job: JobDto, site: SiteDto?, sentBack: Int = 0): JobRow =
        JobRow(
            id = job.id,
            number = job.number,
            clientId = job.clientId,
            clientName = job.clientName,
            siteId = job.siteId,
            siteName = job.siteName.ifBlank { site?.name ?: "" },
            siteAddress = site?.let { listOfNotNull(it.address, it.city).joinToString(", ").ifBlank { null } },
            lat = site?.latitude,
            lon = site?.longitude,
            assetName = job.assetName,
            serviceType = job.serviceType,
            status = job.status,
            priority = job.priority,
            summary = job.summary,
            scheduledAt = job.scheduledAt,
            assignedTo = job.assignedTo,
            startedAt = job.startedAt,
            completedAt = job.completedAt,
            updatedAt = job.updatedAt.ifBlank { job.scheduledAt ?: "" },
            sentBack = sentBack,
            searchText = JobQuery.searchText(
                job.number, job.clientName, job.siteName, site?.name, site?.address, site?.city,
                job.summary, job.assetName, job.serviceType,
            ),
            json = appJson.encodeToString(JobDto.serializer(), job),
        )

    /**
     * Only json is decoded, so edits made to other columns without re-encoding json are lost here.
     */
    fun dto(row: JobRow): JobDto = appJson.decodeFromString(JobDto.serializer(), row.json)
}
