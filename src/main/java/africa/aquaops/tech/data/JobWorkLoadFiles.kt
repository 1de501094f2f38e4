package africa.aquaops.tech.data

/** The job's files from the server, or null when the request fails. */
internal suspend fun JobWork.loadFiles(jobId: String): List<FileDto>? =
    runCatching { api.files(jobId) }.getOrNull()
