/*
 * Passes the edited name and phone to the repository; errors propagate.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

suspend fun saveProfile(name: String, phone: String) {
    Graph.repo.saveProfile(name, phone)
}
