package africa.aquaops.tech.ui

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException

/**
 * Plain Google Sign-In via Credential Manager. The nonce is generated locally and
 * returned together with the id_token it was requested for.
 */
object GoogleSignIn {

    /**
     * Get a fresh Google credential and return its id_token plus the nonce it is bound to.
     *
     * Two attempts: first only accounts already used on this phone, then a chooser
     * across every Google account on the phone. Both attempts use the same nonce.
     */
    suspend fun request(context: Context, serverClientId: String): GoogleResult {
        // One nonce serves both passes, so the nonce returned always matches whichever id_token
        // comes back.
        val nonce = GoogleSignInRules.newNonce()
        val manager = CredentialManager.create(context)
        var lastFailureType = "other"

        // First pass offers only accounts already used here. Only NoCredentialException moves on
        // to the wider chooser; any other failure stops the loop.
        for (onlyAuthorized in listOf(true, false)) {
            // Auto-select is off, so the user always confirms an account.
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(serverClientId)
                .setFilterByAuthorizedAccounts(onlyAuthorized)
                .setNonce(nonce)
                .setAutoSelectEnabled(false)
                .build()
            try {
                val response = manager.getCredential(
                    context,
                    GetCredentialRequest.Builder().addCredentialOption(option).build(),
                )
                val credential = response.credential
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    return GoogleResult.Token(
                        GoogleIdTokenCredential.createFrom(credential.data).idToken,
                        nonce,
                    )
                }
                // A credential of any other type is a generic failure, with no second pass.
                return GoogleSignInRules.failure("other")
            } catch (_: GetCredentialCancellationException) {
                // Cancelling ends the flow; the wider chooser is not offered.
                return GoogleResult.Cancelled
            } catch (e: NoCredentialException) {
                lastFailureType = "no_account" // widen to every account, then report
                continue
            } catch (e: GetCredentialException) {
                val t = e.type
                // Error types naming INTERRUPTED or UNKNOWN are reported as Google being
                // unreachable.
                lastFailureType = if ("INTERRUPTED" in t || "UNKNOWN" in t) {
                    "unavailable"
                } else {
                    "other"
                }
                break
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastFailureType = "other"
                break
            }
        }

        // Reached after a break, or when neither pass found an account.
        return GoogleSignInRules.failure(lastFailureType)
    }
}
