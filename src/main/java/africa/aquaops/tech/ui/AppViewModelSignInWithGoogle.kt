/*
 * Runs Google sign-in and reflects each outcome in the view model's login state. A cancelled
 * request quietly resets it, and a failed one resets it and shows an error toast. A token is
 * exchanged with the repo, and a two-factor challenge from that exchange is kept in LoginUi.
 * Thrown errors also reset it and raise a toast.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ApiException
import africa.aquaops.tech.data.Repo

import android.content.Context
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.runSignInWithGoogle(context: Context, clientId: String) {
    try {
        when (val r = GoogleSignIn.request(context, clientId)) {
            is GoogleResult.Cancelled -> login.value = LoginUi()           // user bailed — quiet
            is GoogleResult.Failed -> { login.value = LoginUi(); Toasts.error(r.title, r.text) }
            is GoogleResult.Token -> {
                val entry = Graph.repo.signInWithGoogle(r.idToken, r.nonce)
                login.value = if (entry is Repo.Entry.TwoFactor) LoginUi(challenge = entry.challenge) else LoginUi()
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the catch-all below never turns it into a sign-in error
        // toast.
        throw e
    } catch (e: Exception) {
        login.value = LoginUi()
        // 401/403/409 show the server's own message and are not retryable; anything else is mapped the usual way.
        val w = if (e is ApiException && (e.status == 401 || e.status == 403 || e.status == 409)) {
            Words(ToastKind.ERROR, "Could not sign in with Google", e.message ?: "Try again, or use your password.", retryable = false)
        } else {
            ErrorWords.of(e, "sign in with Google")
        }
        // Only retryable errors get a Retry action, so 401, 403 and 409 show no button.
        val retry: (() -> Unit)? = if (w.retryable) { -> signInWithGoogle(context) } else null
        Toasts.show(w.kind, w.title, w.text, if (w.retryable) "Retry" else null, retry)
    }
}
