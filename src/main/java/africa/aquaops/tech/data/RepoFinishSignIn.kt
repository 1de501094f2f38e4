package africa.aquaops.tech.data

import africa.aquaops.tech.Graph

// Refreshes the notifications once sign-in is done; a failure here is ignored.
suspend fun finishSignIn() {
    // Catching Throwable means no failure from refresh ever escapes sign-in.
    try { Graph.notifications.refresh() } catch (_: Throwable) { }
}
