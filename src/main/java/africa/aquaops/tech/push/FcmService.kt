package africa.aquaops.tech.push

import africa.aquaops.tech.Graph
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM's two callbacks. Messages are ignored while nobody is signed in.
 */
class FcmService : FirebaseMessagingService() {

    /**
     * The token is not passed on; restarting push is what fetches it again.
     */
    override fun onNewToken(token: String) {
        // Restart push so the new token is picked up.
        Graph.startPush()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (Graph.session.value == null) return

        // Show it by hand, so notification and data-only messages are handled alike.
        PushMessages.toItem(
            data = message.data,
            title = message.notification?.title,
            body = message.notification?.body,
            messageId = message.messageId,
        )?.let { Graph.notifications.show(it) }

        // This runs even when no inbox row was built, so data-only messages with no text still
        // cause a sync.
        PushSync.onDataMessage(message.data)
    }
}
