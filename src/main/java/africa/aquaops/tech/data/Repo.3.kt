package africa.aquaops.tech.data

import africa.aquaops.tech.domain.CompanyChoice
import africa.aquaops.tech.domain.CompanyDecision
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow

class Repo(
    private val db: AppDb,
    private val api: AquaApi,
    private val secure: SecureStore,
    /** The sign-in step still open, or null once entered. */
    val pending: MutableStateFlow<Entry?>,
) {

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

}
