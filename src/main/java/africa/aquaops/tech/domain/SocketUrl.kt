package africa.aquaops.tech.domain

import java.net.URLEncoder

object SocketUrl {
    /** Turn the saved backend origin into the realtime socket URL. The token rides along
     *  URL-encoded as a query param; `since`, when given, is appended as well. */
    fun of(baseUrl: String, token: String, since: Long? = null): String {
        // Trailing slashes go first so "/ws" is not doubled. Only the first scheme match is
        // swapped.
        val ws = baseUrl.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        // Encoding keeps characters such as & or + in the token from breaking the query.
        val t = URLEncoder.encode(token, "UTF-8")
        val backfill = since?.let { "&since=$it" }.orEmpty()
        return "$ws/ws?token=$t$backfill"
    }
}
