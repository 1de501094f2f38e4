package africa.aquaops.tech

import africa.aquaops.tech.data.AnnouncementsRepo
import africa.aquaops.tech.data.ApiClient
import africa.aquaops.tech.data.ApiException
import africa.aquaops.tech.data.AppDb
import africa.aquaops.tech.data.AppPrefs
import africa.aquaops.tech.data.AppUpdatesRepo
import africa.aquaops.tech.data.AquaApi
import africa.aquaops.tech.data.ConfigReply
import africa.aquaops.tech.data.JobWork
import africa.aquaops.tech.data.NotificationsRepo
import africa.aquaops.tech.data.RealtimeClient
import africa.aquaops.tech.data.Repo
import africa.aquaops.tech.data.SecureStore
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.data.Uploader
import africa.aquaops.tech.data.appJson
import africa.aquaops.tech.domain.CheckFix
import africa.aquaops.tech.domain.LiveMessage
import africa.aquaops.tech.domain.RealtimePlan
import africa.aquaops.tech.domain.Refetch
import africa.aquaops.tech.push.PushFactory
import africa.aquaops.tech.push.PushProvider
import africa.aquaops.tech.sync.SyncScheduler
import africa.aquaops.tech.tracking.ArrivalCheck
import africa.aquaops.tech.tracking.DeviceMonitor
import africa.aquaops.tech.tracking.TrackingController
import africa.aquaops.tech.tracking.TrackingStatus
import africa.aquaops.tech.tracking.TrackingUploader

import android.app.Application
import android.util.Log

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Process-wide dependency wiring, built lazily from [init]. Everything that needs the database,
 * the HTTP client or the repository reaches it through here.
 */
object Graph {
    lateinit var app: Application
        private set

    /** Replaces the default ApiClient when installed before the client is first used. */
    private var clientOverride: ApiClient? = null
    /**
     * Takes effect only if called before client is first read, because the lazy block reads the
     * override once.
     */
    fun installTestApiClient(c: ApiClient) { clientOverride = c }

    /**
     * SupervisorJob keeps one failing child coroutine, such as a sync or refresh, from cancelling
     * the other jobs in this scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val db: AppDb by lazy { AppDb.open(app) }
    val secure: SecureStore by lazy { SecureStore(app) }
    val prefs: AppPrefs by lazy { AppPrefs(app) }

    /** The signed-in user, or null. */
    val session = MutableStateFlow<Session?>(null)

    /** "light" | "dark" | "system". */
    val themeMode = MutableStateFlow("system")

    /** Latest config reply; null until loaded. */
    val config = MutableStateFlow<ConfigReply?>(null)

    /** Non-null while the account is suspended. */
    val suspendedMessage = MutableStateFlow<String?>(null)

    // -- tracking --------------------------------------------------------------------------------

    /** Live tracking state. */
    val trackingStatus = MutableStateFlow(TrackingStatus())

    /** The most recent recorded fix. */
    val lastFix = MutableStateFlow<CheckFix?>(null)

    /** App-wide connectivity, and since when it has been offline. */
    val online = MutableStateFlow(true)
    val offlineSince = MutableStateFlow<Long?>(null)

    // -- network ---------------------------------------------------------------------------------

    /** The API server's address, for the HTTP and the live client; set it before [init] to use another server. */
    var apiUrl = "https://api.dev.fieldservice.example"

    val client: ApiClient by lazy {
        // The override is checked once, on first access; later installs are ignored.
        clientOverride ?: ApiClient(
            baseUrl = apiUrl,
            tokens = secure,
            onSignedOut = { repo.wipeLocal() },
            onBlock = { e -> updates.onApiBlock(e) },
            gate = { m, p -> updates.gateFor(m, p) },
        )
    }
    val api: AquaApi by lazy { AquaApi(client) }

    val updates: AppUpdatesRepo by lazy {
        AppUpdatesRepo(api, prefs, scope, onRecovered = { scope.launch { repo.sync() } })
    }

    val announcements: AnnouncementsRepo by lazy {
        AnnouncementsRepo(api, prefs, scope, signedIn = { session.value != null })
    }

    // -- tracking --------------------------------------------------------------------------------

    val arrival: ArrivalCheck by lazy { ArrivalCheck(app, db, api) }
    val tracking: TrackingController by lazy {
        TrackingController(app, db, prefs, scope, session, config)
    }

    val device: DeviceMonitor by lazy {
        // Regaining connectivity kicks the tracking uploader.
        DeviceMonitor(app, db, prefs, session, tracking, scope, kickUploads = { uploader.kick() })
    }

    val uploads: Uploader by lazy {
        Uploader(
            db, api, scope,
            onUploaded = { id ->
                work.loadDetail(id)
                repo.sync()
            },
            schedule = { SyncScheduler.scheduleUploads(app) },
        )
    }
    val work: JobWork by lazy {
        // uploads is passed as a provider because it refers back to work in onUploaded;
        // resolving it lazily avoids building each inside the other's initializer.
        JobWork(app, db, api, scope, uploads = { uploads }, syncSoon = {
            scope.launch { repo.sync() }
        })
    }

