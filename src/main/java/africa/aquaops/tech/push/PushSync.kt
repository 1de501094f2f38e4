package africa.aquaops.tech.push

import africa.aquaops.tech.Graph
import africa.aquaops.tech.sync.SyncScheduler

/**
 * Turns a push into an immediate sync.
 */
object PushSync {

    fun onDataMessage(data: Map<String, String>) {
        // Checked again here, so a sync never starts while nobody is signed in.
        if (Graph.session.value == null) return
        // Any message triggers a full flush; its contents are not inspected.
        SyncScheduler.flushEverything(Graph.app)
    }
}
