package africa.aquaops.tech.push

import android.content.Context

/**
 * The seam between this app and whichever push-delivery provider this build
 * carries.
 */
interface PushProvider {
    /**
     * A short tag for the provider, such as "fcm" or "none".
     */
    val name: String

    /**
     * Start whatever this provider needs and, once a token exists, hand it to
     * [onToken]. A provider may never produce a token.
     */
    fun start(context: Context, onToken: (String) -> Unit)
}
