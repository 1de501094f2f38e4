/*
 * Asks Graph.repo to check access. Any Throwable is shown as a failure toast instead of being
 * rethrown.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

class CheckAccessRunner {
    suspend fun run() {
        try {
            Graph.repo.checkAccess()
        } catch (e: Throwable) {
            Toasts.failure(e, "check your access")
        }
    }
}
