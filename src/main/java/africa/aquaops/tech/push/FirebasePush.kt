package africa.aquaops.tech.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Firebase push wiring. PushFactory loads this class by name and falls back to
 * NoPush when it cannot.
 */
class FirebasePush : PushProvider {
    override val name = "fcm"

    override fun start(context: Context, onToken: (String) -> Unit) {
        // Initialise Firebase if it isn't yet; give up when that is not possible.
        if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) return

        // Only success is listened for, so a failed token fetch never reaches onToken. Blank
        // tokens are dropped.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) onToken(token)
            }
    }
}
