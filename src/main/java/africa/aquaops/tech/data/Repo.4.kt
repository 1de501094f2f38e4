package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import africa.aquaops.tech.sync.SyncScheduler
import africa.aquaops.tech.tracking.TrackingUploader
import africa.aquaops.tech.ui.Toasts
import android.app.Application
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class Repo(
    private val app: Application,
    private val db: AppDb,
    private val api: AquaApi,
    private val secure: SecureStore,
    private val prefs: AppPrefs,
    private val uploader: TrackingUploader,
    private val scope: CoroutineScope,
) {

    private val session = MutableStateFlow<Session?>(null)
    private val suspended = MutableStateFlow<String?>(null)
    private val pending = MutableStateFlow<Entry?>(null)

    /** The signed-in user's profile, as last loaded or saved. */
    val profile = MutableStateFlow<ProfileView?>(null)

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
}
