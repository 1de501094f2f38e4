package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Backoff
import africa.aquaops.tech.domain.LiveMessage
import africa.aquaops.tech.domain.LiveMessages
import africa.aquaops.tech.domain.LiveStatus
import africa.aquaops.tech.domain.SocketUrl
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Owns the realtime WebSocket. Every parsed message that isn't ignored goes
 * to [onMessage]. A signal carrying a seq advances [lastSeq]. Every dial after
 * the first live one passes it, so the server can replay what was missed.
 *
 * Reference-counted: one connect loop runs while any reason is held. It
 * reconnects with [Backoff] after each failure. It ends when [release] drops
 * the last reason, when [stop] is called, or when no session is stored. A
 * 4401 close triggers [refreshSession]. If that refresh fails, the loop ends
 * and [onEnded] is called.
 */
class RealtimeClient(
    private val baseUrl: String,
    private val tokens: TokenStore,
    private val scope: CoroutineScope,
    private val onMessage: suspend (LiveMessage) -> Unit,
    private val onReconnected: suspend () -> Unit,
    private val onReady: suspend (LiveMessage.Ready) -> Unit = {},
    private val refreshSession: suspend () -> Boolean,
    private val onEnded: () -> Unit,
) {
    // A read timeout of 0 disables it, so a quiet socket is not dropped; the 25 s ping keeps it
    // alive instead. Dialing still gives up after 15 s.
    private val http = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    val state = MutableStateFlow(LiveStatus.OFF)

    private var loop: Job? = null
    @Volatile private var socket: WebSocket? = null

    /** Highest server seq applied this session; reconnects resume from it. */
    @Volatile var lastSeq: Long? = null
        private set

    /** Held reasons. The socket lives while non-empty. */
    private val reasons = LinkedHashSet<String>()

    /** Hold the socket for [reason]; starts the connect loop if needed. */
    @Synchronized
    fun acquire(reason: String) {
        reasons += reason
        // This also restarts a loop that ended by itself, for example with no stored session or
        // after a failed refresh.
        if (loop?.isActive != true) loop = scope.launch { run() }
    }

    /** Release [reason]; tears the socket down only once nothing holds it. */
    @Synchronized
    fun release(reason: String) {
        reasons -= reason
        if (reasons.isEmpty()) {
            loop?.cancel(); loop = null
            socket?.close(1000, "bye"); socket = null
            state.value = LiveStatus.OFF
        }
    }

    /** Drop every reason and hard-stop; reconnects only on the next acquire. */
    @Synchronized
    fun stop() {
        reasons.clear()
        loop?.cancel(); loop = null
        socket?.close(1000, "bye"); socket = null
        state.value = LiveStatus.OFF
    }

    private suspend fun run() {
        var attempt = 0
        // Once the socket has been live, every later dial is a reconnect:
        // it resumes from [lastSeq] and its open triggers [onReconnected].
        var wasConnected = false
        while (true) {
            val access = tokens.tokens()?.accessToken ?: break // no session → offline, stop
            state.value = if (!wasConnected) LiveStatus.CONNECTING else LiveStatus.RECONNECTING
            // Resume from the last seq applied; the first dial asks for no replay.
            val url = SocketUrl.of(baseUrl, access, if (!wasConnected) null else lastSeq)
            val req = Request.Builder().url(url).build()
            // Whichever callback fires first sets the code. Later complete calls return false and
            // change nothing, so onClosing followed by onClosed keeps the first code.
            val outcome = CompletableDeferred<Int>() // close code, or -1 on socket error

            var pinger: Job? = null
            val ws = http.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    state.value = LiveStatus.LIVE
                    // A live connection resets backoff, so the next failure waits the first step
                    // again.
                    attempt = 0
                    // Read the flag before setting it, so the first open of this loop never calls
                    // onReconnected.
                    val reconnecting = wasConnected
                    wasConnected = true
                    if (reconnecting) scope.launch { runCatching { onReconnected() } }
                    // Text ping every 25 s until the socket stops accepting sends.
                    pinger = scope.launch {
                        // The first ping goes out 25 s after open. Once send returns false because
                        // the socket is closing or gone, the loop ends.
                        do {
                            delay(Backoff.PING_MS)
                        } while (webSocket.send("ping"))
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val msg = LiveMessages.parse(text)
                    // Only a signal carrying a seq moves the resume cursor,
                    // and only forwards.
                    (msg as? LiveMessage.Change)?.seq?.let { s ->
                        if (lastSeq == null || s > lastSeq!!) lastSeq = s
                    }
                    (msg as? LiveMessage.Ready)?.seq?.let { s ->
                        if (lastSeq == null || s > lastSeq!!) lastSeq = s
                    }
                    // A Ready goes to onReady and, unless it parses as Ignored, to onMessage as
                    // well.
                    if (msg is LiveMessage.Ready) {
                        scope.launch { runCatching { onReady(msg) } }
                    }
                    if (msg is LiveMessage.Ignored) return
                    // Each message gets its own coroutine. A failing handler is only logged and
                    // never closes the socket.
                    scope.launch {
                        runCatching { onMessage(msg) }
                            .onFailure { Log.w(TAG, "live message failed", it) }
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Echo the peer's close to finish the handshake, and end the wait now rather
                    // than at onClosed.
                    webSocket.close(code, reason)
                    outcome.complete(code)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    outcome.complete(code)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.i(TAG, "socket failed: ${t.javaClass.simpleName}")
                    outcome.complete(-1)
                }
            })
            socket = ws

            val code = try {
                outcome.await()
            } finally {
                pinger?.cancel()
                ws.cancel()
            }
            socket = null

            // An expired session skips backoff and redials at once after a successful refresh.
            if (code == Backoff.CLOSE_SESSION_ENDED) {
                // Expired session: refresh once and redial; a failed refresh ends the loop.
                if (!refreshSession()) {
                    onEnded()
                    state.value = LiveStatus.OFF
                    return
                }
                attempt = 0
                continue
            }

            attempt++ // transport death — back off and reconnect
            state.value = LiveStatus.RECONNECTING
            delay(Backoff.reconnectMs(attempt))
        }
        state.value = LiveStatus.OFF
    }

    companion object {
        private const val TAG = "Realtime"
    }
}
