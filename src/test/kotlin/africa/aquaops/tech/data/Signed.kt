package africa.aquaops.tech.data

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.Field
import kotlinx.coroutines.runBlocking

/** The seed's technician, who works for two companies. */
internal const val EMAIL = "amaka@clearwater.test"
internal const val PASSWORD = "Field-pass-1"

/** Signed out, with empty tables and no sync pass still running (Graph outlives each test). */
internal fun signedOut() = runBlocking {
    Graph.repo.wipeLocal()
    // Waits for a pass still holding the sync lock; with no session it does nothing.
    Graph.repo.sync()
    Graph.repo.wipeLocal()
}

/** Signs the technician in to Clearwater as the sign-in screen does, picking the company when asked. */
internal suspend fun signedIn() = Field.signIn(EMAIL, PASSWORD)
