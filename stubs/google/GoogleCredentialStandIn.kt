// Stand-in for Google's credential service, the Google Play services sign-in that the phone's
// credential service hands a Google ID-token request to; the host has neither. Credential
// Manager reaches it through the system CredentialManager (Android 14 and up), which this
// Robolectric shadow replaces, named in src/test/resources/robolectric.properties. It answers with
// an ID token for the Google account on this "phone", minted as the stand-in server (stubs/server)
// checks it.
package stubs.google

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.server.StubServer

@Implements(CredentialManager::class, minSdk = 34)
class GoogleCredentialStandIn {
    /** A Google ID-token request gets a token for [account], bound to the request's nonce. */
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions
            .firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { GetGoogleIdOption.createFrom(it.credentialRetrievalData) }
        val email = account
        executor.execute {
            if (option == null || email == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL))
            } else {
                val token = GoogleIdTokenCredential.Builder().setId(email)
                    .setIdToken(StubServer.googleIdToken(email, option.nonce)).build()
                callback.onResult(GetCredentialResponse(Credential(token.type, token.data)))
            }
        }
    }

    companion object {
        /** The Google account signed in on this phone (a seed account); null when there is none. */
        @Volatile @JvmStatic var account: String? = "amaka@clearwater.test"
    }
}
