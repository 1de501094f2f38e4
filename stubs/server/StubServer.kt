// Stand-in for the company's field-service API server (REST under one base URL plus the WebSocket
// at /ws), in memory, on 127.0.0.1 only, for the tests and the start. The real server can't be
// had here. State is seeded from stubs/server/seed.json (read relative to the working directory).
package stubs.server

import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

/** One request as the handlers see it. */
internal class Call(val req: RecordedRequest) {
    val method = req.method ?: "GET"
    val url: HttpUrl = req.requestUrl!!
    val path: String = url.encodedPath
    private val seg = url.pathSegments.filter { it.isNotEmpty() }
    private val raw: ByteArray = req.body.readByteArray()
    var args = listOf<String>()
    lateinit var user: Account
    lateinit var token: Token
    lateinit var company: Company
    lateinit var member: Member

    fun q(k: String): String? = url.queryParameter(k)
    val body: JsonObject by lazy { runCatching { json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrNull() ?: JsonObject(emptyMap()) }

    /** Text fields and the file of a multipart body: (fields, file bytes, file content type). */
    val form: Triple<Map<String, String>, ByteArray?, String?> by lazy {
        val boundary = req.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: invalid("file", "A multipart body is needed.")
        val fields = LinkedHashMap<String, String>()
        var file: ByteArray? = null
        var type: String? = null
        MultipartReader(Buffer().write(raw), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                if ("filename=" in cd) { file = part.body.readByteArray(); type = part.headers["Content-Type"] } else fields[name] = part.body.readUtf8()
            }
        }
        Triple(fields, file, type)
    }

    /** Matches "METHOD a/STAR/b" against this call, keeping what the stars matched in [args]. */
    fun at(m: String, pattern: String): Boolean {
        val p = pattern.split('/')
        if (m != method || p.size != seg.size) return false
        val got = mutableListOf<String>()
        for (i in p.indices) if (p[i] == "*") got += seg[i] else if (p[i] != seg[i]) return false
        args = got
        return true
    }
}

/** A page of a list, answered with meta.pagination. */
internal class Paged(val items: List<JsonElement>, val total: Int, val offset: Int, val limit: Int)

internal object NoRoute

/** The WebSocket side: ready on open, then change, notification and unread frames. */
internal class Live(private val st: State) {
    private class Sock(val ws: WebSocket, val userId: String, val companyId: String?, val access: String)
    private class Frame(val seq: Long, val userId: String, val companyId: String?, val body: JsonObject)
    private val socks = CopyOnWriteArrayList<Sock>()
    private val log = mutableListOf<Frame>()

    fun upgrade(c: Call): MockResponse {
        val token = c.q("token")
        val since = c.q("since")?.toLongOrNull()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(st.lock) {
                val t = st.tokens.firstOrNull { it.access == token }
                if (t == null || t.revoked || t.expiresAt <= st.now() || st.account(t.userId) == null) {
                    webSocket.close(4401, "session expired")
                    return@synchronized
                }
                socks += Sock(webSocket, t.userId, t.companyId, t.access)
                val missed = if (since == null) emptyList() else log.filter { it.seq > since && it.userId == t.userId && it.companyId == t.companyId }
                webSocket.send(obj("type" to "ready", "seq" to st.seq, "resumed" to (since != null), "replayed" to missed.size,
                    "resync" to (since != null && since > st.seq)).toString())
                missed.forEach { webSocket.send(it.body.with("replay" to true).toString()) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
                socks.removeIf { it.ws === webSocket }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { socks.removeIf { it.ws === webSocket } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { socks.removeIf { it.ws === webSocket } }
        })
    }

    /** Sends [frame] to the user's sockets in that company; frames with a seq are kept for replays. */
    fun send(userId: String?, companyId: String?, frame: JsonObject) {
        userId ?: return
        frame.s("seq")?.toLongOrNull()?.let { log += Frame(it, userId, companyId, frame) }
        socks.filter { it.userId == userId && it.companyId == companyId }.forEach { it.ws.send(frame.toString()) }
    }

    fun change(userIds: Collection<String?>, companyId: String, topic: String, action: String, id: String?, by: String?, parts: List<String>? = null) {
        val f = obj("type" to "change", "topic" to topic, "action" to action, "id" to id, "by" to by, "at" to iso(st.now()),
            "seq" to st.next(), "scope" to if (topic == "jobs") obj("jobId" to id) else null, "parts" to parts)
        userIds.filterNotNull().toSet().forEach { send(it, companyId, f) }
    }

    /** Closes with 4401 the sockets whose access token no longer works. */
    fun endDead() {
        for (s in socks) {
            val t = st.tokens.firstOrNull { it.access == s.access }
            if (t == null || t.revoked || t.expiresAt <= st.now() || st.account(s.userId) == null) {
                s.ws.close(4401, "session expired")
                socks.remove(s)
            }
        }
    }

    fun closeAll() { socks.forEach { runCatching { it.ws.close(1001, "server stopped") } }; socks.clear() }
}

/**
 * The stand-in server. `StubServer()` starts it on a free loopback port; [baseUrl] is what the
 * app's ApiClient and RealtimeClient take; [close] stops it. The other public members act as the
 * office would, or read what the server received or would have sent.
 */
class StubServer : AutoCloseable {
    private val server = MockWebServer()
    private val st: State
    private val live: Live
    private val work: Work

