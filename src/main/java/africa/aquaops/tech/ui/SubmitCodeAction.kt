/*
 * Signs in with a challenge and code, resets the login form on success, and reports failures
 * through form state and a toast.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ApiException
import java.util.concurrent.CancellationException

internal suspend fun submitCodeAction(
    model: AppViewModel,
    challenge: String,
    code: String,
) {
    try {
        Graph.repo.signInWithCode(challenge, code)
        model.login.value = LoginUi()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An unauthorized reply resets the form for a fresh sign-in; other failures keep entered
        // values and clear only busy.
        if (e is ApiException && e.unauthorized) {
            model.login.value = LoginUi()
            Toasts.error("Code expired", "That took too long. Sign in again.")
        } else {
            model.login.value = model.login.value.copy(busy = false)
            val w = ErrorWords.of(e, "check the code")
            // A 400 status swaps in a wrong-code title and text but keeps ErrorWords' kind.
            Toasts.show(
                w.kind,
                if (e is ApiException && e.status == 400) "Wrong code" else w.title,
                if (e is ApiException && e.status == 400) "Check the code and try again." else w.text,
            )
        }
    }
}
