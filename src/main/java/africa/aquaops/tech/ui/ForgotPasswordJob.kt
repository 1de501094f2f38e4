package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

/** Ask the server to email a reset link for the given address. */
internal suspend fun AppViewModel.forgotPasswordJob(email: String) {
    try {
        Graph.api.forgotPassword(email)
        // Set after any successful call; the wording does not say whether the address has an
        // account.
        forgot.value = "If that email has an account, we sent a link to reset the password."
    } catch (e: Exception) { Toasts.failure(e, "send the link") { forgotPassword(email) } }
    finally { forgotBusy.value = false }
}
