package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.data.JobView
import africa.aquaops.tech.data.MovePosition
import africa.aquaops.tech.data.Repo
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.TenantInfo
import africa.aquaops.tech.data.appJson
import africa.aquaops.tech.domain.DayBounds
import africa.aquaops.tech.domain.JobFilter
import africa.aquaops.tech.domain.Move
import africa.aquaops.tech.domain.Stage
import africa.aquaops.tech.domain.Tab
import africa.aquaops.tech.domain.Tile
import africa.aquaops.tech.tracking.ArrivalFound
import africa.aquaops.tech.tracking.Phase

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn

import java.io.File

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * FlowPreview covers debounce and ExperimentalCoroutinesApi covers transformLatest, both used below.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class AppViewModel : ViewModel() {

    // ── Shared app state from the graph ─────────────────────────────────────────
    val session = Graph.session
    val config = Graph.config
    val suspended = Graph.suspendedMessage
    val syncState = Graph.repo.syncState
    val lastSyncAt = Graph.repo.lastSyncAt
    val lastSyncError = Graph.repo.lastSyncError
    val live = Graph.realtime.state
    val unread = Graph.notifications.unread

    /**
     * Eagerly starts collecting at construction, so the value is current before any screen
     * subscribes; 0 until the first count arrives.
     */
    val pending = Graph.repo.pendingCount.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    // Jobs that still have entries in the outbox.
    val waitingJobIds = Graph.db.outbox().observeJobIds().map { it.toSet() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val notices = Graph.repo.notices.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Uploads still queued and stored positions not yet sent. */
    val queued = Graph.uploader.queued.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val positionsWaiting = Graph.db.points().observeCount().stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // ── Filters: one JobFilter drives tabs, search and tiles ────────────────────
    // The last filter is restored from prefs.
    val filter = MutableStateFlow(restoreFilter())
    /**
     * Seeded from the restored filter so the search field opens showing the saved text rather than
     * blank.
     */
    val searchInput = MutableStateFlow(filter.value.search)
    /**
     * Seeds the tick with the current time so day bounds exist before the first minute passes.
     */
    private val dayTick = MutableStateFlow(System.currentTimeMillis())

    init {
        // Tick every minute so the day boundaries follow the clock.
        viewModelScope.launch { while (true) { delay(60_000); dayTick.value = System.currentTimeMillis() } }
        // Debounced search text feeds the filter.
        viewModelScope.launch {
            // Waits for 250 ms without typing, so "pump" typed quickly yields one filter change,
            // not four.
            searchInput.debounce(250).distinctUntilChanged().collect { s ->
                filter.value = filter.value.copy(search = s)
            }
        }
        // Every filter change is saved to prefs.
        viewModelScope.launch {
            // StateFlow emits its current value first, so the restored filter, or the default
            // after a failed restore, is written back at startup.
            filter.collect { Graph.prefs.filterJson = appJson.encodeToString(JobFilter.serializer(), it) }
        }
    }

    private fun restoreFilter(): JobFilter =
        Graph.prefs.filterJson?.let {
            // Unreadable or outdated JSON falls back to a default JobFilter instead of failing
            // startup.
            runCatching { appJson.decodeFromString(JobFilter.serializer(), it) }.getOrNull()
        } ?: JobFilter()

    fun selectTab(t: Tab) {
        // The tab is kept as the enum name string, matching the literal "ACTIVE" used in tapTile.
        filter.value = filter.value.copy(tab = t.name)
    }

    fun setFilter(f: JobFilter) {
        filter.value = f
        // Keeps the text field in step with the new filter; otherwise it would show the old text
        // and the next keystroke would bring it back.
        searchInput.value = f.search
    }

    fun resetFilters() {
        filter.value = filter.value.reset()
    }

    /** Overdue toggles the overdue-only filter; a stage tile toggles its stage on the matching tab. */
    fun tapTile(tile: Tile) {
        // Reads the filter once so each branch builds from the same snapshot.
        val f = filter.value
        filter.value = if (tile.overdue) {
            // A second tap on the overdue tile only clears the flag and keeps the other choices.
            if (f.overdueOnly) f.copy(overdueOnly = false)
            else f.reset().copy(tab = "ACTIVE", overdueOnly = true)
        } else if (f.stage == tile.stage?.name && !f.overdueOnly) {
            // Tapping the stage already shown, with overdue off, clears back to the reset filter.
            // A tile with no stage matches a filter with no stage.
            f.reset()
        } else {
            // DONE opens Completed, REVIEW opens Approval, every other stage opens All.
            val tab = if (tile.stage == Stage.DONE) Tab.COMPLETED
            else if (tile.stage == Stage.REVIEW) Tab.APPROVAL
            else Tab.ALL
            f.reset().copy(tab = tab.name, stage = tile.stage?.name)
        }
    }

    /** Assigned-day boundaries, recomputed when the config changes or the minute ticks. */
    private val dayBounds: Flow<DayBounds> = combine(config, dayTick) { cfg, tick -> DayBoundsRunner().run(cfg, tick) }
        .distinctUntilChanged()

    /** Paged job list for the current filter; empty until there is a session and a config. */
    val list: Flow<PagingData<ListRow>> = combine(
        filter, config, session, dayBounds,
    ) { f, cfg, sess, bounds ->
        Quad(f, cfg, sess, bounds)
    }
        // Coalesces bursts of changes into one rebuild.
        .debounce(80)
        .transformLatest { emitJobPages(it) }
        .cachedIn(viewModelScope)

    // ── Hero/KPI ────────────────────────────────────────────────────────────────
    val upNext: StateFlow<List<JobRow>> = combine(config, session, dayBounds) { cfg, sess, bounds ->
        Triple(cfg, sess, bounds)
    }
        .transformLatest { emitActiveJobs(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Stage tiles for the current session and day. */
    val tiles: StateFlow<List<Tile>> = combine(config, session, dayBounds) { cfg, sess, bounds ->
        Triple(cfg, sess, bounds)
    }
        .transformLatest { emitTiles(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Total live jobs; 0 while signed out. */
    val totalJobs: StateFlow<Int> = session.transformLatest { emitTotalJobs(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    fun jobView(id: String): Flow<JobView?> = Graph.repo.jobView(id)

    // ── Tracking bar / sheet state ──────────────────────────────────────────────
    val sharing: StateFlow<SharingUi> = combine(
        Graph.tracking.activeJobs, config, session, Graph.trackingStatus,
        Graph.uploader.lastSentAt,
    ) { active, cfg, sess, st, last -> sharingInputs(active, cfg, sess, st, last) }
        .transformLatest { emitSharing(it) }
        .combine(queued) { ui, q -> ui.copy(queued = q) }
        .combine(Graph.uploader.retrying) { ui, r -> ui.copy(retrying = r) }
        .stateIn(viewModelScope, SharingStarted.Eagerly,
            SharingUi(emptyList(), emptyList(), Phase.OFF, null, 0, null, false))

    // ── Sign-in ─────────────────────────────────────────────────────────────────
    val login = MutableStateFlow(LoginUi())
    val message = MutableStateFlow<String?>(null)

    // Sign-in step still pending in the repo (e.g. a second factor).
    val entry = Graph.repo.pending

    /**
     * Fire and forget; progress and errors surface through syncState and lastSyncError.
     */
    fun refresh() {
        viewModelScope.launch { Graph.repo.sync() }
    }

    fun onResume() {
        // Skipped while signed out.
        if (session.value != null) {
            viewModelScope.launch { syncAndLoadProfile() }
        }
    }

    fun signIn(email: String, password: String) {
        // Ignores repeat taps while a sign-in is running. Setting busy also clears any earlier
        // challenge or error.
        if (login.value.busy) return
        login.value = LoginUi(busy = true)
        viewModelScope.launch {
            try {
                val r = Graph.repo.signIn(email, password)
                // A TwoFactor result keeps its challenge for submitCode; any other result returns
                // to the idle form.
                login.value = if (r is Repo.Entry.TwoFactor) LoginUi(challenge = r.challenge) else LoginUi()
            } catch (e: Exception) {
                login.value = LoginUi()
                val w = ErrorWords.signIn(e)
                // Retry calls signIn again with the same credentials, so the busy guard applies to
                // it.
                val retry: (() -> Unit)? = if (w.retryable) ({ signIn(email, password) }) else null
                Toasts.show(w.kind, w.title, w.text, if (w.retryable) "Retry" else null, retry)
            }
        }
    }

    /** Google sign-in client id, loaded by [loadProviders]. */
    val googleClientId = MutableStateFlow<String?>(null)

    fun loadProviders() {
        viewModelScope.launch {
            googleClientId.value = Graph.repo.googleClientId()
        }
    }

    fun signInWithGoogle(context: Context) {
        // Does nothing until loadProviders has supplied a client id.
        val clientId = googleClientId.value ?: return
        if (login.value.busy) return
        login.value = LoginUi(busy = true)
        viewModelScope.launch { runSignInWithGoogle(context, clientId) }
    }

    fun submitCode(code: String) {
        // Without a pending challenge there is nothing to verify.
        val challenge = login.value.challenge ?: return
        // copy keeps the challenge while the code is being checked.
        login.value = login.value.copy(busy = true, error = null)
        viewModelScope.launch { submitCodeAction(this@AppViewModel, challenge, code) }
    }

    fun cancelCode() { login.value = LoginUi() }

    /** Forgot password: the success line does not say whether the email has an account. */
    val forgot = MutableStateFlow<String?>(null)
    val forgotBusy = MutableStateFlow(false)
    fun forgotPassword(email: String) {
        if (forgotBusy.value) return
        forgotBusy.value = true
        viewModelScope.launch { forgotPasswordJob(email) }
    }

    val busy = MutableStateFlow(false)

    /** Runs one account action at a time; `onDone` runs after the work succeeds. */
    private fun act(onDone: () -> Unit = {}, work: suspend () -> Unit) {
        // busy is shared by act, verifyEmail and changeEmail, so only one account action runs at a
        // time.
        if (busy.value) return
        busy.value = true
        viewModelScope.launch {
            try {
                work()
                // onDone is inside the try, so an exception it throws is shown like a failed
                // action.
                onDone()
            } catch (e: Exception) {
                // Retryable errors get a Retry action that runs the same work again.
                val w = ErrorWords.of(e)
                Toasts.show(w.kind, w.title, w.text,
                    if (w.retryable) "Retry" else null) {
                    // busy has been cleared in finally by the time Retry is tapped. A retry is
                    // ignored if another action is running by then.
                    if (w.retryable) act(onDone, work)
                }
            }
            finally { busy.value = false }
        }
    }

    fun chooseCompany(c: TenantInfo, onDone: () -> Unit = {}) = act(onDone) {
        Graph.repo.chooseCompany(c)
    }
    val profile = Graph.repo.profile
    fun saveProfile(name: String, phone: String, onDone: () -> Unit) = act(onDone) {
        Graph.repo.saveProfile(name, phone)
    }
    fun saveAvatar(file: File, mime: String, onDone: () -> Unit = {}) = act(onDone) {
        Graph.repo.saveAvatar(file, mime)
    }
    fun changePassword(current: String, new: String, onDone: () -> Unit) = act(onDone) {
        ChangePasswordRunner(current, new).run()
    }
    fun leaveCompany(password: String, onDone: () -> Unit) = act(onDone) {
        Graph.repo.leaveCompany(password)
    }
    fun deleteAccount(password: String, code: String, onDone: () -> Unit) = act(onDone) {
        Graph.repo.deleteAccount(password, code)
    }
    fun sendDeleteCode(onDone: () -> Unit) = act(onDone) { sendDeleteCode() }

    /** Email verification: continues with `onDone`, or `onMustChange` when a password change is owed. */
    fun verifyEmail(onDone: () -> Unit, onMustChange: () -> Unit) {
        if (busy.value) return
        busy.value = true
        viewModelScope.launch { verifyEmailRequest(onDone, onMustChange, this@AppViewModel) }
    }

    /** Change the account email. Field errors go to `onFieldError`; success closes the form and
     *  shows a toast. */
    fun changeEmail(newEmail: String, password: String, onDone: () -> Unit, onFieldError: (String) -> Unit) {
        if (busy.value) return
        busy.value = true
        viewModelScope.launch {
            ChangeEmailRunner(newEmail, password, {
                // The form closes before the toast so the toast is not hidden behind it.
                onDone()
                Toasts.show(ToastKind.INFO, "Verify your new address",
                    "We sent a verification link to $newEmail. Open it to confirm the change — sign "
                        + "in with your new email next time.", null, null)
            }, onFieldError, this@AppViewModel).run()
        }
    }
    /**
     * Failures are dropped; the profile flow keeps its last value.
     */
    fun loadProfile() { viewModelScope.launch { runCatching { Graph.repo.loadProfile() } } }

    fun checkAccess() { viewModelScope.launch { CheckAccessRunner().run() } }

    fun signOut() { viewModelScope.launch { runSignOut() } }

    // ── Field actions ───────────────────────────────────────────────────────────

    suspend fun checkArrival(job: JobDto, cfg: TenantConfig): ArrivalFound = Graph.arrival.check(job, cfg)

    /** Hands a move on the job to the repo; `onDone` runs once the repo call has ended, failed or not. */
    fun perform(
        job: JobDto, move: Move, reasonKey: String?, note: String?, scheduledAt: String?,
        onDone: () -> Unit = {}, returnAt: String? = null, position: MovePosition? = null,
    ) {
        viewModelScope.launch { performMove(job, move, reasonKey, note, scheduledAt, returnAt, position, onDone) }
    }

    // ── Notices ─────────────────────────────────────────────────────────────────
    fun dismissNotice(id: Long) { viewModelScope.launch { Graph.repo.dismissNotice(id) } }

    /**
     * A four-value tuple for combine, since Kotlin only provides Pair and Triple.
     */
    internal data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
}
