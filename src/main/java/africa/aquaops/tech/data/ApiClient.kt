package africa.aquaops.tech.data

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

import okio.BufferedSink
import okio.source

/**
 * Typed HTTP transport for the AquaOps API.
 *
 * Errors are surfaced as [ApiException] built from the shared
 * `{success, error:{code,…}}` envelope.
 */
class ApiClient(
    baseUrl: String,
    private val tokens: TokenStore,
    /** Called when auth is terminally lost (refresh rejected). */
    private val onSignedOut: () -> Unit,
    base: OkHttpClient = OkHttpClient(),
    private val appVersion: String = "0.1.0",
    private val appBuild: Int = 1,
    /** Called when a reply reports a forced upgrade or maintenance. */
    private val onBlock: (ApiException) -> Unit = {},
    /** Run before every request; a non-null result blocks the call. */
    private val gate: (method: String, path: String) -> ApiException? = { _, _ -> null },
) {
    private val root = baseUrl.trimEnd('/')
    private val rootHost = root.toHttpUrl().host
    private val json = "application/json".toMediaType()

    /** Serialises refresh-on-expiry so N concurrent 401s trigger ONE
     *  refresh round-trip, and every waiter re-attaches with the rotated
     *  token. */
    private val refreshLock = Any()

    /** OkHttp client with the X-Client-Type header + Authorization
     *  injection + serialised refresh-on-401 wired. Auth endpoints are
     *  never sent a bearer and never trigger a refresh. */
    private val http: OkHttpClient = base.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val b = chain.request().newBuilder()
                .header("x-client-type", "mobile")
                .header("Accept", "application/json")
                .header("x-app-platform", "android")
                .header("x-app-version", appVersion)
                .header("x-app-build", appBuild.toString())
            val path = chain.request().url.encodedPath
            // Paths under /public/, the auth endpoints and other hosts go out without a bearer
            // even when tokens exist.
            if (!isAuthPath(path) && !path.startsWith("/public/") && chain.request().url.host == rootHost) {
                tokens.tokens()?.let { b.header("Authorization", "Bearer ${it.accessToken}") }
            }
            chain.proceed(b.build())
        }
        .authenticator(object : Authenticator {
            override fun authenticate(route: Route?, response: Response): Request? {
                // Login and refresh replies are never re-signed, so a 401 from refreshBlocking
                // itself cannot start a nested refresh.
                if (isAuthPath(response.request.url.encodedPath)) return null // no refresh loop
                // A 401 from another host says nothing of our tokens.
                if (response.request.url.host != rootHost) return null
                // A non-null priorResponse means this 401 came back on a request the authenticator
                // already re-signed, so returning null passes it to parse instead of retrying
                // forever.
                if (response.priorResponse != null) return null // already retried once
                synchronized(refreshLock) {
                    // With no stored tokens there is nothing to refresh, so the 401 reaches parse
                    // unchanged.
                    val current = tokens.tokens() ?: return null
                    // This is the token the failed request carried, which may predate a rotation
                    // done by another thread while this one waited for the lock.
                    val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
                    // Another request already rotated the token while we
                    // waited for the lock — re-attach with the fresh one.
                    if (sent != null && sent != current.accessToken) {
                        return response.request.newBuilder()
                            .header("Authorization", "Bearer ${current.accessToken}")
                            .build()
                    }
                    // This runs on OkHttp's calling thread while holding refreshLock, so other
                    // 401s queue behind one round-trip. An IOException thrown here fails the
                    // original call and leaves the stored tokens in place.
                    val fresh = refreshBlocking(current.refreshToken) ?: return null
                    return response.request.newBuilder()
                        .header("Authorization", "Bearer ${fresh.accessToken}")
                        .build()
                }
            }
        })
        .build()

    private fun isAuthPath(path: String) = path.endsWith("/auth/login") ||
        path.endsWith("/auth/refresh") || path.endsWith("/auth/2fa/verify") ||
        path.endsWith("/auth/google") || path.endsWith("/auth/providers")

    /** Blocking refresh round-trip (only ever called from OkHttp's
     *  authenticator). Returns null when refresh is terminally rejected
     *  (401/403 → signed out); THROWS IOException on any other non-2xx
     *  so the stored tokens survive. */
    private fun refreshBlocking(refreshToken: String): Tokens? {
        // The refresh call goes through `http`, so the interceptor still adds the app headers.
        // isAuthPath keeps it from getting a bearer.
        val body = appJson.encodeToString(RefreshBody(refreshToken)).toRequestBody(json)
        val request = Request.Builder()
            .url("$root/auth/refresh")
            .post(body)
            .header("x-client-type", "mobile")
            .build()
        http.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            when {
                // Only 401 and 403 clear the session. A 5xx or 429 falls to the next branch and
                // keeps the tokens for a later retry.
                r.code == 401 || r.code == 403 -> { // terminal → sign out
                    signOutLocally()
                    return null
                }
                !r.isSuccessful -> throw java.io.IOException("refresh failed with ${r.code}") // transient → keep tokens
            }
            val env = runCatching { appJson.decodeFromString<Envelope>(text) }.getOrNull()
            val login = appJson.decodeFromJsonElement<LoginResult>(
                env?.data ?: throw java.io.IOException("refresh reply unreadable"),
            )
            val a = login.accessToken
            val rt = login.refreshToken
            // A 2xx without both tokens is treated as transient, so the old pair stays saved and
            // the session is not ended.
            if (a == null || rt == null) throw java.io.IOException("refresh reply had no tokens")
            val t = Tokens(a, rt)
            tokens.save(t)
            return t
        }
    }

    private fun signOutLocally() {
        // The store is cleared before the callback, so onSignedOut sees no tokens.
        tokens.clear()
        onSignedOut()
    }

    suspend fun request(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: String? = null,
    ): JsonElement = withContext(Dispatchers.IO) {
        // The gate runs before any URL is built or network is touched. Its exception is thrown
        // as-is to the caller.
        gate(method, path)?.let { throw it }
        val url = (root + path).toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val request = Request.Builder()
            .url(url)
            .method(method, if (method == "GET") null else (body ?: "{}").toRequestBody(json))
            .build()

        http.newCall(request).execute().use { response ->
            val status = response.code
            val text = response.body?.string().orEmpty()
            // Only an integer Retry-After is kept. The HTTP-date form becomes null.
            parse(status, text, response.header("Retry-After")?.toIntOrNull())
        }
    }

    /**
     * Multipart upload with per-chunk progress. `onProgress` fires on the
     * IO thread with bytes-sent / total as the file body streams out.
     * Returns the parsed server payload.
     *
     * Uploads get longer write and read timeouts than the default client.
     */
    suspend fun upload(
        path: String,
        fields: Map<String, String>,
        fileField: String,
        fileName: String,
        mime: String,
        file: File,
        onProgress: (fraction: Float) -> Unit = {},
    ): JsonElement = withContext(Dispatchers.IO) {
        gate("POST", path)?.let { throw it }
        // Total = file length only (at least 1 to avoid dividing by zero).
        val total = file.length().coerceAtLeast(1L)
        val fileBody = object : RequestBody() {
            override fun contentType() = mime.toMediaType()
            override fun contentLength() = file.length()
            override fun writeTo(sink: BufferedSink) {
                file.source().use { src ->
                    val buf = okio.Buffer()
                    var sent = 0L
                    while (true) {
                        val read = src.read(buf, 16 * 1024)
                        if (read == -1L) break
                        sink.write(buf, read)
                        sent += read
                        // The clamp keeps progress at or below 1 if the file grows while
                        // streaming.
                        onProgress((sent.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
        }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (k, v) -> addFormDataPart(k, v) }
            addFormDataPart(fileField, fileName, fileBody)
        }.build()
        val request = Request.Builder().url(root + path).post(multipart).build()
        // newBuilder shares the connection pool, interceptor and authenticator. Only the two
        // timeouts differ for this call.
        http.newBuilder().writeTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build()
            .newCall(request).execute().use { response ->
                parse(response.code, response.body?.string().orEmpty(), response.header("Retry-After")?.toIntOrNull())
            }
    }

    /** Fetch raw bytes (authenticated). Returns null when the gate blocks,
     *  on any non-2xx, or on an I/O failure. */
    suspend fun bytes(path: String): ByteArray? = withContext(Dispatchers.IO) {
        // Unlike request, a gate block here returns null and does not throw.
        gate("GET", path)?.let { return@withContext null }
        try {
            http.newCall(
                Request.Builder().url(if (path.startsWith("http")) path else root + path).build(),
            ).execute().use { r -> if (r.isSuccessful) r.body?.bytes() else null }
        } catch (_: java.io.IOException) { null }
    }

    /** GET + decode in one step, using a `@Serializable` data class for
     *  the payload. */
    suspend fun <T> get(path: String, serializer: KSerializer<T>, query: Map<String, String> = emptyMap()): T =
        appJson.decodeFromJsonElement(serializer, request("GET", path, query))

    /** POST a body + decode the success payload into [T]. The request body
     *  is any `@Serializable` object. */
    suspend fun <T, B> post(path: String, bodySerializer: KSerializer<B>, body: B, serializer: KSerializer<T>): T {
        val bodyJson = appJson.encodeToString(bodySerializer, body)
        return appJson.decodeFromJsonElement(serializer, request("POST", path, body = bodyJson))
    }

    /** GET + decode, also returning the envelope's `meta.pagination`
     *  (offset page info). [request] drops `meta`, so this re-parses the
     *  envelope and uses [parse] to keep error handling identical. */
    suspend fun requestWithPage(
        path: String,
        query: Map<String, String> = emptyMap(),
    ): Pair<JsonElement, Pagination?> = withContext(Dispatchers.IO) {
        gate("GET", path)?.let { throw it }
        val url = (root + path).toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val data = parse(response.code, text, response.header("Retry-After")?.toIntOrNull())
            // parse has already thrown on any failure, so this second decode runs only for 2xx
            // success replies and only reads meta.
            val pagination = runCatching { appJson.decodeFromString<Envelope>(text) }
                .getOrNull()?.meta?.pagination
            data to pagination
        }
    }

    /**
     * Parse a server reply (any status). Two paths:
     *
     *  1. A parseable [Envelope]: `success` on a 2xx → payload, else →
     *     rich [ApiException].
     *  2. NO parseable envelope → branch on the HTTP STATUS:
     *       * **426** → map to the `upgrade_required` code and report it
     *         through [onBlock].
     *       * other non-2xx → `unavailable`.
     *       * clean 2xx → null payload.
     */
    internal fun parse(status: Int, text: String, retryAfter: Int?): JsonElement {
        // Any decode failure, including an empty or HTML body, counts as no envelope.
        val env = runCatching { appJson.decodeFromString<Envelope>(text) }.getOrNull()
        if (env == null) {
            if (status == 426) {
                // No envelope was readable, but the STATUS said 426:
                // report it as a forced upgrade.
                val up = ApiException("upgrade_required", 426, "")
                onBlock(up)
                throw up
            }
            // Without an envelope there is no server code, so every non-2xx becomes "unavailable"
            // with the raw status.
            if (status !in 200..299) throw ApiException("unavailable", status, "", retryAfterSec = retryAfter)
            // A 2xx with an unreadable or empty body yields JsonNull, not an error.
            return kotlinx.serialization.json.JsonNull
        }
        if (status in 200..299 && env.success) {
            // A successful envelope without data also yields JsonNull.
            return env.data ?: kotlinx.serialization.json.JsonNull
        }
        val failure = ApiException(
            code = env.error?.code ?: "internal_error",
            status = env.error?.status ?: status,
            message = env.message,
            details = env.error?.details ?: emptyList(),
            retryAfterSec = retryAfter,
            // Forward the server's request-correlation id.
            requestId = env.meta?.requestId,
            // Decline context, forwarded when the server sends it.
            reason = env.error?.reason,
            data = env.error?.data,
        )
        // Report forced-upgrade / maintenance state as soon as it trips.
        if (failure.upgradeRequired || failure.maintenance) onBlock(failure)
        throw failure
    }

    @kotlinx.serialization.Serializable
    private data class RefreshBody(val refreshToken: String)
}
