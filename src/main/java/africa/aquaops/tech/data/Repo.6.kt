package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import africa.aquaops.tech.sync.SyncScheduler
import africa.aquaops.tech.tracking.TrackingController

import android.app.Application

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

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
    private val scope: CoroutineScope,
    private val lastSyncAt: MutableStateFlow<Long?>,
    val notices: Flow<List<NoticeRow>>,
    val outbox: Flow<List<OutboxRow>>,
) {
    private val pending = MutableStateFlow<Entry?>(null)

    private val profile = MutableStateFlow<ProfileView?>(null)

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

}