    /** e.g. http://127.0.0.1:40123 (no trailing slash). */
    val baseUrl: String

    /** While set, every request is cut off unanswered, as when the phone has no way to the server. */
    @Volatile var unreachable = false

    init {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}"
        st = State(loadSeed(), baseUrl)
        live = Live(st)
        work = Work(st, live)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }

    override fun close() {
        live.closeAll()
        server.shutdown()
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    private fun handle(request: RecordedRequest): MockResponse {
        // Unlike a host that cannot be reached, where the connection itself fails, MockWebServer
        // here accepts the connection, reads the whole request and then closes the socket without
        // a response. The client therefore sees a dropped connection after sending. The flag is
        // checked before the WebSocket upgrade and before any routing, so no handler runs while it
        // is set.
        if (unreachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val c = Call(request)
        if (c.at("GET", "ws")) return live.upgrade(c)
        return try {
            if (c.at("GET", "files/*")) return synchronized(st.lock) { content(c) }
            val data = synchronized(st.lock) { gate(c); route(c) }
            if (data === NoRoute) throw Fail(404, "not_found", "No such endpoint: ${c.method} ${c.path}")
            reply(200, true, "", if (data is Paged) data.items else data, data as? Paged, null)
        } catch (f: Fail) {
            reply(f.status, false, f.message.orEmpty(), null, null, obj("code" to f.code, "status" to f.status,
                "details" to f.details.takeIf { it.isNotEmpty() }?.map { obj("path" to it.first, "message" to it.second) },
                "reason" to f.reason, "data" to f.data))
        } catch (e: Exception) {
            reply(500, false, "Server error: ${e.message}", null, null, obj("code" to "internal_error", "status" to 500))
        }
    }

    private fun reply(status: Int, success: Boolean, message: String, data: Any?, page: Paged?, error: JsonObject?): MockResponse {
        val meta = obj("requestId" to uuid(), "timestamp" to iso(st.now()),
            "pagination" to page?.let { obj("total" to it.total, "offset" to it.offset, "limit" to it.limit, "hasMore" to (it.offset + it.items.size < it.total)) })
        val body = obj("success" to success, "message" to message, "data" to if (data is Unit) null else data, "error" to error, "meta" to meta)
        return MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
    }

    /** A stored file's bytes: avatars for anyone (the app loads them by plain URL), job files when signed in. */
    private fun content(c: Call): MockResponse {
        val id = c.args[0]
        val bytes = st.bytes[id] ?: throw Fail(404, "not_found", "No such file.")
        if (st.accounts.none { it.avatarUrl?.endsWith("/files/$id") == true }) {
            authed(c)
            tenant(c)
            if (st.files[id]?.companyId != c.company.id) throw Fail(404, "not_found", "No such file.")
        }
        return MockResponse().setHeader("Content-Type", st.mime[id] ?: "application/octet-stream").setBody(Buffer().write(bytes))
    }

    /** Forced update and maintenance answer every call except the policy, health, logout and device removal. */
    private fun gate(c: Call) {
        val p = st.policy
        if (c.path.startsWith("/public/") || c.path == "/health" || c.path.startsWith("/health/") || c.path == "/auth/logout" ||
            (c.method == "DELETE" && c.path.startsWith("/notifications/devices/"))) return
        if (p.s("status") == "update_required") {
            throw Fail(426, "upgrade_required", p.s("message") ?: "Update the app to keep working.",
                data = obj("minVersion" to p.s("minVersion"), "storeUrl" to p.s("storeUrl"), "message" to p.s("message"), "forceAfter" to p.s("deadline")))
        }
        val m = p.o("maintenance")
        if (m?.b("active") == true && c.path !in setOf("/auth/login", "/auth/refresh", "/auth/2fa/verify")) {
            throw Fail(503, "maintenance", m.s("message") ?: "We are doing maintenance.", data = obj("message" to m.s("message"), "until" to m.s("until")))
        }
    }

    private fun route(c: Call): Any? = when {
        c.at("GET", "public/app-policy") -> st.policy.with("platform" to (c.q("platform") ?: "android"), "serverTime" to iso(st.now()),
            "maintenance" to (st.policy.o("maintenance") ?: obj("active" to false)), "notices" to (st.policy["notices"] ?: emptyList<Any>()))
        c.at("GET", "health") -> obj("ok" to true)
        c.at("GET", "auth/providers") -> obj("google" to obj("enabled" to (st.googleClientId != null), "clientId" to st.googleClientId))
        c.at("POST", "auth/login") -> login(c)
        c.at("POST", "auth/2fa/verify") -> verifyCode(c)
        c.at("POST", "auth/google") -> google(c)
        c.at("POST", "auth/refresh") -> refresh(c)
        c.at("POST", "auth/forgot") -> { st.byEmail(c.body.s("email"))?.let { mail(it.email, "reset_password") }; obj("sent" to true) }
        c.at("POST", "auth/logout") -> { st.tokens.filter { it.access == bearer(c) }.forEach { it.revoked = true }; obj("ok" to true) }
        else -> { authed(c); routeSignedIn(c) }
    }

    private fun routeSignedIn(c: Call): Any? = when {
        c.at("GET", "auth/me") -> loginJson(c.user, c.token.companyId)
        c.at("POST", "auth/switch") -> {
            val m = st.member(c.user.id, c.body.s("tenantId")) ?: throw Fail(403, "forbidden", "You are not on this company's team.")
            c.token.revoked = true
            session(c.user, m.companyId)
        }
        c.at("GET", "account/profile") -> st.profileJson(c.user)
        c.at("PATCH", "account/profile") -> {
            val name = c.body.s("fullName")
            if (name != null && name.isBlank()) invalid("fullName", "Enter your name.")
            name?.let { c.user.fullName = it.trim() }
            c.body.s("phone")?.let { c.user.phone = it.trim().ifEmpty { null } }
            st.profileJson(c.user)
        }
        c.at("POST", "account/email/verify") -> {
            if (!c.user.emailVerified) mail(c.user.email, "verify_email")
            obj("sent" to !c.user.emailVerified, "emailStatus" to st.emailStatus(c.user))
        }
        c.at("POST", "account/email") -> {
            val email = c.body.s("newEmail")?.trim().orEmpty()
            checkPassword(c.user, c.body.s("password"), "password")
            if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) invalid("newEmail", "Enter a valid email address.")
            if (st.byEmail(email)?.let { it !== c.user } == true) invalid("newEmail", "This email is already in use.")
            c.user.email = email
            c.user.emailVerified = false
            c.user.suppressedAt = null
            mail(email, "verify_email")
            obj("email" to email, "emailStatus" to st.emailStatus(c.user))
        }
        c.at("POST", "account/avatar") -> {
            val (_, file, type) = c.form
            if (file == null || file.isEmpty()) invalid("file", "Choose a picture.")
            if (type?.startsWith("image/") != true) invalid("file", "The picture must be an image.")
            val id = uuid()
            st.bytes[id] = file
            st.mime[id] = type
            c.user.avatarUrl = "${st.baseUrl}/files/$id"
            st.profileJson(c.user)
        }
        c.at("POST", "account/password") -> {
            checkPassword(c.user, c.body.s("currentPassword"), "currentPassword")
            val new = c.body.s("newPassword").orEmpty()
            if (new.length < 8) invalid("newPassword", "Use at least 8 characters.")
            c.user.password = new
            obj("changed" to true)
        }
        c.at("POST", "account/companies/*/leave") -> {
            checkPassword(c.user, c.body.s("password"), "password")
            val m = st.member(c.user.id, c.args[0]) ?: throw Fail(404, "not_found", "You are not on this company's team.")
            st.members -= m
            unassignAll(c.user.id, m.companyId)
            val signedOut = st.members.none { it.userId == c.user.id }
            if (signedOut) { st.tokens.filter { it.userId == c.user.id }.forEach { it.revoked = true }; live.endDead() }
            obj("left" to true, "signedOut" to signedOut)
        }
        c.at("POST", "account/proof/code") -> {
            if (c.body.s("action") != "delete_account") invalid("action", "Unknown action.")
            mail(c.user.email, "delete_account")
            obj("sent" to true)
        }
        c.at("POST", "account/delete") -> {
            checkPassword(c.user, c.body.s("password"), "password")
            val code = st.mails.lastOrNull { it.to == c.user.email && it.kind == "delete_account" }?.code
            if (code == null || c.body.s("code")?.trim() != code) invalid("code", "The code is not right. Ask for a new one.")
            c.user.deleted = true
            st.members.filter { it.userId == c.user.id }.forEach { unassignAll(it.userId, it.companyId) }
            st.members.removeIf { it.userId == c.user.id }
            st.tokens.filter { it.userId == c.user.id }.forEach { it.revoked = true }
            st.devices.values.removeIf { it == c.user.id }
            live.endDead()
            obj("deleted" to true)
        }
        c.at("POST", "notifications/devices") -> {
            val t = c.body.s("token")?.takeIf { it.isNotBlank() } ?: invalid("token", "A device token is needed.")
            st.devices[t] = c.user.id
            obj("registered" to true)
        }
        c.at("DELETE", "notifications/devices/*") -> { st.devices.remove(c.args[0]); obj("removed" to true) }
        else -> { tenant(c); routeTenant(c) }
    }

    private fun routeTenant(c: Call): Any? = when {
        c.at("GET", "config") -> obj("config" to c.company.config, "theme" to st.theme)
        c.at("GET", "notifications") -> {
            val mine = inbox(c).sortedByDescending { it.s("createdAt") }
            val offset = c.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
            Paged(mine.drop(offset).take(limit).map { it.json }, mine.size, offset, limit)
        }
        c.at("GET", "notifications/unread-count") -> obj("unread" to unread(c.user.id, c.company.id))
        c.at("POST", "notifications/read") -> {
            val ids = c.body.strs("ids").toSet()
            if (ids.size > 50) invalid("ids", "At most 50 at a time.")
            inbox(c).filter { it.id in ids }.forEach { it.set("read" to true) }
            val n = unread(c.user.id, c.company.id)
            live.send(c.user.id, c.company.id, obj("type" to "unread", "unread" to n))
            obj("unread" to n)
        }
        c.at("GET", "announcements/active") -> {
            val now = st.now()
            st.anns.filter { a ->
                val r = st.receipts[a.id to c.user.id].orEmpty()
                a.companyId == c.company.id && "dismiss" !in r && "acknowledge" !in r &&
                    (parseIso(a.s("startsAt")) ?: 0) <= now && (parseIso(a.s("endsAt")) ?: Long.MAX_VALUE) > now
            }.map { it.json.with("seenAt" to st.receipts[it.id to c.user.id]?.get("seen")) }
        }
        c.at("POST", "announcements/*/*") -> {
            val a = st.anns.firstOrNull { it.id == c.args[0] && it.companyId == c.company.id } ?: throw Fail(404, "not_found", "No such announcement.")
            val action = c.args[1]
            if (action !in setOf("seen", "dismiss", "acknowledge")) invalid("action", "Unknown action $action.")
            if (action == "dismiss" && a.json.b("dismissible") == false) throw Fail(409, "conflict", "This announcement cannot be dismissed.")
            st.receipts.getOrPut(a.id to c.user.id) { LinkedHashMap() }.putIfAbsent(action, iso(st.now()))
            obj("ok" to true)
        }
        else -> work.route(c)
    }

    // ---- Sign-in ----------------------------------------------------------------------------------

    private fun bearer(c: Call) = c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun authed(c: Call) {
        val t = st.tokens.firstOrNull { it.access == bearer(c) }
        if (t == null || t.revoked || t.expiresAt <= st.now()) throw Fail(401, "unauthorized", "Your session has ended. Sign in again.")
        c.user = st.account(t.userId) ?: throw Fail(401, "unauthorized", "Your session has ended. Sign in again.")
        c.token = t
    }

    private fun tenant(c: Call) {
        val company = c.token.companyId?.let { st.companies[it] } ?: throw Fail(403, "forbidden", "Choose a company first.")
        val m = st.member(c.user.id, company.id) ?: throw Fail(403, "forbidden", "You are no longer connected to ${company.name}.")
        if (m.status == "suspended") throw Fail(403, "access_suspended", "Your access to ${company.name} is suspended. Contact an owner or administrator.")
        c.company = company
        c.member = m
    }

    private fun checkPassword(a: Account, given: String?, path: String) {
        if (given != a.password) invalid(path, "The password is not right.")
    }

    private fun loginJson(a: Account, companyId: String?): JsonObject {
        val mine = st.members.filter { it.userId == a.id }
        return obj("user" to st.userJson(a), "tenant" to st.member(a.id, companyId)?.let(st::tenantJson),
            "companies" to mine.map(st::tenantJson), "emailStatus" to st.emailStatus(a))
    }

    private fun session(a: Account, companyId: String?): JsonObject {
        val t = Token("at_" + uuid(), "rt_" + uuid(), a.id, companyId, st.now() + TTL_MS)
        st.tokens += t
        if (companyId != null) a.lastCompany = companyId
        return loginJson(a, companyId).with("accessToken" to t.access, "refreshToken" to t.refresh, "expiresIn" to TTL_MS / 1000)
    }

    /** The company a sign-in lands in: the one asked for, else the last used, else the first field one. */
    private fun landing(a: Account, slug: String?): String? {
        val mine = st.members.filter { it.userId == a.id }
        if (slug != null) {
            return mine.firstOrNull { st.companies[it.companyId]?.slug == slug }?.companyId
                ?: throw Fail(403, "forbidden", "You are not on this company's team.")
        }
        return mine.firstOrNull { it.companyId == a.lastCompany }?.companyId
            ?: mine.firstOrNull { st.companies[it.companyId]!!.isField(it.role) }?.companyId ?: mine.firstOrNull()?.companyId
    }

    private fun login(c: Call): JsonObject {
        val a = st.byEmail(c.body.s("email"))
        if (a == null || a.password != c.body.s("password")) throw Fail(401, "invalid_credentials", "Wrong email or password.")
        val company = landing(a, c.body.s("tenantSlug"))
        if (a.twoFactor) {
            val challenge = "ch_" + uuid()
            st.challenges[challenge] = a.id to mail(a.email, "two_factor").code
            a.lastCompany = company ?: a.lastCompany
            return obj("twoFactorRequired" to true, "challengeToken" to challenge, "user" to st.userJson(a))
        }
        return session(a, company)
    }

    private fun verifyCode(c: Call): JsonObject {
        val (userId, code) = st.challenges[c.body.s("challengeToken")] ?: throw Fail(401, "challenge_expired", "Sign in again to get a new code.")
        if (c.body.s("code")?.trim() != code) throw Fail(400, "invalid_code", "The code is not right.")
        st.challenges.remove(c.body.s("challengeToken"))
        val a = st.account(userId) ?: throw Fail(401, "challenge_expired", "Sign in again to get a new code.")
        return session(a, landing(a, null))
    }

    private fun google(c: Call): JsonObject {
        val claims = runCatching {
            // Only the middle (payload) segment is Base64url-decoded, and the header and signature
            // segments are never read. Google, by contrast, signs its ID tokens with RS256 and
            // publishes the keys that verify them.
            json.parseToJsonElement(Base64.getUrlDecoder().decode(c.body.s("credential")!!.split('.')[1]).decodeToString()).jsonObject
        }.getOrNull() ?: throw Fail(401, "invalid_token", "The Google sign-in could not be checked.")
        if (claims.s("iss") != "https://accounts.google.com" || claims.s("aud") != st.googleClientId ||
            (claims.d("exp") ?: 0.0) * 1000 < st.now() || (c.body.s("nonce") != null && c.body.s("nonce") != claims.s("nonce"))) {
            throw Fail(401, "invalid_token", "The Google sign-in could not be checked.")
        }
        val a = st.byEmail(claims.s("email")) ?: throw Fail(404, "account_not_found", "No account uses this Google address.")
        return session(a, landing(a, null))
    }

    private fun refresh(c: Call): JsonObject {
        val t = st.tokens.firstOrNull { it.refresh == c.body.s("refreshToken") && !it.revoked }
            ?: throw Fail(401, "invalid_refresh", "Your session has ended. Sign in again.")
        val a = st.account(t.userId) ?: throw Fail(401, "invalid_refresh", "Your session has ended. Sign in again.")
        t.revoked = true
        return session(a, t.companyId)
    }

    private fun mail(to: String, kind: String): SentMail =
        SentMail(to, kind, (100000 + java.util.Random().nextInt(900000)).toString(), iso(st.now())).also { st.mails += it }

    private fun inbox(c: Call) = st.notices.filter { it.owner == c.user.id && it.companyId == c.company.id }
    private fun unread(userId: String, companyId: String) = st.notices.count { it.owner == userId && it.companyId == companyId && it.json.b("read") != true }

    private fun unassignAll(userId: String, companyId: String) {
        st.jobs.values.filter { it.companyId == companyId && it.s("assignedTo") == userId }.forEach { work.assign(it, null) }
    }

    // ---- What the office does (for tests) ---------------------------------------------------------

    private fun <T> locked(f: () -> T): T = synchronized(st.lock, f)
    private fun user(email: String) = st.byEmail(email) ?: error("no account $email")
    private fun job(jobId: String) = st.jobs[jobId] ?: error("no job $jobId")

    /** Assigns the job to the account with [email], or unassigns it with null. */
    fun assignJob(jobId: String, email: String?) = locked { work.assign(job(jobId), email?.let { user(it).id }) }

    /** Changes a job as the office would; a new status is set directly, without the transition rules. */
    fun changeJob(jobId: String, status: String? = null, scheduledAt: String? = null, priority: String? = null, summary: String? = null) = locked {
        val j = job(jobId)
        if (status != null && status != j.s("status")) work.move(j, status, null, null, null, null, null)
        scheduledAt?.let { j.set("scheduledAt" to it) }
        priority?.let { j.set("priority" to it) }
        summary?.let { j.set("summary" to it) }
        work.touch(j, null)
    }

    /** A new job at [siteId] (its company is the site's), assigned to [email]; returns its id. */
    fun addJob(siteId: String, serviceType: String, email: String?, status: String = "scheduled", scheduledAt: String? = null, summary: String? = null): String = locked {
        val site = st.sites[siteId] ?: error("no site $siteId")
        val n = st.jobs.values.count { it.companyId == site.companyId } + 1
        val j = Job(uuid(), site.companyId, obj("number" to "${st.companies[site.companyId]!!.slug.take(2).uppercase()}-${2000 + n}",
            "siteId" to siteId, "clientId" to site.s("clientId"), "serviceType" to serviceType, "status" to status, "priority" to "normal",
            "summary" to summary, "scheduledAt" to scheduledAt, "checklistResults" to obj()))
        j.set("id" to j.id)
        st.jobs[j.id] = j
        work.touch(j, null, "created")
        email?.let { work.assign(j, user(it).id) }
        j.id
    }

    /** Deletes the job; its assignee's next pull lists it as removed. */
    fun deleteJob(jobId: String) = locked { work.delete(job(jobId)) }

    /** Sends a job awaiting approval back to work, with the reviewer's [comment]. */
    fun sendBack(jobId: String, comment: String) = locked {
        val j = job(jobId)
        val c = st.companies[j.companyId]!!
        val round = (j.approval?.s("round")?.toIntOrNull() ?: 0).coerceAtLeast(1)
        work.move(j, c.statusRole("started")!!, null, null, comment, null, null)
        j.approval = st.approval(c.approvalFlow(j.s("serviceType")), "sent_back", round, "rejected", comment, "Office", iso(st.now()))
        work.touch(j, null)
    }

    /** The office decides the job's waiting request: approved, the requested move is made; else it is dropped. */
    fun decideRequest(jobId: String, approve: Boolean) = locked {
        val j = job(jobId)
        val r = j.pending ?: error("no request on $jobId")
        if (approve) work.move(j, r.s("toStatus")!!, null, r.s("reasonKey"), r.s("note"), r.s("scheduledAt"), null)
        j.pending = null
        work.touch(j, null)
    }

    /** A note from the office on the job; returns its id. */
    fun officeNote(jobId: String, body: String): String = locked {
        val j = job(jobId)
        val id = uuid()
        st.notes += Rec(id, j.companyId, st.noteJson(id, j.id, body, false, null, null, j.companyId, iso(st.now())).with("actorName" to "Office"))
        live.change(listOf(j.s("assignedTo")), j.companyId, "jobs", "updated", j.id, null, listOf("notes"))
        id
    }

    /** Posts a notification to [email] in [company] (slug) and pushes it on the socket; returns its id. */
    fun notify(email: String, company: String, title: String, body: String, event: String = "message", jobId: String? = null, critical: Boolean = false): String = locked {
        val a = user(email)
        val cid = st.company(company).id
        val id = uuid()
        val n = Rec(id, cid, obj("id" to id, "event" to event, "title" to title, "body" to body, "link" to jobId?.let { "/jobs/$it" },
            "critical" to critical, "read" to false, "createdAt" to iso(st.now()),
            "meta" to obj("type" to event, "refs" to listOfNotNull(jobId?.let { obj("id" to it, "kind" to "job", "key" to st.jobs[it]?.s("number"), "label" to st.jobs[it]?.s("number")) }))), owner = a.id)
        st.notices += n
        live.send(a.id, cid, obj("type" to "notification", "notification" to n.json, "unread" to unread(a.id, cid)))
        id
    }

    /** A new announcement in [company] (slug); returns its id. */
    fun announce(company: String, title: String, body: String, requireAcknowledge: Boolean = false, dismissible: Boolean = true): String = locked {
        val c = st.company(company)
        val id = uuid()
        st.anns += Rec(id, c.id, obj("id" to id, "scope" to "company", "title" to title, "body" to body, "severity" to "info",
            "dismissible" to dismissible, "requireAcknowledge" to requireAcknowledge, "createdAt" to iso(st.now()), "startsAt" to iso(st.now())))
        live.change(st.members.filter { it.companyId == c.id }.map { it.userId }, c.id, "announcements", "created", id, null)
        id
    }

    /** What [email] did with an announcement: action (seen, dismiss, acknowledge) to when. */
    fun receipts(announcementId: String, email: String): Map<String, String> = locked { st.receipts[announcementId to user(email).id].orEmpty().toMap() }

    /** Sets a membership's status: active, suspended, or removed (which takes the member off the team). */
    fun setMembership(email: String, company: String, status: String) = locked {
        val a = user(email)
        val cid = st.company(company).id
        val m = st.member(a.id, cid)
        when {
            status == "removed" -> if (m != null) { st.members -= m; unassignAll(a.id, cid) }
            m != null -> m.status = status
            else -> st.members += Member(a.id, cid, "technician", status)
        }
    }

    /** Changes one top-level key of a company's config and tells its members' sockets. */
    fun setConfig(company: String, key: String, value: JsonElement) = locked {
        val c = st.company(company)
        c.config = c.config.with(key to value)
        live.change(st.members.filter { it.companyId == c.id }.map { it.userId }, c.id, "settings", "updated", null, null)
    }

    /**
     * The app policy: status ok, update_available, update_required or maintenance, with the office's
     * [notices] ({id, title, body, severity, dismissible, ctaLabel, ctaTarget}).
     */
    fun setAppPolicy(status: String, minVersion: String? = null, recommendedVersion: String? = null, message: String? = null,
                     until: String? = null, storeUrl: String? = "https://play.google.com/store/apps/details?id=africa.aquaops.tech",
                     notices: List<Map<String, Any?>> = emptyList()) = locked {
        val maintenance = status == "maintenance"
        st.policy = obj("status" to if (maintenance) "ok" else status, "minVersion" to minVersion, "recommendedVersion" to recommendedVersion,
            "deadline" to until.takeIf { !maintenance }, "storeUrl" to storeUrl, "message" to message, "notices" to notices,
            "maintenance" to obj("active" to maintenance, "message" to message.takeIf { maintenance }, "until" to until.takeIf { maintenance }))
    }

    /** The office finds that mail to [email] does not arrive: the address is suppressed until it is changed. */
    fun suppressEmail(email: String) = locked { user(email).suppressedAt = st.now() }

    /** Makes every access token (of [email], or of everyone) expire now; their sockets close with 4401. */
    fun expireTokens(email: String? = null) = locked {
        val id = email?.let { user(it).id }
        st.tokens.filter { id == null || it.userId == id }.forEach { it.expiresAt = st.now() - 1 }
        live.endDead()
    }

    /** The mails and codes the server would have sent, oldest first (to [email] when given). */
    fun mails(email: String? = null): List<SentMail> = locked { st.mails.filter { email == null || it.to.equals(email, true) } }

    /** The last code of [kind] (two_factor, delete_account, reset_password, verify_email) sent to [email]. */
    fun lastCode(email: String, kind: String): String? = mails(email).lastOrNull { it.kind == kind }?.code

    /** Location points received, oldest first: the point's fields plus jobId (absent for duty points) and userId. */
    fun trackPoints(): List<JsonObject> = locked { st.points.toList() }

    /** Device events received, oldest first, each with userId. */
    fun trackEvents(): List<JsonObject> = locked { st.events.toList() }

    /** The office stops tracking of the job: the next location report answers shouldContinue=false. */
    fun stopTracking(jobId: String) = locked { job(jobId).stopped = true }

    /** The job as the app would get it (JobDto shape plus approval and pendingRequest). */
    fun job(jobId: String, full: Boolean = true): JsonObject = locked {
        val j = job(jobId)
        st.jobJson(j).with("approval" to j.approval.takeIf { full }, "pendingRequest" to j.pending.takeIf { full })
    }

    /** Stock of an item at a location, in milli-units. */
    fun stockMilli(itemId: String, locationId: String): Long = locked { st.items[itemId]?.stock?.get(locationId) ?: 0L }

    /** Push tokens registered by [email]. */
    fun devices(email: String): List<String> = locked { user(email).id.let { id -> st.devices.filterValues { it == id }.keys.toList() } }

    companion object {
        const val TTL_MS = 15 * 60_000L
        const val GOOGLE_CLIENT_ID = "stub-client.apps.googleusercontent.com"

        /**
         * A Google ID token for [email], as the Google stand-in mints it: an unsigned JWT whose payload
         * has iss https://accounts.google.com, aud [GOOGLE_CLIENT_ID] (seed.json's googleClientId), the
         * email, exp and the optional nonce. The server checks iss, aud, exp and the nonce.
         */
        fun googleIdToken(email: String, nonce: String? = null): String {
            val enc = Base64.getUrlEncoder().withoutPadding()
            // Google ID tokens carry an RS256 header with a key id and a real signature. This
            // token declares alg none and ends in the fixed segment "stub", which the google
            // handler accepts because it reads only the payload.
            val head = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
            // Here sub is the email's hashCode as text, whereas in a Google token it is the Google
            // account's own identifier and does not come from the email.
            val body = obj("iss" to "https://accounts.google.com", "aud" to GOOGLE_CLIENT_ID, "sub" to email.hashCode().toString(),
                "email" to email, "email_verified" to true, "nonce" to nonce, "exp" to System.currentTimeMillis() / 1000 + 3600)
            return "$head.${enc.encodeToString(body.toString().toByteArray())}.stub"
        }
    }
}
