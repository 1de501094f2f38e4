// Stand-in for Google's credential service (the Google Play services sign-in that Credential Manager
// hands a Google ID-token request to), which the host can't have. Credential Manager finds it
// through the provider meta-data in the app's manifest, as it finds the real one. It answers with
// an ID token for the Google account on this "phone", minted as the stand-in server
// (stubs/server) checks it.
package stubs.google

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import stubs.server.StubServer

class GoogleCredentialStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    /** A Google ID-token request gets a token for [account], bound to the request's nonce. */
    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val email = account
        executor.execute {
            if (option == null || email == null) callback.onError(NoCredentialException())
            else callback.onResult(GetCredentialResponse(
                GoogleIdTokenCredential.Builder().setId(email).setIdToken(StubServer.googleIdToken(email, option.nonce)).build(),
            ))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = throw UnsupportedOperationException()

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = throw UnsupportedOperationException()

    companion object {
        /** The Google account signed in on this phone (a seed account); null when there is none. */
        @Volatile var account: String? = "amaka@clearwater.test"
    }
}
