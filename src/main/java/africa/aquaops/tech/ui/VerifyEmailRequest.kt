package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ApiException

// Requests an email verification link. A 409 email_cannot_receive reloads the
// profile and hands over to onMustChange; other failures are shown as a toast.
internal suspend fun verifyEmailRequest(
    onDone: () -> Unit,
    onMustChange: () -> Unit,
    model: AppViewModel,
) {
    try {
        try {
            val r = Graph.api.verifyEmail()
            // Profile status stays unchanged when the reply carries none.
            r.emailStatus?.let { Graph.repo.profile.value = Graph.repo.profile.value?.copy(emailStatus = it) }
            onDone()
        } catch (e: Exception) {
            if (e is ApiException && e.status == 409 && e.reason == "email_cannot_receive") {
                // A failed reload is swallowed so onMustChange still runs.
                runCatching { Graph.repo.loadProfile() }
                onMustChange()
                return@verifyEmailRequest
            }
            Toasts.failure(e, "send the link")
        }
    } finally {
        // Runs on every exit, the early return included, so busy is cleared.
        model.busy.value = false
    }
}
