/*
 * Checks that running TripGuardWorker once returns success and asks the system to start
 * TrackingService. The setup is a technician signed in with a job en route and fine location
 * granted. Services started during that setup are drained first, so the start read at the end can
 * only come from the worker.
 */
package africa.aquaops.tech.sync

import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import africa.aquaops.tech.tracking.TrackingService
import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class TripGuardWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theGuardBringsTheRecorderBackForAJobOnTheWay() = runBlocking {
        Field.jobEnRoute()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Empties Robolectric's queue of started services. The loop body does nothing, because
        // each call to nextStartedService takes one entry off the queue.
        while (shadowOf(app).nextStartedService != null) Unit

        val result = TestListenableWorkerBuilder<TripGuardWorker>(app).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }
}
