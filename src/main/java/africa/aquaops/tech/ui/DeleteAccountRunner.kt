/*
 * Deletes the account through Graph.repo using the password and code. Errors reach the caller.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

class DeleteAccountRunner(
    private val password: String,
    private val code: String,
) {
    suspend fun run() {
        Graph.repo.deleteAccount(password, code)
    }
}
