/*
 * Calls Graph.api.changeEmail and then onDone. On failure, an error that EmailNotice maps to a
 * field message goes to onFieldError, and any other error shows a toast. busy is cleared in every
 * case.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ApiException
import africa.aquaops.tech.domain.EmailNotice

class ChangeEmailRunner(
    private val newEmail: String,
    private val password: String,
    private val onDone: () -> Unit,
    private val onFieldError: (String) -> Unit,
    private val viewModel: AppViewModel,
) {
    suspend fun run() {
        try {
            Graph.api.changeEmail(newEmail, password)
            onDone()
        } catch (e: Exception) {
            // A null here means the error has no field message, so it falls through to the toast.
            val field = (e as? ApiException)?.let { EmailNotice.fieldMessage(it.status, it.reason, it.details) }
            if (field != null) onFieldError(field) else Toasts.failure(e, "change your email")
        } finally {
            viewModel.busy.value = false
        }
    }
}
