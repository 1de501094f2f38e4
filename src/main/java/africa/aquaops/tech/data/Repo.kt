package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.CompanyChoice
import africa.aquaops.tech.domain.CompanyDecision
import africa.aquaops.tech.domain.Conflicts
import africa.aquaops.tech.domain.DayText
import africa.aquaops.tech.domain.Hold
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.Move
import africa.aquaops.tech.domain.MoveKind
import africa.aquaops.tech.domain.MoveMode
import africa.aquaops.tech.domain.Queue
import africa.aquaops.tech.domain.SyncReport
import africa.aquaops.tech.sync.SyncScheduler
import africa.aquaops.tech.tracking.TrackingController
import africa.aquaops.tech.tracking.TrackingUploader
import africa.aquaops.tech.ui.ToastKind
import africa.aquaops.tech.ui.Toasts
import android.app.Application
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Repo(
    private val app: Application,
    private val db: AppDb,
    private val api: AquaApi,
    private val secure: SecureStore,
    private val prefs: AppPrefs,
    private val session: MutableStateFlow<Session?>,
    private val config: MutableStateFlow<ConfigReply?>,
    private val suspended: MutableStateFlow<String?>,
    private val tracking: TrackingController,
    private val uploader: TrackingUploader,
    private val scope: CoroutineScope,
) {
    private var membershipCheckedAt = 0L

    // ── Sync engine ────────────────────────────────────────────────────────────

    private val syncMutex = Mutex()
    private val touchedJobs: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    val syncState = MutableStateFlow(SyncState.IDLE)
    /**
     * A stored value of zero or less means no sync has happened yet, shown as null.
     */
    val lastSyncAt = MutableStateFlow(prefs.lastSyncAt.takeIf { it > 0 })
    /** Message of the last failed sync, or null. */
    val lastSyncError = MutableStateFlow<String?>(null)
    val pendingCount: Flow<Int> = db.outbox().observePendingCount()
    val pendingIds: Flow<Set<String>> = db.outbox().observeIds().map { it.toSet() }
    val notices: Flow<List<NoticeRow>> = db.notices().observe()
    val outbox: Flow<List<OutboxRow>> = db.outbox().observeAll()
    val refusedCount: Flow<Int> = db.outbox().observeRefusedCount()

    // ── One-time back-fill ─────────────────────────────────────────────────────

    init {
        // Back-fill failures are dropped so they never reach the scope or stop construction.
        scope.launch { runCatching { backfill() } }
    }

    val pending = MutableStateFlow<Entry?>(null)
    val profile = MutableStateFlow<ProfileView?>(null)

    /** Local-only checklist keys. */
    private val LOCAL_KEYS = listOf("finish", "fromStatus", "baseChecklistAt", "returnAt")

    suspend fun syncReport(): SyncReport = SyncReport(
        queueLength = db.outbox().count() + db.uploads().queued(),
        oldestPendingAgeSec = Queue.oldestAgeSec(listOfNotNull(db.outbox().oldestPending()), System.currentTimeMillis()),
        offlineSinceMs = Graph.offlineSince.value,
    )

    fun jobView(id: String): Flow<JobView?> = combine(
        db.jobs().observeOne(id),
        db.records().observe("site"),
        db.records().observe("client"),
        db.outbox().observeJobIds(),
    ) { job, sites, clients, pendingJobIds -> jobView(job, sites, clients, pendingJobIds) }

    // ── Conflict behaviours ────────────────────────────────────────────────────

    suspend fun retryRefused(id: String) {
        val row = db.outbox().get(id) ?: return
        // Only refused rows are re-queued; a pending or missing row is left as is, so a retry
        // never duplicates work already queued.
        if (row.state != "rejected") return

        // A new row with a fresh idempotency key. The old one is done with.
        db.outbox().deleteOne(id)
        val fresh = row.copy(
            seq = 0, id = UUID.randomUUID().toString(),
            createdAt = Iso.format(System.currentTimeMillis()), attempts = 0, state = "pending",
            reasonCode = null, message = null, canRetry = 0,
        )
        db.outbox().insert(fresh)
        // Starts sync now so the re-queued row goes out without waiting for the next scheduled
        // run.
        SyncScheduler.kick(app)
        scope.launch { retryRefusedSync() }
    }

    suspend fun dismissRefused(id: String) {
        db.outbox().deleteOne(id)
    }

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

    /** Moves jobs kept as generic records into the jobs table when that table is still empty. */
    private suspend fun backfill() {
        if (db.jobs().count() > 0) return
        val old = db.records().all("job")
        if (old.isEmpty()) return
        storeJobs(old.mapNotNull { runCatching { appJson.decodeFromString(JobDto.serializer(), it.json) }.getOrNull() }, emptyList())
        // Deleting only after storing keeps the records if storing throws.
        db.records().delete("job", old.map { it.id })
    }

    suspend fun signIn(email: String, password: String): Entry {
        val first = api.login(email, password, "")
        if (first.twoFactorRequired) {
            return Entry.TwoFactor(first.challengeToken.orEmpty())
        }
        return afterLogin(first)
    }

    suspend fun signInWithGoogle(credential: String, nonce: String): Entry {
        val first = api.googleLogin(credential, nonce)
        if (first.twoFactorRequired) {
            return Entry.TwoFactor(first.challengeToken.orEmpty())
        }
        return afterLogin(first)
    }

    /**
     * The id the server tells us to hand the picker.
     */
    suspend fun googleClientId(): String? = runCatching {
        val google = api.providers().google
        if (google.enabled) google.clientId else null
    }.getOrNull()

    suspend fun signInWithCode(challengeToken: String, code: String): Entry =
        afterLogin(api.verifyTwoFactor(challengeToken, code))

    private suspend fun afterLogin(r: LoginResult): Entry {
        val user = r.user ?: throw IOException("sign-in reply had no person")
        // With no company list, the single tenant, if any, is the only candidate.
        val decision = CompanyChoice.decide(r.companies.ifEmpty { listOfNotNull(r.tenant) })
        val a = r.accessToken
        val rt = r.refreshToken
        // Tokens are stored before the company decision, so they are kept even when the user is
        // not entered, but only when both are present.
        if (a != null && rt != null) secure.save(Tokens(a, rt))

        val outcome: Entry = when (decision) {
            is CompanyDecision.NotTechnician -> Entry.NotTechnician(user)
            is CompanyDecision.Enter -> { enter(r, decision.company); Entry.Entered }
            is CompanyDecision.Choose -> Entry.Choose(r, decision.companies)
        }
        // Only a finished entry clears the open step; a two-company choice or a non-technician
        // result stays pending.
        pending.value = if (outcome is Entry.Entered) null else outcome
        return outcome
    }

    private suspend fun enter(r: LoginResult, company: TenantInfo) {
        // No switch call when the chosen company is already the login's tenant.
        if (r.tenant?.id == company.id) {
            finishSignIn(r); return
        }
        val switched = api.switchCompany(company.id)
        // The switch reply may leave out the user or companies, so the login reply's values fill
        // them.
        finishSignIn(
            switched.copy(
                user = switched.user ?: r.user,
                companies = switched.companies.ifEmpty { r.companies },
            ),
        )
    }

    // ── First sign-in and company switching ─────────────────────────────

    suspend fun chooseCompany(company: TenantInfo) {
        val waiting = pending.value
        // A sign-in waiting on a company pick is completed with the stored login; otherwise this
        // is a switch between companies.
        if (waiting is Repo.Entry.Choose) {
            enter(waiting.login, company)
            pending.value = null
        } else {
            switchTo(company)
        }
    }

    /**
     * Move to another one of the user's companies. While saves or tracking
     * points are still waiting to be sent, this fails with [WaitingChanges]
     * and swaps nothing.
     */
    suspend fun switchTo(company: TenantInfo) {
        // Picking the current company does nothing and makes no network call.
        if (company.id == session.value?.tenant?.id) return
        // Switching companies wipes local data, so unsent outbox rows or queued tracking points
        // would be lost; both queues must be empty first.
        if (db.outbox().count() > 0) throw WaitingChanges()
        if (uploader.queued.first() > 0) throw WaitingChanges()

        val result = api.switchCompany(company.id)
        // Keep the known company list when the reply names none.
        val companies = result.companies.ifEmpty { session.value?.companies.orEmpty() }
        finishSignIn(result.copy(companies = companies))
    }

    private suspend fun finishSignIn(result: LoginResult) {
        // All four parts are checked before anything is wiped or stored, so an incomplete reply
        // leaves the current session untouched.
        val user = result.user ?: throw IOException("sign-in reply had no person")
        val tenant = result.tenant ?: throw IOException("sign-in reply had no company")
        val access = result.accessToken ?: throw IOException("sign-in reply had no token")
        val refresh = result.refreshToken ?: throw IOException("sign-in reply had no token")

        // Clear local data when the account or company changes, or when no
        // session was held before.
        val before = session.value
        if (before != null && (before.user.id != user.id || before.tenant.id != tenant.id)) {
            wipeLocal()
        } else if (before == null) {
            wipeLocal()
        }

        // Tokens are stored before the session is published.
        secure.save(Tokens(access, refresh))
        val newSession = Session(
            user = user,
            tenant = tenant,
            mustChangePassword = result.mustChangePassword,
            companies = result.companies.ifEmpty { listOf(tenant) },
        )
        secure.saveSession(newSession)
        session.value = newSession
        prefs.lastCompany = tenant.slug
        suspended.value = if (tenant.status == "suspended")
            "Your access to ${tenant.name} is suspended. Contact an owner or administrator."
        else null

        SyncScheduler.schedulePeriodic(app)
        SyncScheduler.scheduleTripGuard(app)
        SyncScheduler.scheduleNotifications(app)
        Graph.realtime.acquire("screen")
        Graph.startPush()
        // These run on the scope, so sign-in returns without waiting; profile load failures are
        // ignored.
        scope.launch { uploader.flush() }
        scope.launch { runCatching { loadProfile() } }
        scope.launch { sync() }
    }

    // ── Profile ─────────────────────────────────────────────────────────

    suspend fun loadProfile(): ProfileView {
        val view = api.profile()
        profile.value = view
        return view
    }

    /**
     * Save the name and phone. When the server cannot be reached, the change
     * is kept on this phone to be sent later and the shown profile is updated
     * to match.
     */
    suspend fun saveProfile(name: String, phone: String): ProfileView {
        return try {
            val saved = api.updateProfile(name, phone)
            profile.value = saved
            updateName(saved.fullName)
            // Clears any earlier offline edit so a later sync does not resend old values.
            prefs.pendingProfileName = null
            prefs.pendingProfilePhone = null
            saved
        } catch (e: IOException) {
            prefs.pendingProfileName = name
            prefs.pendingProfilePhone = phone
            prefs.waiting = true
            updateName(name)
            SyncScheduler.kick(app)
            Toasts.info("Saved on this phone", "It will be sent when you are back online.")
            // The offline change stays queued even when no profile was loaded and the error is
            // rethrown.
            val current = profile.value ?: throw e
            current.copy(fullName = name, phone = phone).also { profile.value = it }
        }
    }

    private suspend fun flushProfile() {
        val name = prefs.pendingProfileName ?: return
        val phone = prefs.pendingProfilePhone.orEmpty()
        try {
            val v = api.updateProfile(name, phone)
            profile.value = v
            updateName(v.fullName)
            prefs.pendingProfileName = null
            prefs.pendingProfilePhone = null
        } catch (e: ApiException) {
            // The pending values are cleared even when the save fails, so a failed profile save is
            // reported once and never retried on a later flush.
            prefs.pendingProfileName = null
            prefs.pendingProfilePhone = null
            Toasts.failure(e, "save your profile")
        }
    }

    suspend fun saveAvatar(file: File, mime: String): ProfileView {
        val v = api.uploadAvatar(file, mime)
        profile.value = v
        return v
    }

    private fun updateName(name: String) {
        val s = session.value ?: return
        // A blank or unchanged name causes no write.
        if (name.isBlank() || name == s.user.fullName) return
        val next = s.copy(user = s.user.copy(fullName = name))
        secure.saveSession(next)
        session.value = next
    }

    /**
     * Re-checks membership in the current company so suspension and removal take effect.
     * Unless forced, it runs at most once a minute. A read failure throws to the caller.
     */
    suspend fun refreshMembership(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - membershipCheckedAt < 60_000) return
        // The time is recorded before the read, so a failed read still holds off unforced checks
        // for a minute. For example, a check at 0 ms skips unforced calls until 60,000 ms.
        membershipCheckedAt = now
        val me = api.me()
        // The session is read after the network call, so a sign-out during the call leaves nothing
        // to update.
        val s = session.value ?: return
        val companies = me.companies
        val current = companies.find { it.id == s.tenant.id }
        if (current != null && current.isWork()) {
            // Still a member. Keep the list current, and persist only real changes.
            if (companies != s.companies || current.role != s.tenant.role || current.status != s.tenant.status) {
                val next = s.copy(tenant = current, companies = companies)
                secure.saveSession(next)
                session.value = next
                suspended.value = if (current.status == "suspended")
                    "Your access to ${current.name} is suspended. Contact an owner or administrator."
                else null
            }
            return
        }
        // Not a member of the company currently held. Resolve the new state before dropping
        // the old one.
        val others = companies.filter { it.isWork() }
        val user = me.user ?: s.user
        val reached = when {
            // A single remaining company is switched to automatically.
            others.size == 1 -> runCatching { api.switchCompany(others.single().id) }.getOrNull()
            else -> null
        }
        if (reached != null) {
            // If the switch response has no company list, the list from the membership read is
            // kept.
            finishSignIn(reached.copy(companies = reached.companies.ifEmpty { companies }))
            return
        }
        // The old company is dropped only after the automatic switch fails, so a successful switch
        // replaces the session without a wipe.
        dropCompany()
        pending.value = if (others.isEmpty()) {
            Entry.NotTechnician(user)
        } else {
            Entry.Choose(
                LoginResult(user = user, companies = companies),
                others,
            )
        }
    }

    private fun dropCompany() {
        // The tokens are read before wipeLocal and saved again afterwards, so the user stays
        // signed in while the company is dropped.
        val keep = secure.tokens()
        wipeLocal()
        if (keep != null) secure.save(keep)
    }

    /**
     * Leaves the current company, confirmed with the user's password.
     */
    suspend fun leaveCompany(password: String) {
        val tenantId = session.value?.tenant?.id ?: return
        val r = api.leaveCompany(tenantId, password)
        if (r.signedOut) {
            signOut()
            return
        }
        // If this read fails, the user is signed out rather than left without a company.
        val me = runCatching { api.me() }.getOrNull()
        val others = me?.companies.orEmpty().filter { it.isWork() && it.id != tenantId }
        val user = me?.user ?: session.value?.user
        if (me == null || others.isEmpty()) {
            signOut()
            return
        }
        if (others.size != 1) {
            // Send them to the same picker as sign-in instead of guessing which one they meant.
            dropCompany()
            pending.value = Entry.Choose(
                LoginResult(user = user, companies = me.companies),
                others,
            )
            return
        }
        val reached = runCatching { api.switchCompany(others.single().id) }.getOrNull()
        if (reached != null) finishSignIn(reached.copy(companies = reached.companies.ifEmpty { me.companies }))
        else signOut()
    }

    suspend fun deleteAccount(password: String, code: String) {
        // This call is not wrapped in runCatching, so if the server call throws, nothing local is
        // wiped.
        api.deleteAccount(password, code)
        wipeLocal()
        pending.value = null
    }

    suspend fun signOut() {
        tracking.stopAll()
        // Server failures here are swallowed, so sign-out always reaches wipeLocal.
        prefs.pushToken?.let { runCatching { api.unregisterDevice(it) } }
        runCatching { api.logout() }
        wipeLocal()
        pending.value = null
        profile.value = null
    }

    /**
     * Clear everything signed-in, locally. Sign-out and account deletion both end here.
     *
     * It stops tracking and the live connection, resets notifications, empties the secure
     * store and the in-memory state, forgets the person in the preferences, cancels the
     * background sync, and clears the local tables, deleting the files of queued uploads.
     */
    fun wipeLocal() {
        tracking.stopAll()
        Graph.realtime.stop()
        Graph.notifications.reset()
        secure.clear()
        session.value = null
        config.value = null
        suspended.value = null
        profile.value = null
        prefs.forgetPerson()
        lastSyncAt.value = null

        SyncScheduler.cancel(app)
        // Blocks the caller until the tables are cleared, so wipeLocal returns only after the
        // local data is gone.
        runBlocking(Dispatchers.IO) {
            db.records().clear()
            db.jobs().clear()
            db.outbox().clear()
            db.points().clear()
            db.notices().clear()
            db.events().clear()
            // Delete the files first, because once the uploads table is cleared their paths are
            // gone and the files would stay on disk.
            db.uploads().all().forEach { File(it.path).delete() }
            db.uploads().clear()
        }
    }

    /**
     * Pushes local work, then pulls from the server. The Mutex makes a second call
     * wait for the first rather than race it. Returns true when the sync completed,
     * false when it was skipped or failed.
     */
    suspend fun sync(): Boolean = syncMutex.withLock {
        // A skipped sync leaves syncState and the waiting flag untouched.
        if (session.value == null || Graph.online.value.not()) return@withLock false
        syncState.value = SyncState.SYNCING

        try {
            // Each bootstrap read is guarded so a failure never blocks the outbox
            // from draining behind it.
            try { refreshConfig() } catch (e: Throwable) { handleAuthFailure(e) }
            try { refreshMembership() } catch (e: Throwable) { handleAuthFailure(e) }

            // Signed out by the refreshes above: nothing more to do.
            if (session.value == null) return@withLock false
            // A failed profile flush doesn't fail the sync; its pending name keeps the waiting
            // flag set.
            runCatching { flushProfile() }

            pushAll()

            // Pull only when no change is still to be sent, so unpushed work isn't replaced by
            // the server's older rows; refused rows wait for the technician and don't hold it back.
            if (db.outbox().pendingCount() == 0) pullAll()

            // Reload the detail of every job touched since the last sync.
            for (id in touchedJobs.toList()) {
                // The list is a snapshot, so ids touched during this loop wait for the next sync.
                // An id is dropped before its load, even if the load then fails.
                touchedJobs.remove(id)
                runCatching { Graph.work.loadDetail(id) }
            }

            prefs.lastSyncAt = System.currentTimeMillis()
            // Read back from prefs so the flow shows the stored value.
            lastSyncAt.value = prefs.lastSyncAt
            lastSyncError.value = null
            // A sync that ran means connectivity worked, so give the uploads a try too.
            tracking.reconcile()
            uploader.kick()
            true
        } catch (e: Exception) {
            // A failed sync runs the same auth-failure handling as any other path.
            handleAuthFailure(e)
            lastSyncError.value = e.plainWordsOrNull()
            tracking.reconcile()
            false
        } finally {
            // Runs on the early signed-out return too, so the state never sticks at SYNCING.
            syncState.value = SyncState.IDLE
            // Recompute whether anything is still waiting to go out.
            runCatching {
                // Wrapped so a failing count can't throw out of finally and replace the result. A
                // pending profile name counts as waiting work.
                prefs.waiting =
                    db.outbox().count() + db.uploads().queued() > 0 ||
                        prefs.pendingProfileName != null
            }
        }
    }

    private fun Throwable.plainWordsOrNull(): String? =
        // An unauthorized failure gets no words of its own.
        if (this is ApiException && this.unauthorized) null else plainWords()

    /** Read a suspension or a removal off a refused call; a suspension shows the server's message. */
    private fun handleAuthFailure(e: Throwable) {
        if (e is ApiException) {
            if (e.suspended) {
                // A blank server message falls back to the fixed text.
                suspended.value = e.message.ifBlank {
                    "Your access is suspended. Contact an owner or administrator."
                }
            } else if (e.removed) {
                // Removed from the company: empty the local copy.
                wipeLocal()
            }
        }
    }

    // ---- Suspension ---------------------------------------------------------------

    /** Re-check the server for suspension and, if it has cleared, clear [suspended] and sync. */
    suspend fun checkAccess() {
        val me = api.me()
        // If the reply carries no tenant and no company matches the session's, [suspended] is left
        // as it is.
        val tenant = me.tenant ?: me.companies.find { it.id == session.value?.tenant?.id }
        if (tenant != null && tenant.status != "suspended") {
            suspended.value = null
            sync()
        }
    }

    // ---- Config -------------------------------------------------------------------

    /** Refresh configuration, replace the cached JSON via [prefs], and update [config]. */
    suspend fun refreshConfig() {
        // The raw JSON is saved before [config] changes, so a failed save leaves [config]
        // unchanged.
        val (reply, raw) = api.config()
        prefs.configJson = raw
        config.value = reply
    }

    // ---- Sync state ---------------------------------------------------------------

    private suspend fun deviceStatus(): Pair<DeviceDto, DeviceStatusDto> {
        val r = syncReport()
        val refused = db.outbox().refusedCount()
        return DeviceDto(prefs.installId, "android", "0.1.0") to DeviceStatusDto(
            queueLength = r.queueLength,
            oldestPendingAt = db.outbox().oldestPending(),
            // Sent as an ISO timestamp.
            offlineSince = r.offlineSinceMs?.let { Iso.format(it) },
            rejectedUnseen = refused,
        )
    }

    /**
     * Build the mutation for a push body.
     * Without the offline contract it drops the local-only keys and keeps the row's type. With it,
     * it sends a row flagged `finish` as job.finish with only jobId, fromStatus and note, drops
     * `finish` from any other row, and adds the row's needs.
     */
    private suspend fun wire(row: OutboxRow, offlineContract: Boolean): MutationDto {
        // Unlike `replyOf`, a payload that is not a JSON object throws out of here.
        val payload = appJson.decodeFromString(JsonObject.serializer(), row.payload)
        if (!offlineContract) {
            val body = JsonObject(payload.filterKeys { it !in LOCAL_KEYS })
            return MutationDto(row.id, row.type, body, row.createdAt)
        }
        // Only a primitive whose text is "true" counts, so a boolean true or the string "true"
        // finishes the job; a missing, false or non-primitive `finish` does not.
        val finishing = (payload["finish"] as? JsonPrimitive)?.content == "true"
        return if (finishing) {
            MutationDto(
                id = row.id,
                type = "job.finish",
                // The type already says finish.
                payload = JsonObject(payload.filterKeys { it == "jobId" || it == "fromStatus" || it == "note" }),
                createdAt = row.createdAt,
                needs = needsOf(row),
            )
        } else {
            MutationDto(row.id, row.type, JsonObject(payload.filterKeys { it != "finish" }), row.createdAt, needsOf(row))
        }
    }

    /**
     * The uploads a row waits on, without those of its job that have failed.
     * Null when the row names none, its needs do not parse, or nothing is left.
     */
    private suspend fun needsOf(row: OutboxRow): Needs? {
        val raw = row.needs ?: return null
        // Needs that do not parse are dropped, so the row is still sent rather than failing the
        // push.
        val needs = runCatching { appJson.decodeFromString(Needs.serializer(), raw) }.getOrNull() ?: return null
        val job = row.jobId
        // A row with no job skips the lookup and filters nothing. File and signature ids are
        // checked against the same set of failed uploads.
        val failed = job?.let { db.uploads().ofJob(it) }.orEmpty()
            .filter { it.state == "failed" }
            .map { it.id }
            .toSet()

        val files = needs.files.orEmpty()
            .filter { id -> id !in failed }
        val signatures = needs.signatures.orEmpty()
            .filter { id -> id !in failed }

        // Each list goes out as null rather than empty, and a row whose needs all failed is sent
        // with no needs at all.
        if (files.isEmpty() && signatures.isEmpty()) return null
        return Needs(files = files.ifEmpty { null }, signatures = signatures.ifEmpty { null })
    }

    /** The `replyTo` of a job.note row, if it has one. */
    private fun replyOf(row: OutboxRow): String? =
        if (row.type != "job.note") {
            null
        } else {
            // A payload that does not parse yields null instead of throwing.
            runCatching {
                (appJson.decodeFromString(JsonObject.serializer(), row.payload)["replyTo"] as? JsonPrimitive)?.content
            }.getOrNull()
        }

    /** Sends queued comment replies to the office; replies the office
     *  refuses are added to [skip]. */
    private suspend fun pushReplies(skip: MutableSet<String>) {
        // At most 100 queued rows are read before the filter, so a pass may send fewer than 100
        // replies even when more are queued.
        val rows = db.outbox().first(100).filter { replyOf(it) != null }
        for (row in rows) {
            val payload =
                appJson.decodeFromString(JsonObject.serializer(), row.payload)
            // Rows without a job id are neither sent nor bumped; they stay queued as they are.
            val jobId = row.jobId ?: continue
            try {
                val body = (payload["body"] as? JsonPrimitive)?.content ?: ""
                val parent = replyOf(row) ?: ""
                val shared = (payload["clientVisible"] as? JsonPrimitive)?.content == "true"
                // One minute of slack: a row created at 12:00:00 matches notes stamped 11:59:00 or
                // later. An unreadable createdAt gives -60000, so any matching note counts.
                val sinceMs = (Iso.parse(row.createdAt) ?: 0L) - 60_000
                // Has the office stored this note already? Only a row that
                // was attempted before can be in doubt. A note on the
                // timeline with the same parent and body from around that
                // time means the earlier attempt got through.
                var already = false
                if (row.attempts > 0) {
                    val timeline = api.timeline(jobId)
                    already =
                        timeline.any {
                            it.kind == "note" &&
                                it.replyTo == parent &&
                                it.body == body &&
                                (Iso.parse(it.at) ?: 0L) >= sinceMs
                        }
                }
                // Once posted, the queued row and its local timeline copy
                // are cleared.
                if (!already) api.postNote(jobId, body, shared, parent)
                // This also runs when the note was found already, so a retried reply is not posted
                // twice.
                db.outbox().delete(listOf(row.id))
                db.records().delete("timeline", listOf(row.id))
                touchedJobs.add(jobId)
            } catch (e: ApiException) {
                // A 4xx other than 401, 408, 426 and 429 is a refusal;
                // anything else is retried later.
                val fatal =
                    e.status in 400..499 &&
                        e.status != 401 && e.status != 408 &&
                        e.status != 426 && e.status != 429
                if (fatal) {
                    val c =
                        Conflicts.of(
                            "job.note",
                            e.code,
                            e.message,
                            e.reason,
                        )
                    db.outbox().refuse(row.id, c.code, c.message, 0)
                    // Keep this reply out of later passes.
                    skip.add(row.id)
                    Toasts.show(ToastKind.WARNING, "Comment not sent", c.message)
                } else {
                    db.outbox().bump(listOf(row.id))
                    // Stops the pass; the remaining replies stay queued.
                    throw IOException("The office could not take the comment yet")
                }
            } catch (e: IOException) {
                db.outbox().bump(listOf(row.id))
                throw e
            }
        }
    }

    private suspend fun pushAll() {
        // The office's journey roles, once config has landed. They drive
        // the push hold below.
        val roles = config.value?.config?.jobs?.statusRoles
        // The office's offline contract decides the wire shape, whether the
        // device status rides along and whether the hold applies. Read it
        // once per pass.
        val offlineContract = api.hasOfflineContract()
        // Ids kept out of the batches below: pushReplies fills it, and
        // changes the office left waiting join it.
        val skip = mutableSetOf<String>()
        pushReplies(skip)
        var refusedAny = false
        while (true) {
            val batch = db.outbox().first(100)
                .filterNot { it.id in skip || replyOf(it) != null }
            if (batch.isEmpty()) break
            // Proof hold, in FIFO order, only without the offline contract:
            // the first journey transition that Hold says must wait stops
            // the batch — it and everything after it stay where they are.
            val held = if (offlineContract) -1 else batch.indexOfFirst { row ->
                row.type == "job.transition" && row.jobId != null && roles != null &&
                    runCatching {
                        // A payload that fails to parse counts as not waiting, and a missing "to"
                        // becomes an empty string.
                        val to = (appJson.decodeFromString(JsonObject.serializer(), row.payload)["to"] as? JsonPrimitive)
                            ?.content.orEmpty()
                        Hold.transitionWaits(to, roles.completed, roles.review, db.uploads().queuedFor(row.jobId) > 0)
                    }.getOrDefault(false)
            }
            val sendable = if (held >= 0) batch.take(held) else batch
            // A hold on the very first row leaves nothing to send, so the pass ends here.
            if (sendable.isEmpty()) break
            // With the offline contract, the device status rides along with the push.
            val status = if (offlineContract) deviceStatus() else null
            val results = api.push(sendable.map { wire(it, offlineContract) }, status?.first, status?.second)
            val kinds = sendable.associate { it.id to it.type }
            val settled = Queue.settle(
                kinds,
                results.results.map { Queue.Answer(it.id, it.status, it.error?.code, it.error?.message, it.error?.reason) },
            )
            for (id in settled.applied) sendable.firstOrNull { it.id == id }?.let { afterApplied(it) }
            // Refusals are the server's judgement: record them with their
            // code and tell the user.
            for ((id, outcome) in settled.refused) {
                refusedAny = true
                sendable.firstOrNull { it.id == id }?.let { afterRejected(it) }
                // The retry flag is stored as 1 or 0.
                db.outbox().refuse(id, outcome.code, outcome.message, if (outcome.canRetry) 1 else 0)
                Toasts.show(ToastKind.WARNING, "Change not applied", outcome.message)
            }
            if (settled.applied.isNotEmpty()) db.outbox().delete(settled.applied)
            if (settled.failed.isNotEmpty()) db.outbox().bump(settled.failed)
            // Waiting ids are left out of every later batch in this pass, so the loop cannot fetch
            // them again.
            skip += settled.waiting
            // Without progress the same rows would be fetched again forever, so the pass aborts
            // with an IOException instead.
            if (!settled.progressed) throw IOException("The office could not take every change yet")
            // Once the hold cut this batch short, the rest waits for a later
            // pass; otherwise keep draining.
            if (held >= 0 && sendable.size == held) break
        }
        // A failed merge is swallowed, so it never fails the push.
        if (refusedAny && offlineContract) runCatching { mergeRejections() }
    }

    /** Pulls the server's rejections and adds each one the local outbox does not
     *  hold yet as a `rejected` row. Rows are keyed by the outbox id, so repeating
     *  the merge never duplicates them. */
    private suspend fun mergeRejections() {
        val resp = api.rejections()
        for (r in resp) {
            // A row already in the outbox keeps its local status, so a later server rejection
            // never overwrites an applied or pending row.
            if (db.outbox().get(r.id) != null) continue
            db.outbox().insert(
                OutboxRow(
                    id = r.id,
                    type = r.type,
                    jobId = r.jobId,
                    payload = r.payload.toString(),
                    createdAt = r.deviceCreatedAt ?: Iso.format(System.currentTimeMillis()),
                    state = "rejected",
                    reasonCode = r.reason,
                    message = r.message,
                )
            )
        }
    }

    private suspend fun afterApplied(row: OutboxRow) {
        // Rows without a job id return here, so their note or reading rows stay and no job is
        // touched.
        val jobId = row.jobId ?: return
        touchedJobs.add(jobId)
        when (row.type) {
            "job.note" -> {
                // The local record shares the outbox row's id, so it is deleted by that id.
                db.records().delete("timeline", listOf(row.id))
            }
            "reading.record" -> {
                db.records().delete("reading", listOf(row.id))
            }
            "job.checklist" -> {
                // The draft goes only once no other checklist row for the job is pending.
                val pendingForJob = db.outbox().countFor(jobId, "job.checklist")
                // A count of one still clears the draft, so a single remaining checklist row for
                // the job does not keep it.
                if (pendingForJob <= 1) db.records().delete("draft", listOf(jobId))
            }
        }
    }

    /** Clears the local rows a rejected outbox row left behind: the part named in
     *  its payload, the reading, or the job's checklist draft. */
    private suspend fun afterRejected(row: OutboxRow) {
        val jobId = row.jobId
        // For job.part, a payload without a primitive "id" deletes nothing, and malformed JSON
        // throws out of this call.
        when (row.type) {
            "job.part" -> {
                (appJson.decodeFromString<JsonObject>(row.payload)["id"] as? JsonPrimitive)
                    ?.content?.let { id ->
                        db.records().delete("part", listOf(id))
                    }
            }
            "reading.record" -> {
                db.records().delete("reading", listOf(row.id))
            }
            "job.checklist" -> {
                jobId?.let { jid ->
                    db.records().delete("draft", listOf(jid))
                }
            }
        }
        // Touch the job even when no local record was cleared.
        jobId?.let { touchedJobs.add(it) }
    }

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
            val status = if (offlineContract) deviceStatus() else null
            val page = try {
                api.pull(cursor, status?.first, status?.second)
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

    /**
     * What the login step leads to: the app is entered, two-factor must be
     * finished first, a company must be chosen, or the user is not a
     * technician.
     */
    sealed interface Entry {
        data object Entered : Entry
        data class TwoFactor(val challenge: String) : Entry
        data class Choose(val login: LoginResult, val companies: List<TenantInfo>) : Entry
        data class NotTechnician(val user: UserInfo) : Entry
    }

    suspend fun perform(
        job: JobDto,
        move: Move,
        reasonKey: String?,
        note: String?,
        scheduledAt: String?,
        returnAt: String?,
        position: MovePosition?,
    ) {
        // A direct finish lists the photos and signature still waiting to be
        // uploaded for the job, so the queued op carries what it needs.
        val finishing = move.mode == MoveMode.DIRECT &&
            (move.kind == MoveKind.COMPLETE || move.kind == MoveKind.SUBMIT)
        val pending = if (finishing) {
            // Failed uploads are left out, so the queued op does not wait on uploads that will not
            // arrive.
            db.uploads().ofJob(job.id).filter { it.state != "failed" }
        } else {
            emptyList()
        }
        val needs = if (pending.isEmpty()) {
            null
        } else {
            appJson.encodeToString(Needs.serializer(), Needs(
                pending.filter { it.kind == "photo" && it.replacesId == null }
                    .map { it.id }.ifEmpty { null },
                pending.filter { it.kind == "signature" }
                    .map { it.id }.ifEmpty { null },
            ))
        }
        val params = buildJsonObject {
            put("jobId", job.id)
            put("to", move.to)
            put("fromStatus", job.status)
            if (finishing) put("finish", true)
            if (reasonKey != null) put("reasonKey", reasonKey)
            // A blank note is left out; any other note is sent trimmed.
            if (!note.isNullOrBlank()) put("note", note.trim())
            if (scheduledAt != null) put("scheduledAt", scheduledAt)
            // A return time is sent only with a pause and dropped for every other move.
            if (returnAt != null && move.kind == MoveKind.PAUSE) put("returnAt", returnAt)
            if (position != null) put("position", buildJsonObject {
                put("latitude", position.latitude)
                put("longitude", position.longitude)
                position.accuracyM?.let { put("accuracyM", it) }
            })
        }
        // Each call queues a new op with its own random opId, so calling twice queues two
        // transitions.
        db.outbox().insert(
            OutboxRow(
                id = UUID.randomUUID().toString(),
                type = "job.transition",
                jobId = job.id,
                payload = params.toString(),
                createdAt = Iso.format(System.currentTimeMillis()),
                needs = needs,
            ),
        )
        if (move.mode == MoveMode.DIRECT) {
            // A direct move is stored locally at once; the op confirms it.
            // A pause keeps its reason, note and return time; other moves
            // clear them.
            val leaving = move.kind == MoveKind.PAUSE
            storeJobs(listOf(job.copy(
                status = move.to,
                scheduledAt = scheduledAt ?: job.scheduledAt,
                awayReasonKey = if (leaving) reasonKey else null,
                awayNote = if (leaving) note?.trim()?.ifEmpty { null } else null,
                returnAt = if (leaving) returnAt else null,
            )), emptyList())
            // A trip move resumes location tracking for the job.
            if (move.kind == MoveKind.TRIP) tracking.resume(job.id)
        } else {
            // Other moves wait for a manager's decision.
            db.notices().insert(NoticeRow(
                text = "Your request was saved. A manager will decide it.",
                createdAt = Iso.format(System.currentTimeMillis()),
            ))
        }
        // These steps run for both direct moves and requests, after the op is queued.
        tracking.reconcile()
        prefs.waiting = true
        SyncScheduler.kick(app)
        // The sync runs on the scope without blocking perform, and runCatching keeps its failure from
        // reaching the scope.
        scope.launch { runCatching { performSync() } }
    }

    suspend fun dismissNotice(id: Long) {
        db.notices().delete(id)
    }

    /** Booked-day text for a job time, or null while no config is loaded. */
    fun bookedText(iso: String?): String? {
        // Without a loaded config there is no time zone or date format to use.
        val locale = config.value?.config?.locale ?: return null
        return DayText.booked(
            iso,
            System.currentTimeMillis(),
            locale.timezone,
            locale.dateFormat,
        )
    }
}
