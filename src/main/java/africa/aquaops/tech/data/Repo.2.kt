package africa.aquaops.tech.data

class Repo(
    private val db: AppDb,
) {

        /**
         * Persist jobs and their sites. Every site in [sites] also re-indexes the jobs already stored
         * against it through JobIndex, keeping each job's stored sent-back flag. A [sites] row with no
         * [jobs] re-indexes only the jobs already stored for that site.
         */
        suspend fun storeJobs(jobs: List<JobDto>, sites: List<SiteDto>) {
            if (jobs.isEmpty() && sites.isEmpty()) return
            val knownSites = sites.associateBy { it.id }.toMutableMap()
            jobs.mapNotNull { it.siteId }.distinct().forEach { siteId ->
                if (siteId !in knownSites) {
                    // A job whose site is neither passed in nor stored gets indexed with no site.
                    db.records().get("site", siteId)
                        ?.let { knownSites[siteId] = appJson.decodeFromString(SiteDto.serializer(), it.json) }
                }
            }
            // Carry the stored sent-back flag across the write so a re-pull of a job doesn't wipe it.
            val carried = db.jobs().sentBackOf(jobs.map { it.id }).associate { it.id to it.sentBack }
            db.jobs().upsertAll(
                jobs.map { job ->
                    JobIndex.row(job, job.siteId?.let(knownSites::get), carried[job.id] ?: 0)
                },
            )

            val incoming = jobs.mapTo(HashSet()) { it.id }
            for (site in sites) {
                // Incoming jobs were already indexed against this site above, so only the older
                // stored ones are rewritten.
                val existing = db.jobs().ofSite(site.id).filter { it.id !in incoming }
                if (existing.isEmpty()) continue
                db.jobs().upsertAll(existing.map { row ->
                    JobIndex.row(JobIndex.dto(row), site, row.sentBack)
                })
            }
        }
        /** Fold a detail fetch in: the full record needs persisting too, not just its status. */
        suspend fun applyJobFull(full: JobFull) {
            storeJobs(listOf(full.job), emptyList())
            // This must run after storeJobs, which writes back the previously stored flag; setting
            // it first would be overwritten by that carry.
            db.jobs().setSentBack(full.job.id, if (full.approval.status == "sent_back") 1 else 0)
        }
        suspend fun applySite(site: SiteDto) {
            var incoming = site
            val old = db.records().get("site", site.id)?.let { appJson.decodeFromString(SiteDto.serializer(), it.json) }
            // A stored site is kept; only its location fields are taken from the incoming one.
            old?.copy(
                latitude = site.latitude,
                longitude = site.longitude,
                locationNote = site.locationNote ?: old.locationNote,
            )?.let { incoming = it }
            db.records().upsertAll(
                listOf(RecordRow("site", incoming.id, appJson.encodeToString(SiteDto.serializer(), incoming))),
            )
            // The site is an input to the job projection's join: re-derive its jobs rather than letting
            // the next pull of each one do it.
            storeJobs(emptyList(), listOf(incoming))
        }
    }
