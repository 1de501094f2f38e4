package africa.aquaops.tech

import africa.aquaops.tech.data.NotificationsRepo
import africa.aquaops.tech.sync.SyncScheduler

import android.app.Application

/** Application entry point: initialises [Graph] and the background wiring. */
open class AquaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Graph.init runs first because every later call here reads from Graph.
        Graph.init(this)
        // Put the notification channels in place before any notification can arrive.
        NotificationsRepo.ensureChannels(this)
        // Re-trigger syncing when connectivity comes back.
        SyncScheduler.watchNetwork(this)
        Graph.device.register()
        Graph.device.refresh()
        Graph.device.appOpened()
        // Everything below needs a signed-in session; without one, only the device calls above
        // run.
        if (Graph.session.value != null) {
            SyncScheduler.schedulePeriodic(this)
            SyncScheduler.scheduleTripGuard(this)
            SyncScheduler.scheduleNotifications(this)
            Graph.startPush()
            Graph.device.checkLastRun()
            // Cold start with a session: restore tracking and drain queued uploads.
            Graph.tracking.reconcile()
            Graph.uploader.kick()
        }
    }
}
