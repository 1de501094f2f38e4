/*
 * Asks Graph.api to change the password. Failures are not caught here and reach the caller.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

class ChangePasswordRunner(
    private val current: String,
    private val newPassword: String,
) {
    suspend fun run() {
        Graph.api.changePassword(current, newPassword)
    }
}
