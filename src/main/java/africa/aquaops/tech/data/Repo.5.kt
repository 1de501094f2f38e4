package africa.aquaops.tech.data

import africa.aquaops.tech.ui.Toasts
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

class Repo(private val api: AquaApi, private val secure: SecureStore, private val prefs: AppPrefs) {
    val session = MutableStateFlow<Session?>(null)

    /** Set while this company has suspended this technician. Cleared when access returns. */
    val suspended = MutableStateFlow<String?>(null)

    /** Holds the next sign-in step, such as choosing a company. */
    val pending = MutableStateFlow<Entry?>(null)

    val profile = MutableStateFlow<ProfileView?>(null)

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
    private var membershipCheckedAt: Long = 0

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
        if (current != null && current.isWork) {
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
        val others = companies.filter { it.isWork }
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
        val others = me?.companies.orEmpty().filter { it.isWork && it.id != tenantId }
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

}