    // -- push + in-app ---------------------------------------------------------------------------

    val notifications: NotificationsRepo by lazy {
        NotificationsRepo(app, api, prefs, scope)
    }

    val push: PushProvider by lazy { PushFactory.create() }

    /** The job a notification asked to open, or null. */
    val openJobId = MutableStateFlow<String?>(null)

    val openRequest = MutableStateFlow<OpenRequest?>(null)

    // -- live ------------------------------------------------------------------------------------

    val realtime: RealtimeClient by lazy {
        RealtimeClient(
            baseUrl = apiUrl,
            tokens = secure,
            scope = scope,
            onMessage = { handleLive(it) },
            onReconnected = {
                repo.sync()
                openJobId.value?.let { work.loadDetail(it) }
                notifications.refresh()
            },
            onReady = { reply ->
                if (reply.resync) {
                    // A reauthorization resyncs only when the server asks for it.
                    repo.sync()
                    openJobId.value?.let { work.loadDetail(it) }
                }
            },
            refreshSession = {
                try { api.me(); true }
                catch (e: ApiException) { !e.unauthorized }
                catch (e: IOException) { delay(3000); true }
            },
            onEnded = { repo.wipeLocal() },
        )
    }

    /** Coalesces bursts of delta refetches into a single delayed sync. */
    private var deltaJob: Job? = null

    internal suspend fun handleLive(m: LiveMessage) {
        when (m) {
            is LiveMessage.Change -> {
                Log.i("Live", "change ${m.topic}/${m.action} parts=${m.parts} seq=${m.seq}")
                // With no session the user id is null.
                val mine = RealtimePlan.plan(m, me = session.value?.user?.id)
                for (action in RealtimePlan.merge(mine)) {
                    when (action) {
                        is Refetch.Job -> work.loadDetail(action.id)
                        is Refetch.Forget -> db.jobs().delete(listOf(action.id))
                        // A failed config refresh is swallowed so the remaining actions in this
                        // loop still run; the duty policy is fetched again after it.
                        Refetch.Config -> { runCatching { repo.refreshConfig() }; tracking.refreshPolicyLater() }
                        Refetch.Delta -> {
                            // Each Delta restarts an 800 ms timer, so a burst of deltas within 800
                            // ms of each other ends in one sync after the last.
                            deltaJob?.cancel()
                            deltaJob = scope.launch { delay(800); repo.sync() }
                        }
                        Refetch.Announcements -> announcements.refresh()
                    }
                }
            }
            is LiveMessage.Notify -> {
                Log.i("Live", "notification ${m.item.event} silent=${m.silent}")
                notifications.onLive(m.item, m.silent, m.unread)
            }
            is LiveMessage.Unread -> notifications.onUnread(m.count)
            // Ready frames are handled by onReady; ignored frames need nothing.
            else -> Unit
        }
    }

    /** Fetches the push token, stores it and registers it with the server. */
    fun startPush() {
        // The token is saved even when signed out; it is only registered while a session exists.
        push.start(app) { token ->
            prefs.pushToken = token
            // Register only with a live session.
            if (session.value != null)
                // A failed registration is ignored; the stored token is kept.
                scope.launch { runCatching { api.registerDevice(token) } }
        }
    }

    val uploader: TrackingUploader by lazy {
        TrackingUploader(db, api, prefs, tracking, session, scope)
    }

    val repo: Repo by lazy {
        Repo(app, db, api, secure, prefs, session, config, suspendedMessage, tracking, uploader, scope)
    }

    fun init(application: Application) {
        // Must be set before any lazy property below is touched, since they read app; the prefs
        // read on the next line already depends on it.
        app = application
        themeMode.value = prefs.themeMode

        // Restore the session synchronously; it only counts when tokens are stored too.
        val restored = secure.session()
        // A stored session without stored tokens is dropped, so the app starts signed out.
        session.value = restored?.takeIf { secure.tokens() != null }

        // Decode the cached config, if any.
        config.value = prefs.configJson?.let {
            // An unreadable cached config becomes null instead of failing startup.
            runCatching { appJson.decodeFromString(ConfigReply.serializer(), it) }.getOrNull()
        }

        // Boot the update gate from cached state.
        updates.start()

        // Restore announcements from their cache.
        announcements.restore()
        // Refresh announcements on sign-in, clear them on sign-out.
        scope.launch {
            // StateFlow collection delivers the current value first, so a restored session
            // triggers an immediate refresh.
            session.collect { s -> if (s != null) announcements.refresh() else announcements.clear() }
        }
        // Re-check every five minutes while signed in.
        scope.launch { while (true) { delay(5 * 60_000L); if (session.value != null) announcements.refresh() } }
    }
}
