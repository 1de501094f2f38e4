/*
 * Runs the push path under Robolectric, with FieldApp as the application. The first test builds an
 * FCM message from a data bundle and hands it to FcmService as delivery would. It then finds the
 * posted notification through the shadow NotificationManager and checks that its tap intent opens
 * MainActivity with the job id. The second test signs in, waits until the server lists this
 * phone's token for the account, then signs out and expects that list to be empty.
 */
package africa.aquaops.tech.push

import africa.aquaops.tech.Graph
import africa.aquaops.tech.MainActivity
import africa.aquaops.tech.tracking.Field
import africa.aquaops.tech.tracking.FieldApp
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class FcmServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aPushBecomesANotificationWhoseTapOpensTheJob() = runBlocking {
        val job = Field.jobEnRoute()
        // The payload travels as data keys: a notification id, the event, title and body, and a
        // link whose UUID is the job.
        val message = RemoteMessage(Bundle().apply {
            putString("google.message_id", "m-1")
            putString("notificationId", "n-1")
            putString("event", "job.assigned")
            putString("title", "New job")
            putString("body", "Fix the pump")
            putString("link", "/jobs/$job")
        })

        // As FCM calls it when a message arrives.
        FcmService().onMessageReceived(message)

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == "New job" }
        // savedIntent is the Intent wrapped in the notification's PendingIntent.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(job, tap.getStringExtra(MainActivity.EXTRA_OPEN_JOB))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = FieldApp::class)
class PushTokenTest {
    @Test
    fun signingInRegistersThisPhonesTokenAndSigningOutRemovesIt() = runBlocking {
        Field.signIn()
        // This is polled rather than checked once, as registration may finish after signIn
        // returns. The server must hold exactly this one token.
        Field.waitUntil { Graph.prefs.pushToken != null && FieldApp.server.devices(Field.EMAIL) == listOf(Graph.prefs.pushToken) }

        Graph.repo.signOut()
        // This is checked right after signOut, with no wait.
        assertEquals(emptyList<String>(), FieldApp.server.devices(Field.EMAIL))
    }
}
