package africa.aquaops.tech.sync

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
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
class NotificationsWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun onlyWhatArrivedSinceTheLastRunBecomesANotification() = runBlocking {
        Field.signIn()
        // With the app away the live socket is closed, so only the worker brings the inbox in (the
        // socket would post it too, and race the worker).
        Graph.realtime.stop()
        val worker = { TestListenableWorkerBuilder<NotificationsWorker>(app).build() }
        // The first run only marks where the inbox stands.
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        Thread.sleep(5)
        FieldApp.server.notify(Field.EMAIL, "clearwater", "Meter check moved", "Now on Friday morning.")
        assertEquals(ListenableWorker.Result.success(), worker().doWork())

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Meter check moved"), shown.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }
}
