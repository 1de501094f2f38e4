// Stand-in for the company's field-service API server: its state, held in memory and seeded from
// stubs/server/seed.json. Used by the tests and the start; the real server can't be had here.
package stubs.server

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

// ---- JSON helpers -----------------------------------------------------------------------------

internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

/** An object from pairs; null values are left out. */
internal fun obj(vararg p: Pair<String, Any?>): JsonObject =
    JsonObject(p.filter { it.second != null }.associate { it.first to el(it.second) })

/**
 * Converts a Kotlin value to JSON: map entries with null values are dropped and their keys turned
 * into strings, lists are converted item by item, and any other type becomes its toString as a
 * JSON string.
 */
internal fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map(::el))
    else -> JsonPrimitive(v.toString())
}

/**
 * These readers give null, or an empty list, when the key is missing or holds another JSON type,
 * instead of throwing; s also gives numbers and booleans as their text.
 */
internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
/**
 * Only unquoted primitives count as numbers, so a quoted "5" gives null here while s gives "5".
 */
internal fun JsonObject.d(k: String): Double? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
internal fun JsonObject.b(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.o(k: String): JsonObject? = this[k] as? JsonObject
/**
 * Array members that are not objects are skipped rather than failing.
 */
internal fun JsonObject.a(k: String): List<JsonObject> = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
internal fun JsonObject.strs(k: String): List<String> = (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/** This object with [p] merged in; a null value removes its key. */
internal fun JsonObject.with(vararg p: Pair<String, Any?>): JsonObject {
    // Copying into a LinkedHashMap keeps the existing keys in their order and adds new ones at the
    // end; the receiver is left unchanged.
    val m = LinkedHashMap<String, JsonElement>(this)
    for ((k, v) in p) if (v == null) m.remove(k) else m[k] = el(v)
    return JsonObject(m)
}

/**
 * Always UTC, with milliseconds and a literal Z after the seconds, whatever the zone of the
 * caller.
 */
private val isoFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun iso(ms: Long): String = isoFmt.format(Instant.ofEpochMilli(ms))
/**
 * Null or unparsable text gives null rather than an exception; Instant.parse needs a full instant,
 * so a bare date gives null too.
 */
internal fun parseIso(s: String?): Long? = s?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
internal fun uuid(): String = UUID.randomUUID().toString()

/** A refusal: answered as an error envelope, or as a rejected push result. */
internal class Fail(
    val status: Int,
    val code: String,
    message: String,
    val reason: String? = null,
    val details: List<Pair<String, String>> = emptyList(),
    val data: JsonObject? = null,
) : Exception(message)

/**
 * Validation refusals always carry status 400 and code validation_failed, with the offending path
 * and message as their only detail pair.
 */
internal fun invalid(path: String, message: String): Nothing =
    throw Fail(400, "validation_failed", message, details = listOf(path to message))

// ---- Model ------------------------------------------------------------------------------------

internal class Company(val id: String, val slug: String, val name: String, val kind: String, var config: JsonObject) {
    // Maps a role such as started, completed or review to this company's own status key from
    // config.jobs.statusRoles; null when the config leaves it out.
    fun statusRole(k: String): String? = config.o("jobs")?.o("statusRoles")?.s(k)
    fun tracking(): JsonObject = config.o("tracking") ?: JsonObject(emptyMap())
    // A missing timezone defaults to Africa/Lagos, while an unknown or malformed name falls back
    // to UTC.
    fun zone(): ZoneId = runCatching { ZoneId.of(config.o("locale")?.s("timezone") ?: "Africa/Lagos") }.getOrDefault(ZoneOffset.UTC)
    fun status(k: String?): JsonObject? = config.a("jobStatuses").firstOrNull { it.s("key") == k }
    fun permissions(role: String): List<String> = config.a("roles").firstOrNull { it.s("key") == role }?.strs("permissions").orEmpty()
    // A role passes with *, with the exact permission, or with the manage permission of the same
    // area: jobs:manage lets jobs:edit through. A permission without a colon is checked against
    // itself plus :manage.
    fun can(role: String, p: String): Boolean = permissions(role).let { "*" in it || p in it || p.substringBefore(':') + ":manage" in it }
    // Only an explicit field=true on the role counts; an unknown role or a missing flag is not
    // field.
    fun isField(role: String): Boolean = config.a("roles").firstOrNull { it.s("key") == role }?.b("field") == true
    fun serviceType(k: String?): JsonObject? = config.a("serviceTypes").firstOrNull { it.s("key") == k }
    // The first flow that lists the service type wins; a null type matches no flow, since strs
    // never holds null.
    fun approvalFlow(serviceType: String?): JsonObject? = config.a("approvals").firstOrNull { serviceType in it.strs("serviceTypes") }
    fun quality(k: String?): JsonObject? = config.a("waterQuality").firstOrNull { it.s("key") == k }
    fun category(k: String?): JsonObject? = config.o("evidence")?.a("categories")?.firstOrNull { it.s("key") == k }
}

internal class Account(
    val id: String, var email: String, var password: String, var fullName: String, var phone: String?,
    var emailVerified: Boolean, val twoFactor: Boolean,
) {
    var avatarUrl: String? = null
    /** When the office found that mail to the address does not arrive; null while it does. */
    var suppressedAt: Long? = null
    /**
     * Deleted accounts stay in the list, but account() and byEmail() skip them.
     */
    var deleted = false
    var lastCompany: String? = null
}

/**
 * A membership of an account in a company; load makes it active unless the seed gives a status.
 */
internal class Member(val userId: String, val companyId: String, var role: String, var status: String)

internal class Token(val access: String, val refresh: String, val userId: String, val companyId: String?, var expiresAt: Long) {
    var revoked = false
}

/** One stored record: its wire JSON plus where it belongs and when it last changed. */
internal open class Rec(val id: String, val companyId: String, var json: JsonObject, var seq: Long = 0, var owner: String? = null) {
    fun s(k: String) = json.s(k)
    /**
     * Replaces json with a merged copy, so a null value removes that field instead of storing JSON
     * null.
     */
    fun set(vararg p: Pair<String, Any?>) { json = json.with(*p) }
}

internal class Job(id: String, companyId: String, json: JsonObject) : Rec(id, companyId, json) {
    /** Status moves: {from, to, at, by, reasonKey?, note?, returnAt?}. */
    val history = mutableListOf<JsonObject>()
    var approval: JsonObject? = null
    var pending: JsonObject? = null
    /** Set by the office: the next location report answers shouldContinue=false. */
    var stopped = false
}

/**
 * Stock is held in milli-units so fractional quantities fit a Long: 2.5 on hand is stored as 2500.
 */
internal class Item(id: String, companyId: String, json: JsonObject) : Rec(id, companyId, json) {
    /** Milli-units on hand per location id. */
    val stock = LinkedHashMap<String, Long>()
}

/** A mail or code the server would have sent: [kind] is two_factor, delete_account, reset_password or verify_email. */
data class SentMail(val to: String, val kind: String, val code: String, val at: String)

// ---- State ------------------------------------------------------------------------------------

internal class State(seed: JsonObject, val baseUrl: String) {
    /**
     * A shared monitor for callers; the methods of this class do not take it themselves.
     */
    val lock = Any()
    var seq = 0L
    /**
     * Hands out a rising sequence starting at 1, with seq holding the last one given; load stamps
     * records with it in seed order.
     */
    fun next() = ++seq

    val googleClientId = seed.s("googleClientId")
    val theme = seed.o("theme") ?: JsonObject(emptyMap())
    val companies = LinkedHashMap<String, Company>()
    val accounts = mutableListOf<Account>()
    val members = mutableListOf<Member>()
    val tokens = mutableListOf<Token>()
    val challenges = HashMap<String, Pair<String, String>>() // challenge -> (userId, code)
    val googleTokens = HashMap<String, String>() // id token -> email
    val mails = mutableListOf<SentMail>()
    val clients = LinkedHashMap<String, Rec>()
    val sites = LinkedHashMap<String, Rec>()
    val assets = LinkedHashMap<String, Rec>()
    val locations = LinkedHashMap<String, Rec>()
    val items = LinkedHashMap<String, Item>()
    val jobs = LinkedHashMap<String, Job>()
    val notes = mutableListOf<Rec>()
    val parts = LinkedHashMap<String, Rec>()
    val readings = LinkedHashMap<String, Rec>()
    val files = LinkedHashMap<String, Rec>()
    val bytes = HashMap<String, ByteArray>()
    val mime = HashMap<String, String?>()
    val notices = mutableListOf<Rec>()
    val anns = mutableListOf<Rec>()
    val receipts = LinkedHashMap<Pair<String, String>, MutableMap<String, String>>() // (annId, userId) -> action -> at
    val removals = mutableListOf<Triple<String, String, Long>>() // jobId, userId, seq
    val pushed = HashMap<String, JsonObject>() // mutation id -> settled result
    val rejections = mutableListOf<Rec>()
    val points = mutableListOf<JsonObject>()
    val events = mutableListOf<JsonObject>()
    val devices = LinkedHashMap<String, String>() // push token -> userId
    /**
     * Starts as a plain ok status with no notices.
     */
    var policy: JsonObject = obj("status" to "ok")

    /**
     * This block must stay below the fields, because Kotlin runs initialisers in text order and
     * load fills those collections; placed earlier, it would find them still null.
     */
    init { load(seed) }

    fun now() = System.currentTimeMillis()
    /**
     * A null id matches nothing, and deleted accounts are never returned.
     */
    fun account(id: String?) = accounts.firstOrNull { it.id == id && !it.deleted }
    /**
     * The asked address is trimmed and compared ignoring case, but the stored one is not trimmed.
     */
    fun byEmail(email: String?) = accounts.firstOrNull { it.email.equals(email?.trim(), true) && !it.deleted }
    /**
     * A null companyId matches no membership, because every Member has a company.
     */
    fun member(userId: String, companyId: String?) = members.firstOrNull { it.userId == userId && it.companyId == companyId }
    /**
     * Accepts a slug or an id; an unknown one throws IllegalStateException rather than giving
     * null.
     */
    fun company(slugOrId: String) = companies.values.firstOrNull { it.slug == slugOrId || it.id == slugOrId }
        ?: error("no company $slugOrId")

    /**
     * Builds the state from the seed in one pass: accounts first, so that memberships, assignees
     * and authors can be found by email, then each company with its records, jobs, notes, notices
     * and announcements. Relative times are all resolved against the one start instant, so they
     * agree with each other.
     */
    private fun load(seed: JsonObject) {
        // Each company's config is the shared base with its own keys laid over it; a company key
        // replaces the base key whole, with no deep merge.
        val base = seed.o("config") ?: JsonObject(emptyMap())
        val start = now()
        // minutesAgo 90 gives an instant 5,400,000 ms before start; a missing value gives start
        // itself.
        fun ago(o: JsonObject) = iso(start - ((o.d("minutesAgo") ?: 0.0) * 60_000).toLong())
        for (a in seed.a("accounts")) {
            // id, email and password are required, and the !! throws if one is missing; fullName
            // defaults to empty, and emailVerified and twoFactor are true only when the seed says
            // true.
            accounts += Account(a.s("id")!!, a.s("email")!!, a.s("password")!!, a.s("fullName").orEmpty(), a.s("phone"),
                a.b("emailVerified") == true, a.b("twoFactor") == true)
        }
        for (c in seed.a("companies")) {
            val company = Company(c.s("id")!!, c.s("slug")!!, c.s("name")!!, c.s("kind").orEmpty(),
                JsonObject(base + (c.o("config") ?: JsonObject(emptyMap()))))
            companies[company.id] = company
            // Memberships sit under each account in the seed and name the company by slug, so they
            // are collected per company; a membership without a role throws.
            for (a in seed.a("accounts")) for (m in a.a("memberships").filter { it.s("company") == company.slug }) {
                members += Member(a.s("id")!!, company.id, m.s("role")!!, m.s("status") ?: "active")
            }
            val cid = company.id
            val zone = company.zone()
            // A day offset becomes a wall-clock time in the company's zone: day 1 at 14:30 means
            // tomorrow at 14:30 local time. A missing or unreadable time means 09:00, and a null
            // day gives null.
            fun local(day: Double?, at: String?): String? = day?.let {
                val t = runCatching { LocalTime.parse(at ?: "09:00") }.getOrDefault(LocalTime.of(9, 0))
                iso(LocalDate.now(zone).plusDays(it.toLong()).atTime(t).atZone(zone).toInstant().toEpochMilli())
            }
            // Records keep their seed JSON as it is and take sequence numbers in load order; a
            // later record with the same id replaces the earlier one.
            c.a("clients").forEach { clients[it.s("id")!!] = Rec(it.s("id")!!, cid, it, next()) }
            c.a("sites").forEach { sites[it.s("id")!!] = Rec(it.s("id")!!, cid, it, next()) }
            c.a("assets").forEach { assets[it.s("id")!!] = Rec(it.s("id")!!, cid, it, next()) }
            c.a("locations").forEach { locations[it.s("id")!!] = Rec(it.s("id")!!, cid, it, next()) }
            for (i in c.a("items")) {
                // Stock is removed from the item's JSON and kept in Item.stock in milli-units: 2.5
                // becomes 2500, 0.0005 rounds to 1, and a primitive that is not a number counts as
                // 0.
                val item = Item(i.s("id")!!, cid, i.with("stock" to null))
                i.o("stock")?.forEach { (loc, q) -> item.stock[loc] = Math.round(((q as JsonPrimitive).doubleOrNull ?: 0.0) * 1000) }
                items[item.id] = item
            }
            for (j in c.a("jobs")) {
                // Only the listed fields are copied, so other keys in the seed job are dropped;
                // priority defaults to normal, and obj leaves out nulls, so a job with no assignee
                // has no assignedTo key.
                val job = Job(j.s("id")!!, cid, obj(
                    "id" to j.s("id"), "number" to j.s("number"), "siteId" to j.s("siteId"), "assetId" to j.s("assetId"),
                    "serviceType" to j.s("serviceType"), "status" to j.s("status"), "priority" to (j.s("priority") ?: "normal"),
                    "summary" to j.s("summary"), "scheduledAt" to local(j.d("day"), j.s("at")),
                    "assignedTo" to byEmail(j.s("assignee"))?.id, "checklistResults" to (j.o("checklist") ?: JsonObject(emptyMap())),
                    "signedBy" to j.s("signedBy"), "awayReasonKey" to j.s("awayReasonKey"), "awayNote" to j.s("awayNote"),
                    "returnAt" to local(j.d("returnDay"), j.s("returnAt")),
                ))
                // clientId is taken from the job's site, not from the seed job; with an unknown
                // site the key is removed.
                job.set("clientId" to sites[job.s("siteId")]?.s("clientId"))
                // A seeded checklist is dated one hour (3,600,000 ms) before start.
                if (j.o("checklist") != null) job.set("checklistUpdatedAt" to iso(start - 3_600_000))
                // from carries the previous move's target, so the first move has no from and each
                // later move starts where the one before it ended.
                var from: String? = null
                for (h in j.a("history")) {
                    val at = ago(h)
                    // Every seeded move is credited to the job's assignee.
                    job.history += obj("from" to from, "to" to h.s("to"), "at" to at, "by" to job.s("assignedTo"),
                        "reasonKey" to h.s("reasonKey"), "note" to h.s("note"))
                    // startedAt keeps the first move into the started status, while completedAt is
                    // overwritten by each move into completed, so it ends up as the last one.
                    if (h.s("to") == company.statusRole("started") && job.s("startedAt") == null) job.set("startedAt" to at)
                    if (h.s("to") == company.statusRole("completed")) job.set("completedAt" to at)
                    from = h.s("to")
                }
                val flow = company.approvalFlow(job.s("serviceType"))
                val sentBack = j.o("sentBack")
                // A sentBack entry gives a first round that is already rejected, with its comment,
                // decider name and time; otherwise a job in the review status gets a pending first
                // round, and any other job gets none.
                if (sentBack != null) {
                    job.approval = approval(flow, "sent_back", 1, "rejected", sentBack.s("comment"), byEmail(sentBack.s("by"))?.fullName, ago(sentBack))
                } else if (job.s("status") == company.statusRole("review")) {
                    job.approval = approval(flow, "pending", 1, "pending", null, null, null)
                }
                // Every seeded job gets updatedAt = start, and its seq is taken after the
                // company's clients, sites, assets and locations.
                job.set("updatedAt" to iso(start))
                job.seq = next()
                jobs[job.id] = job
            }
            for (n in c.a("notes")) {
                val author = byEmail(n.s("author"))
                // noteJson looks for replyTo among the notes added so far, so a reply quotes its
                // parent only if the parent comes earlier in the seed.
                notes += Rec(n.s("id")!!, cid, noteJson(n.s("id")!!, n.s("jobId")!!, n.s("body")!!, false, n.s("replyTo"), author, cid, ago(n)))
            }
            for (n in c.a("notifications")) {
                // A jobRef gives one reference whose key and label are the job's number; for an
                // unknown job only the id and kind remain.
                val refs = n.s("jobRef")?.let { id -> listOf(obj("id" to id, "key" to jobs[id]?.s("number"), "kind" to "job", "label" to jobs[id]?.s("number"))) }
                // owner is the recipient account found by email; critical and read default to
                // false.
                notices += Rec(n.s("id")!!, cid, obj("id" to n.s("id"), "event" to n.s("event"), "title" to n.s("title"), "body" to n.s("body"),
                    "link" to n.s("link"), "critical" to (n.b("critical") == true), "read" to (n.b("read") == true), "createdAt" to ago(n),
                    "meta" to obj("type" to n.s("event"), "refs" to (refs ?: emptyList()))), owner = byEmail(n.s("to"))?.id)
            }
            for (a in c.a("announcements")) {
                // minutesAgo is replaced by createdAt and startsAt, both set to the same resolved
                // instant.
                anns += Rec(a.s("id")!!, cid, a.with("minutesAgo" to null, "createdAt" to ago(a), "startsAt" to ago(a)))
            }
        }
    }

    /**
     * The approval has one office step whose status is step; the flow is cut down to its key and
     * label, and null arguments are left out by obj.
     */
    fun approval(flow: JsonObject?, status: String, round: Int, step: String, comment: String?, by: String?, at: String?) = obj(
        "flow" to flow?.let { obj("key" to it.s("key"), "label" to it.s("label")) }, "status" to status, "round" to round,
        "steps" to listOf(obj("key" to "office", "label" to "Office review", "by" to "staff", "status" to step,
            "decidedByName" to by, "decidedAt" to at, "comment" to comment)),
    )

    fun noteJson(id: String, jobId: String, body: String, clientVisible: Boolean, replyTo: String?, author: Account?, companyId: String, at: String): JsonObject {
        // The quote's snippet is the first 120 characters of the parent's body; actorRole is the
        // author's role in this company and is left out when there is no membership.
        val parent = replyTo?.let { r -> notes.firstOrNull { it.id == r } }
        return obj(
            "id" to id, "jobId" to jobId, "kind" to "note", "at" to at, "actorName" to author?.fullName, "title" to "Note",
            "body" to body, "clientVisible" to clientVisible, "actorRole" to author?.let { member(it.id, companyId)?.role },
            "replyToId" to replyTo, "data" to obj("replyTo" to replyTo),
            "quote" to parent?.let { obj("noteId" to it.id, "snippet" to it.s("body")?.take(120), "authorName" to it.s("actorName"), "authorRole" to it.s("actorRole")) },
        )
    }

    // ---- Wire shapes ------------------------------------------------------------------------

    fun tenantJson(m: Member): JsonObject {
        // Throws if the membership names a company that is not in the state.
        val c = companies[m.companyId]!!
        return obj("id" to c.id, "slug" to c.slug, "name" to c.name, "role" to m.role, "status" to m.status,
            "kind" to c.kind, "technician" to c.isField(m.role))
    }

    fun userJson(a: Account) = obj("id" to a.id, "email" to a.email, "fullName" to a.fullName)

    /**
     * Suppression wins over verification: a suppressed address reports suppressed even when it is
     * verified.
     */
    fun emailStatus(a: Account) = when {
        a.suppressedAt != null -> obj("status" to "suppressed", "since" to iso(a.suppressedAt!!), "reason" to "email_cannot_receive", "mustCorrect" to true)
        a.emailVerified -> obj("status" to "verified")
        else -> obj("status" to "unverified")
    }

    fun profileJson(a: Account): JsonObject {
        // missing lists the blank fields in the order fullName, phone, avatar; complete is true
        // only when that list is empty.
        val missing = listOfNotNull("fullName".takeIf { a.fullName.isBlank() }, "phone".takeIf { a.phone.isNullOrBlank() },
            "avatar".takeIf { a.avatarUrl == null })
        return obj("id" to a.id, "email" to a.email, "fullName" to a.fullName, "phone" to a.phone, "avatarUrl" to a.avatarUrl,
            "emailVerified" to a.emailVerified, "missing" to missing, "complete" to missing.isEmpty(), "emailStatus" to emailStatus(a))
    }

    fun jobJson(j: Job): JsonObject {
        val site = sites[j.s("siteId")]
        // Display names are added from the referenced records on each call and not stored; an
        // unknown client or site gives an empty name, while an unknown asset or assignee removes
        // the key.
        return j.json.with(
            "clientName" to clients[j.s("clientId")]?.s("name").orEmpty(), "siteName" to site?.s("name").orEmpty(),
            "assetName" to assets[j.s("assetId")]?.s("name"), "assigneeName" to account(j.s("assignedTo"))?.fullName,
            "visitCount" to visitLegs(j).size,
        )
    }

    /** Visits: each trip or arrival opens a leg; a pause, review or finish closes it. */
    fun visitLegs(j: Job): List<JsonObject> {
        // Which statuses count as travel, started or paused comes from the company's config; the
        // history is walked in order with at most one open leg.
        val c = companies[j.companyId]!!
        val trip = c.tracking().strs("activeStatuses")
        val started = c.statusRole("started")
        val legs = mutableListOf<JsonObject>()
        var open: JsonObject? = null
        for (h in j.history) {
            val to = h.s("to"); val at = h.s("at")
            when {
                // A travel status closes any open leg without a leftAt, then opens a new leg
                // numbered after the ones already closed.
                to in trip -> { open?.let { legs += it.with("open" to false) }; open = obj("number" to legs.size + 1, "headedAt" to at, "open" to true) }
                to == started -> {
                    // Arriving without a prior trip opens a leg there; only a leg's first arrival
                    // sets arrivedAt, so a later started move on the same leg changes nothing.
                    val leg = open ?: obj("number" to legs.size + 1, "open" to true)
                    open = if (leg.s("arrivedAt") == null) leg.with("arrivedAt" to at) else leg
                }
                // Any other status closes the open leg: arriving at 10:00:00 and pausing at
                // 10:45:30 gives onSiteSec 2730 and kind paused, and any status other than paused
                // counts as finished. With no open leg, such a status is ignored.
                open != null -> {
                    val arrived = parseIso(open.s("arrivedAt"))
                    val left = parseIso(at)
                    legs += open.with("leftAt" to at, "open" to false, "endedTo" to to, "kind" to if (to == c.statusRole("paused")) "paused" else "finished",
                        "onSiteSec" to if (arrived != null && left != null) ((left - arrived) / 1000).toInt() else null,
                        "reasonKey" to h.s("reasonKey"), "note" to h.s("note"), "returnAt" to h.s("returnAt"))
                    open = null
                }
            }
        }
        // A leg still open at the end of the history is returned with open=true.
        open?.let { legs += it }
        return legs
    }

    fun readingJson(companyId: String, id: String, jobId: String?, assetId: String?, parameter: String, value: Double, takenAt: String): JsonObject {
        val q = companies[companyId]!!.quality(parameter)
        // A band counts only when it gives both bounds; a missing min or max defaults to an
        // extreme that practically no value can pass.
        fun inside(b: JsonObject?) = b != null && value >= (b.d("min") ?: Double.MAX_VALUE) && value <= (b.d("max") ?: -Double.MAX_VALUE)
        // Bands are tried in the order excellent, good, fair, so overlaps go to the better band:
        // with excellent 6.8–7.2 and good 6.5–8.5, 7.0 is excellent, 8.0 is good and 9.0 is poor.
        // With no bands defined, status is null.
        val status = when {
            q == null || (q.o("excellent") == null && q.o("good") == null && q.o("fair") == null) -> null
            inside(q.o("excellent")) -> "excellent"
            inside(q.o("good")) -> "good"
            inside(q.o("fair")) -> "fair"
            else -> "poor"
        }
        // decimals is truncated to an Int, and obj leaves out label, unit, decimals and status
        // when they are null.
        return obj("id" to id, "assetId" to assetId, "jobId" to jobId, "parameter" to parameter, "value" to value, "takenAt" to takenAt,
            "label" to q?.s("label"), "unit" to q?.s("unit"), "decimals" to q?.d("decimals")?.toInt(), "status" to status)
    }
}

/**
 * The path is relative to the working directory, so the process must run from the folder that
 * holds stubs/; a missing file throws.
 */
internal fun loadSeed(): JsonObject = json.parseToJsonElement(File("stubs/server/seed.json").readText()).jsonObject
