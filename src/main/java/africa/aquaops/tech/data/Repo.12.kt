package africa.aquaops.tech.data

class Repo(
    private val db: AppDb,
    private val api: AquaApi,
    private val prefs: AppPrefs,
) {

    /** Pull all pages; advance the cursor only after each page is persisted. */
    private suspend fun pullAll() {
        var cursor = prefs.cursor
        // A stored cursor rejected with validation_failed is cleared once and
        // the pull restarted from scratch; a second rejection is rethrown.
        var retriedBootstrap = false
        while (true) {
            // The device status is sent along only when the server reports an
            // offline contract.
            val offlineContract = api.hasOfflineContract()
            val bootstrap = if (offlineContract) deviceStatus() else null
            val page = try {
                api.pull(cursor, bootstrap?.first, bootstrap?.second)
            } catch (e: ApiException) {
                // A rejection without a cursor is rethrown at once, since clearing it would change
                // nothing and a retry would repeat the same request.
                if (e.code != "validation_failed" || cursor == null || retriedBootstrap) throw e
                retriedBootstrap = true
                cursor = null
                prefs.cursor = null
                continue
            }
            db.records().upsertAll(
                page.sites.map { RecordRow("site", it.id, appJson.encodeToString(SiteDto.serializer(), it)) } +
                    page.clients.map { RecordRow("client", it.id, appJson.encodeToString(ClientDto.serializer(), it)) } +
                    page.readings.map { RecordRow("reading", it.id, appJson.encodeToString(ReadingDto.serializer(), it)) } +
                    page.parts.map { RecordRow("part", it.id, appJson.encodeToString(PartDto.serializer(), it)) },
            )
            storeJobs(page.jobs, page.sites)
            if (page.removedJobIds.isNotEmpty()) db.jobs().delete(page.removedJobIds)
            // The cursor is stored only after the writes above, so a failure mid-page refetches
            // that page and the upserts replay it harmlessly. A page without a cursor keeps the
            // previous one.
            page.cursor?.let {
                prefs.cursor = it
                cursor = it
            }
            if (!page.hasMore) return
        }
    }
}
