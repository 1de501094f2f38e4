/*
 * Delegates sign-out to the shared repo, suspending until it returns.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph

internal suspend fun runSignOut() = Graph.repo.signOut()
