package africa.aquaops.tech.push

import android.content.Context

/**
 * Used when no push provider is available: it never produces a token.
 */
object NoPush : PushProvider {
    override val name = "none"
    /**
     * onToken is never called, so callers must work without a token.
     */
    override fun start(context: Context, onToken: (String) -> Unit) = Unit
}
