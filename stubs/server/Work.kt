// Stand-in for the company's field-service API server: sync, jobs, uploads, inventory and
// tracking, worked out from the request and the in-memory state (see StubServer.kt).
package stubs.server

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** A push refusal; [reason] is what the app reads. */
private fun refuse(reason: String, message: String, current: JsonObject? = null): Nothing =
    throw Fail(409, reason, message, reason, data = current)

internal fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
    return r * 2 * atan2(sqrt(a), sqrt(1 - a))
}

internal class Work(private val st: State, private val live: Live) {
    private class Removal(val jobId: String, val userId: String, val companyId: String, val seq: Long)
    private val removals = mutableListOf<Removal>()
    private val deleted = mutableSetOf<String>()

    fun route(c: Call): Any? = when {
        c.at("GET", "sync/health") -> obj("ok" to true, "contract" to "v2")
        c.at("GET", "sync/pull") -> pull(c)
        c.at("POST", "sync/push") -> push(c)
        c.at("GET", "sync/rejections") -> st.rejections.filter { it.owner == c.user.id && it.companyId == c.company.id }
            .also { st.rejections -= it.toSet() }.map { it.json } // each handed to the phone once
        c.at("GET", "jobs/*") -> full(c, mine(c))
        c.at("GET", "jobs/*/timeline") -> timeline(mine(c))
        c.at("GET", "jobs/*/files") -> mine(c).let { j -> st.files.values.filter { it.s("jobId") == j.id && it.s("kind") == "photo" && it.json.b("current") != false }.map { it.json } }
        c.at("GET", "jobs/*/signatures") -> mine(c).let { j -> st.files.values.filter { it.s("jobId") == j.id && it.s("kind") == "signature" }.map { it.json } }
        c.at("GET", "jobs/*/parts") -> mine(c).let { j -> st.parts.values.filter { it.s("jobId") == j.id }.map { it.json } }
        c.at("GET", "jobs/*/visits") -> visits(mine(c))
        c.at("POST", "jobs/*/notes") -> note(c, mine(c), c.body, uuid())
        c.at("POST", "jobs/*/files") -> photo(c, mine(c), null)
        c.at("POST", "files/*/versions") -> {
            val old = st.files[c.args[0]]?.takeIf { it.s("kind") == "photo" && it.companyId == c.company.id }
                ?: throw Fail(404, "not_found", "This photo is gone.")
            photo(c, mine(c, old.s("jobId")!!), old)
        }
        c.at("POST", "jobs/*/signatures") -> signature(c, mine(c))
        c.at("GET", "inventory/items") -> items(c)
        c.at("GET", "inventory/locations") -> st.locations.values.filter { it.companyId == c.company.id }.map { it.json }
        c.at("POST", "tracking/location") -> report(c)
        c.at("POST", "tracking/events") -> events(c)
        c.at("GET", "tracking/policy") -> {
            if (c.company.config.o("modules")?.b("tracking") == false) throw Fail(404, "not_found", "Tracking is off for this company.")
            policy(c.company)
        }
        c.at("GET", "tracking/jobs/*/site-check") -> siteCheck(c, mine(c))
        c.at("POST", "sites/*/position-from-device") -> position(c)
        else -> NoRoute
    }

    /** The job in the path (or [id]) when it is this technician's, else 404. */
    private fun mine(c: Call, id: String = c.args[0]): Job =
        st.jobs[id]?.takeIf { it.companyId == c.company.id && it.s("assignedTo") == c.user.id }
            ?: throw Fail(404, "not_found", "This job was removed or is no longer yours.")

    // ---- Changes the office or the app make -------------------------------------------------------

    fun touch(j: Job, by: String?, action: String = "updated", parts: List<String>? = null) {
        j.seq = st.next()
        j.set("updatedAt" to iso(st.now()))
        live.change(listOf(j.s("assignedTo")), j.companyId, "jobs", action, j.id, by, parts)
    }

    fun assign(j: Job, userId: String?) {
        val old = j.s("assignedTo")
        if (old == userId) return
        j.set("assignedTo" to userId)
        j.stopped = false
        if (old != null) {
            removals += Removal(j.id, old, j.companyId, st.next())
            live.change(listOf(old), j.companyId, "jobs", "updated", j.id, null)
        }
        touch(j, null)
    }

    fun delete(j: Job) {
        st.jobs.remove(j.id)
        deleted += j.id
        j.s("assignedTo")?.let { removals += Removal(j.id, it, j.companyId, st.next()) }
        live.change(listOf(j.s("assignedTo")), j.companyId, "jobs", "deleted", j.id, null)
    }

    /** Moves the job to [to], keeping the visit history, pause details and approval round in step. */
    fun move(j: Job, to: String, by: String?, reasonKey: String?, note: String?, scheduledAt: String?, returnAt: String?, position: JsonObject? = null) {
        val co = st.companies[j.companyId]!!
        val now = iso(st.now())
        j.history += obj("from" to j.s("status"), "to" to to, "at" to now, "by" to by, "reasonKey" to reasonKey, "note" to note,
            "returnAt" to returnAt, "position" to position)
        val paused = to == co.statusRole("paused")
        j.set("status" to to, "awayReasonKey" to reasonKey.takeIf { paused }, "awayNote" to note.takeIf { paused }, "returnAt" to returnAt.takeIf { paused })
        scheduledAt?.let { j.set("scheduledAt" to it) }
        if (to == co.statusRole("started") && j.s("startedAt") == null) j.set("startedAt" to now)
        if (to == co.statusRole("completed")) j.set("completedAt" to now)
        val flow = co.approvalFlow(j.s("serviceType"))
        if (to == co.statusRole("review")) {
            val old = j.approval
            val history = old?.a("history").orEmpty() + listOfNotNull(old?.let { obj("round" to it["round"], "steps" to it["steps"]) })
            j.approval = st.approval(flow, "pending", (old?.s("round")?.toIntOrNull() ?: 0) + 1, "pending", null, null, null).with("history" to history)
        } else if (to == co.statusRole("completed") && j.approval?.s("status") == "pending") {
            j.approval = j.approval!!.with("status" to "approved", "steps" to j.approval!!.a("steps").map { it.with("status" to "approved", "decidedAt" to now) })
        }
        j.pending = null
        j.stopped = false
    }

    // ---- Sync ---------------------------------------------------------------------------------------

    private fun pull(c: Call): JsonObject {
        val cursor = c.q("cursor")
        val since = if (cursor == null) 0L else cursor.toLongOrNull()?.takeIf { it in 0..st.seq }
            ?: invalid("cursor", "This sync position is not known. Start again without it.")
        val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 200
        val mine = st.jobs.values.filter { it.companyId == c.company.id && it.s("assignedTo") == c.user.id }
        val ids = mine.map { it.id }.toSet()
        val siteIds = mine.mapNotNull { it.s("siteId") }.toSet()
        val clientIds = mine.mapNotNull { it.s("clientId") }.toSet()
        val changes = mutableListOf<Pair<String, Rec>>()
        mine.filter { it.seq > since }.forEach { changes += "jobs" to it }
        st.parts.values.filter { it.s("jobId") in ids && it.seq > since }.forEach { changes += "parts" to it }
        st.readings.values.filter { it.s("jobId") in ids && it.seq > since }.forEach { changes += "readings" to it }
        st.sites.values.filter { it.id in siteIds && it.seq > since }.forEach { changes += "sites" to it }
        st.clients.values.filter { it.id in clientIds && it.seq > since }.forEach { changes += "clients" to it }
        removals.filter { it.userId == c.user.id && it.companyId == c.company.id && it.seq > since && it.jobId !in ids }
            .forEach { changes += "removedJobIds" to Rec(it.jobId, it.companyId, obj(), it.seq) }
        changes.sortBy { it.second.seq }
        val page = changes.take(limit)
        val more = changes.size > limit
        val jobs = page.filter { it.first == "jobs" }.map { it.second as Job }
        // A job on the page brings its site and client, whatever their own change time.
        val sites = (page.filter { it.first == "sites" }.map { it.second } + jobs.mapNotNull { st.sites[it.s("siteId")] }).distinct()
        val clients = (page.filter { it.first == "clients" }.map { it.second } + jobs.mapNotNull { st.clients[it.s("clientId")] }).distinct()
        return obj("cursor" to (if (more) page.last().second.seq else st.seq).toString(), "hasMore" to more, "serverTime" to iso(st.now()),
            "jobs" to jobs.map(st::jobJson), "sites" to sites.map { it.json }, "clients" to clients.map { it.json },
            "removedJobIds" to page.filter { it.first == "removedJobIds" }.map { it.second.id },
            "readings" to page.filter { it.first == "readings" }.map { it.second.json },
            "parts" to page.filter { it.first == "parts" }.map { it.second.json })
    }

    private fun push(c: Call): JsonObject {
        val list = c.body["mutations"] as? JsonArray ?: invalid("mutations", "Send a list of changes.")
        if (list.size > 100) invalid("mutations", "At most 100 changes at a time.")
        return obj("results" to list.map { pushOne(c, it as? JsonObject ?: obj()) })
    }

    private fun pushOne(c: Call, m: JsonObject): JsonObject {
        val id = m.s("id") ?: return obj("id" to "", "status" to "rejected", "error" to obj("code" to "validation_failed", "message" to "A change has no id."))
        st.pushed[id]?.let { return it.with("duplicate" to true) }
        val type = m.s("type").orEmpty()
        val p = m.o("payload") ?: obj()
        val needs = m.o("needs")
        val missing = (needs?.strs("files").orEmpty() + needs?.strs("signatures").orEmpty()).filter { it !in st.files }
        if (missing.isNotEmpty()) {
            return obj("id" to id, "status" to "waiting", "error" to obj("code" to "waiting_for_files", "reason" to "waiting_for_files",
                "message" to "Waiting for ${missing.size} upload(s)."))
        }
        val result = try {
            val extra = when (type) {
                "job.transition" -> transition(c, p, false)
                "job.finish" -> transition(c, p, true)
                "job.checklist" -> checklist(c, p)
                "job.note" -> { note(c, target(c, p), p, id); null }
                "job.part" -> part(c, p, id)
                "reading.record", "job.reading" -> reading(c, p, id)
                else -> refuse("invalid", "The office does not know the change type '$type'.")
            }
            obj("id" to id, "status" to "applied", "pendingRequest" to extra?.b("pendingRequest"))
        } catch (f: Fail) {
            val reason = f.reason ?: f.code
            if (reason != "already_done") {
                st.rejections += Rec(id, c.company.id, obj("id" to id, "type" to type, "reason" to reason, "message" to f.message,
                    "jobId" to p.s("jobId"), "payload" to p, "deviceCreatedAt" to m.s("createdAt"), "rejectedAt" to iso(st.now())), owner = c.user.id)
            }
            obj("id" to id, "status" to "rejected", "error" to obj("code" to f.code, "message" to f.message, "reason" to reason, "current" to f.data,
                "details" to f.details.takeIf { it.isNotEmpty() }?.map { obj("path" to it.first, "message" to it.second) }))
        }
        st.pushed[id] = result
        return result
    }

    private fun target(c: Call, p: JsonObject): Job {
        val id = p.s("jobId")
        val j = st.jobs[id]?.takeIf { it.companyId == c.company.id }
            ?: if (id in deleted) refuse("job_removed", "This job was removed.") else refuse("not_found", "This job does not exist.")
        if (j.s("assignedTo") != c.user.id) refuse("job_reassigned", "This job was given to someone else.")
        return j
    }

    /** Refuses changes to a closed, cancelled or awaiting-approval job. */
    private fun open(c: Call, j: Job) {
        val def = c.company.status(j.s("status"))
        if (def?.b("terminal") == true) {
            if (def.s("tone") == "danger") refuse("job_cancelled", "This job was cancelled.") else refuse("job_closed", "This job is closed.")
        }
        if (j.s("status") == c.company.statusRole("review")) refuse("awaiting_approval", "This job is waiting for approval.")
    }

    private fun transition(c: Call, p: JsonObject, finish: Boolean): JsonObject? {
        val j = target(c, p)
        val co = c.company
        val cur = j.s("status")!!
        val to = if (finish) co.statusRole(if (co.approvalFlow(j.s("serviceType")) != null) "review" else "completed")!!
        else p.s("to") ?: invalid("to", "Say which status to move to.")
        val t = co.config.a("jobTransitions").firstOrNull { it.s("from") == cur && it.s("to") == to }
        if ((p.s("fromStatus") ?: cur) != cur || (t == null && cur == to)) {
            if (cur == to) refuse("already_done", "The job is already ${co.status(to)?.s("label") ?: to}.")
            open(c, j)
            refuse("job_changed", "The job is now ${co.status(cur)?.s("label") ?: cur}.", st.jobJson(j))
        }
        if (t == null) { open(c, j); refuse("invalid", "A job cannot move from $cur to $to.") }
        val role = c.member.role
        val direct = role in t.strs("roles")
        if (!direct && role !in t.strs("requestRoles")) refuse("permission_denied", "Your role cannot make this move.")
        val reasonKey = p.s("reasonKey")
        if (t.s("reason") == "required" && reasonKey.isNullOrBlank()) invalid("reasonKey", "Choose a reason.")
        if (reasonKey != null && t["reasons"] != null && reasonKey !in t.strs("reasons")) invalid("reasonKey", "This reason does not fit this move.")
        val scheduledAt = p.s("scheduledAt")
        if (t.b("reschedule") == true && parseIso(scheduledAt) == null) invalid("scheduledAt", "Choose the new time.")
        if (t.s("returnAt") == "required" && parseIso(p.s("returnAt")) == null) invalid("returnAt", "Say when you will be back.")
        if (direct && (to == co.statusRole("completed") || to == co.statusRole("review"))) {
            val missing = missing(co, j)
            if (missing.isNotEmpty()) throw Fail(409, "incomplete", "Still missing: ${missing.joinToString()}.", "incomplete",
                details = missing.map { "job" to it })
        }
        if (!direct) {
            if (j.pending != null) refuse("conflict", "A request for this job is already waiting for a decision.")
            j.pending = obj("id" to uuid(), "toStatus" to to, "reasonKey" to reasonKey, "note" to p.s("note"),
                "requestedByName" to c.user.fullName, "createdAt" to iso(st.now()), "scheduledAt" to scheduledAt)
            touch(j, c.user.id)
            return obj("pendingRequest" to true)
        }
        move(j, to, c.user.id, reasonKey, p.s("note"), scheduledAt.takeIf { t.b("reschedule") == true }, p.s("returnAt"), p.o("position"))
        touch(j, c.user.id)
        return null
    }

    /** What stands between the job and finishing: required checklist lines, signature, evidence photos. */
    private fun missing(co: Company, j: Job): List<String> {
        val type = co.serviceType(j.s("serviceType"))
        val photos = st.files.values.filter { it.s("jobId") == j.id && it.s("kind") == "photo" && it.json.b("current") != false }
            .groupingBy { it.s("category") }.eachCount()
        val signed = !j.s("signedBy").isNullOrBlank() || st.files.values.any { it.s("jobId") == j.id && it.s("kind") == "signature" }
        val results = j.json.o("checklistResults") ?: obj()
        val template = co.config.a("checklistTemplates").firstOrNull { it.s("key") == type?.s("checklistTemplateKey") }
        val out = mutableListOf<String>()
        for (item in template?.a("items").orEmpty().filter { it.b("required") == true }) {
            val v = results[item.s("key")!!] as? JsonPrimitive
            val ok = when (item.s("type")) {
                "number" -> v != null && !v.isString && v.doubleOrNull != null
                "check" -> v?.booleanOrNull == true
                "photo" -> (photos[item.s("evidenceCategory") ?: "after"] ?: 0) > 0
                "signature" -> signed
                else -> v != null && v.isString && v.content.isNotBlank()
            }
            if (!ok) out += item.s("label").orEmpty()
        }
        if (type?.b("requiresSignature") == true && !signed) out += "the client's signature"
        for (r in type?.a("evidence").orEmpty()) {
            val need = r.d("min")?.toInt() ?: 1
            if ((photos[r.s("category")] ?: 0) < need) out += "$need photo(s) under ${co.category(r.s("category"))?.s("label") ?: r.s("category")}"
        }
        return out
    }

    private fun checklist(c: Call, p: JsonObject): JsonObject? {
        val j = target(c, p)
        open(c, j)
        if (!c.company.can(c.member.role, "jobs:update")) refuse("permission_denied", "Your role cannot fill in checklists.")
        val results = p.o("results") ?: invalid("results", "The checklist has no answers.")
        val stamp = j.s("checklistUpdatedAt")
        if (stamp != null && p.s("baseChecklistAt") != stamp) refuse("newer_version", "Someone saved this checklist after you.", st.jobJson(j))
        j.set("checklistResults" to results, "signedBy" to (p.s("signedBy") ?: j.s("signedBy")), "checklistUpdatedAt" to iso(st.now()))
        touch(j, c.user.id, parts = listOf("checklist"))
        return null
    }

    private fun note(c: Call, j: Job, p: JsonObject, fallbackId: String): JsonObject {
        val body = p.s("body")?.trim()
        if (body.isNullOrEmpty()) invalid("body", "Write something first.")
        val id = p.s("id") ?: fallbackId
        st.notes.firstOrNull { it.id == id }?.let { return it.json }
        val replyTo = p.s("replyTo") ?: p.s("replyToId")
        if (replyTo != null && st.notes.none { it.id == replyTo && it.s("jobId") == j.id }) invalid("replyTo", "The note you answered is gone.")
        val n = Rec(id, j.companyId, st.noteJson(id, j.id, body, p.b("clientVisible") == true, replyTo, c.user, j.companyId, iso(st.now())))
        st.notes += n
        live.change(listOf(j.s("assignedTo")), j.companyId, "jobs", "updated", j.id, c.user.id, listOf("notes"))
        return n.json
    }

    private fun part(c: Call, p: JsonObject, mutationId: String): JsonObject? {
        val j = target(c, p)
        val co = c.company
        val inv = co.config.o("inventory") ?: obj()
        fun workable() {
            open(c, j)
            if (j.s("status") !in inv.strs("partsStatuses")) refuse("parts_locked", "This job does not take parts now.")
            if (!co.can(c.member.role, "jobs:parts")) refuse("permission_denied", "Your role cannot record parts.")
        }
        val now = iso(st.now())
        when (p.s("action")) {
            "add", "record" -> {
                val id = p.s("id") ?: mutationId
                if (id in st.parts) return null
                workable()
                val qty = p.d("quantityMilli")?.toLong() ?: p.d("quantity")?.let { Math.round(it * 1000) } ?: invalid("quantity", "Enter a quantity.")
                if (qty <= 0) invalid("quantity", "The quantity must be more than zero.")
                val item = p.s("itemId")?.let { i -> st.items[i]?.takeIf { it.companyId == co.id } ?: refuse("not_found", "This item is not in the catalogue.") }
                val unit = item?.s("unit") ?: p.s("unit") ?: "each"
                val unitDef = inv.a("units").firstOrNull { it.s("key") == unit }
                if (unitDef?.b("allowDecimals") != true && qty % 1000 != 0L) invalid("quantity", "Use whole numbers for ${unitDef?.s("label") ?: unit}.")
                var loc: Rec? = null
                if (item != null) {
                    val locId = p.s("locationId")
                    if (locId == null && inv.b("requireLocationForParts") == true) invalid("locationId", "Choose where the part came from.")
                    loc = locId?.let { l -> st.locations[l]?.takeIf { it.companyId == co.id } ?: refuse("not_found", "This stock location does not exist.") }
                    if (loc != null) {
                        val have = item.stock[loc.id] ?: 0L
                        if (have < qty) refuse("no_stock", "Only ${have / 1000.0} ${unitDef?.s("label") ?: unit} left at ${loc.s("name")}.")
                        item.stock[loc.id] = have - qty
                    }
                } else if (p.s("description").isNullOrBlank()) invalid("description", "Describe the part.")
                st.parts[id] = Rec(id, co.id, obj("id" to id, "jobId" to j.id, "itemId" to item?.id, "itemCode" to item?.s("code"),
                    "description" to (item?.s("name") ?: p.s("description")!!.trim()), "unit" to unit, "unitLabel" to unitDef?.s("label"),
                    "quantityMilli" to qty, "locationId" to loc?.id, "locationName" to loc?.s("name"), "note" to p.s("note"),
                    "usedAt" to now, "billed" to false, "updatedAt" to now), st.next())
            }
            "remove" -> {
                val part = st.parts[p.s("partId") ?: p.s("id")]?.takeIf { it.s("jobId") == j.id } ?: refuse("not_found", "This part is not on the job.")
                if (part.s("removedAt") != null) refuse("already_done", "This part was already removed.")
                if (part.json.b("billed") == true) refuse("part_billed", "This part is already billed.")
                workable()
                val item = st.items[part.s("itemId")]
                val loc = part.s("locationId")
                if (item != null && loc != null) item.stock[loc] = (item.stock[loc] ?: 0L) + (part.json.d("quantityMilli") ?: 0.0).toLong()
                part.set("removedAt" to now, "removedReason" to p.s("reason"), "updatedAt" to now)
                part.seq = st.next()
            }
            else -> invalid("action", "Unknown part action.")
        }
        live.change(listOf(j.s("assignedTo")), j.companyId, "jobs", "updated", j.id, c.user.id, listOf("parts"))
        return null
    }

    private fun reading(c: Call, p: JsonObject, mutationId: String): JsonObject? {
        val j = target(c, p)
        val id = p.s("id") ?: mutationId
        if (id in st.readings) return null
        open(c, j)
        if (!c.company.can(c.member.role, "readings:create")) refuse("permission_denied", "Your role cannot record readings.")
        val parameter = p.s("parameter")
        if (c.company.quality(parameter) == null) invalid("parameter", "Unknown parameter '$parameter'.")
        val value = p.d("value") ?: invalid("value", "Enter a number.")
        st.readings[id] = Rec(id, j.companyId, st.readingJson(j.companyId, id, j.id, p.s("assetId") ?: j.s("assetId"), parameter!!, value,
            p.s("takenAt") ?: iso(st.now())), st.next())
        live.change(listOf(j.s("assignedTo")), j.companyId, "jobs", "updated", j.id, c.user.id, listOf("readings"))
        return null
    }

    // ---- Job detail ---------------------------------------------------------------------------------

    private fun full(c: Call, j: Job): JsonObject {
        val co = c.company
        val photos = st.files.values.filter { it.s("jobId") == j.id && it.s("kind") == "photo" && it.json.b("current") != false }
        val counts = photos.groupingBy { it.s("category")!! }.eachCount()
        val rules = co.serviceType(j.s("serviceType"))?.a("evidence").orEmpty().map { r ->
            val cat = r.s("category")!!
            val need = r.d("min")?.toInt() ?: 1
            obj("category" to cat, "label" to (co.category(cat)?.s("label") ?: cat), "need" to need, "have" to (counts[cat] ?: 0), "met" to ((counts[cat] ?: 0) >= need))
        }
        return obj("job" to st.jobJson(j), "readings" to st.readings.values.filter { it.s("jobId") == j.id }.map { it.json },
            "evidence" to obj("rules" to rules, "counts" to counts, "total" to photos.size),
            "approval" to (j.approval ?: obj("status" to "none")), "pendingRequest" to j.pending)
    }

    private fun timeline(j: Job): List<JsonObject> {
        val co = st.companies[j.companyId]!!
        val moves = j.history.mapIndexed { i, h ->
            obj("id" to "${j.id}-s$i", "kind" to "status", "at" to h.s("at"), "actorName" to st.account(h.s("by"))?.fullName,
                "title" to "Moved to ${co.status(h.s("to"))?.s("label") ?: h.s("to")}", "body" to h.s("note"),
                "data" to obj("from" to h.s("from"), "to" to h.s("to"), "reasonKey" to h.s("reasonKey")))
        }
        return (moves + st.notes.filter { it.s("jobId") == j.id }.map { it.json }).sortedBy { it.s("at") }
    }

    private fun visits(j: Job): JsonObject {
        val legs = st.visitLegs(j)
        val co = st.companies[j.companyId]!!
        val arrived = legs.filter { it.s("arrivedAt") != null }
        return obj("legs" to legs, "summary" to obj("visits" to arrived.size, "totalOnSiteSec" to arrived.sumOf { it.d("onSiteSec")?.toInt() ?: 0 },
            "firstArrivalAt" to arrived.firstOrNull()?.s("arrivedAt"), "lastLeftAt" to legs.lastOrNull { it.s("leftAt") != null }?.s("leftAt"),
            "onSite" to (legs.lastOrNull()?.let { it.b("open") == true && it.s("arrivedAt") != null } ?: false),
            "paused" to if (j.s("status") == co.statusRole("paused")) obj("reasonKey" to j.s("awayReasonKey"), "note" to j.s("awayNote"), "returnAt" to j.s("returnAt")) else null))
    }

    // ---- Uploads ------------------------------------------------------------------------------------

    /** Photos go in while the job is open; after the work only with files:amend; before it, not yet. */
    private fun takesFiles(c: Call, j: Job) {
        val ev = c.company.config.o("evidence") ?: obj()
        val status = j.s("status")
        if (!c.company.can(c.member.role, "files:create")) throw Fail(403, "forbidden", "Your role cannot add photos.")
        if (status in ev.strs("openStatuses") || (status in ev.strs("afterWorkStatuses") && c.company.can(c.member.role, "files:amend"))) return
        if (status == c.company.statusRole("initial") || status == c.company.statusRole("scheduled")) {
            throw Fail(409, "conflict", "Start the visit before adding photos.", "visit_not_started")
        }
        throw Fail(409, "conflict", "This job no longer takes photos.", "files_locked")
    }

    private fun fileBytes(c: Call): Pair<Map<String, String>, ByteArray> {
        val (fields, file, _) = c.form
        if (file == null || file.isEmpty()) invalid("file", "The file is empty.")
        val maxMb = c.company.config.o("evidence")?.d("maxFileMb") ?: 15.0
        if (file.size > maxMb * 1024 * 1024) throw Fail(413, "too_large", "The file is larger than ${maxMb.toInt()} MB.")
        return fields to file
    }

    private fun photo(c: Call, j: Job, replaces: Rec?): JsonObject {
        val (f, file) = fileBytes(c)
        val id = f["id"] ?: invalid("id", "The upload has no id.")
        st.files[id]?.let { return it.json }
        takesFiles(c, j)
        val category = replaces?.s("category") ?: f["category"]
        val cat = c.company.category(category) ?: invalid("category", "Unknown photo category '$category'.")
        val now = iso(st.now())
        val r = Rec(id, c.company.id, obj("id" to id, "jobId" to j.id, "kind" to "photo", "category" to category, "categoryLabel" to cat.s("label"),
            "caption" to (f["caption"] ?: replaces?.s("caption")), "mimeType" to "image/jpeg", "createdAt" to now, "takenAt" to f["takenAt"],
            "uploaderName" to c.user.fullName, "url" to "${st.baseUrl}/files/$id", "current" to true, "replaces" to replaces?.id))
        replaces?.set("current" to false)
        st.files[id] = r
        st.bytes[id] = file
        st.mime[id] = "image/jpeg"
        live.change(listOf(j.s("assignedTo")), j.companyId, "jobs", "updated", j.id, c.user.id, listOf("files"))
        return r.json
    }

    private fun signature(c: Call, j: Job): JsonObject {
        val (f, file) = fileBytes(c)
        val id = f["id"] ?: invalid("id", "The upload has no id.")
        st.files[id]?.let { return it.json }
        takesFiles(c, j)
        val signer = f["signerName"]?.trim()
        if (signer.isNullOrEmpty()) invalid("signerName", "Type the name of the person who signed.")
        st.files.values.filter { it.s("jobId") == j.id && it.s("kind") == "signature" }.forEach { it.set("current" to false) }
        val r = Rec(id, c.company.id, obj("id" to id, "jobId" to j.id, "kind" to "signature", "signerName" to signer, "signerRole" to f["signerRole"],
            "signedAt" to iso(st.now()), "current" to true))
        st.files[id] = r
        st.bytes[id] = file
        st.mime[id] = "image/png"
        live.change(listOf(j.s("assignedTo")), j.companyId, "jobs", "updated", j.id, c.user.id, listOf("signatures"))
        return r.json
    }

    // ---- Inventory ----------------------------------------------------------------------------------

    private fun items(c: Call): List<JsonObject> {
        val co = c.company
        if (!co.can(c.member.role, "inventory:read") && !co.can(c.member.role, "jobs:parts")) throw Fail(403, "forbidden", "Your role cannot see stock.")
        val search = c.q("search")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val loc = c.q("locationId")
        val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        val units = co.config.o("inventory")?.a("units").orEmpty()
        return st.items.values.filter { i ->
            i.companyId == co.id && (loc == null || loc in i.stock) &&
                (search == null || search in i.s("name").orEmpty().lowercase() || search in i.s("code").orEmpty().lowercase())
        }.take(limit).map { i ->
            val u = units.firstOrNull { it.s("key") == i.s("unit") }
            i.json.with("unitLabel" to u?.s("label"), "allowDecimals" to (u?.b("allowDecimals") == true),
                "onHandMilli" to (loc?.let { i.stock[it] } ?: i.stock.values.sum()))
        }
    }

    // ---- Tracking -----------------------------------------------------------------------------------

    private fun policy(co: Company): JsonObject {
        val t = co.tracking()
        val zone = co.zone()
        val keys = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
        fun key(d: DayOfWeek) = keys[d.value - 1]
        val days = t.strs("windowDays").ifEmpty { keys.take(6) }
        val from = runCatching { LocalTime.parse(t.s("windowFrom") ?: "07:00") }.getOrDefault(LocalTime.of(7, 0))
        val to = runCatching { LocalTime.parse(t.s("windowTo") ?: "19:00") }.getOrDefault(LocalTime.of(19, 0))
        val alwaysOn = t.b("alwaysOn") == true
        val now = ZonedDateTime.now(zone)
        val inside = alwaysOn && key(now.dayOfWeek) in days && now.toLocalTime() >= from && now.toLocalTime() < to
        val opens = if (!alwaysOn) null else (0..7L).map { now.toLocalDate().plusDays(it) }.filter { key(it.dayOfWeek) in days }
            .map { it.atTime(from).atZone(zone) }.firstOrNull { it.isAfter(now) }
        fun n(k: String, d: Int) = t.d(k)?.toInt() ?: d
        return obj("alwaysOn" to alwaysOn, "timezone" to zone.id, "window" to obj("days" to days, "from" to from.toString(), "to" to to.toString()),
            "insideWindowNow" to inside, "sendWithoutJob" to inside,
            "closesAt" to if (inside) iso(now.toLocalDate().atTime(to).atZone(zone).toInstant().toEpochMilli()) else null,
            "nextOpensAt" to opens?.let { iso(it.toInstant().toEpochMilli()) },
            "pingIntervalSec" to n("pingIntervalSec", 10), "idlePingIntervalSec" to n("idlePingIntervalSec", 30), "maxAccuracyM" to n("maxAccuracyM", 250),
            "siteCheck" to obj("arrivingRadiusM" to n("arrivingRadiusM", 300), "closeRadiusM" to n("closeRadiusM", 1000),
                "maxAgeSec" to n("siteCheckMaxAgeSec", 180), "accuracySlackMaxM" to 100),
            "serverTime" to iso(st.now()))
    }

    private fun report(c: Call): JsonObject {
        val pts = (c.body["points"] as? JsonArray)?.map { it as? JsonObject ?: obj() } ?: invalid("points", "Send the points.")
        if (pts.isEmpty() || pts.size > 50) invalid("points", "Send 1 to 50 points at a time.")
        for (p in pts) {
            val lat = p.d("latitude"); val lon = p.d("longitude")
            if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0 || parseIso(p.s("recordedAt")) == null) {
                invalid("points", "A point has no valid position or time.")
            }
        }
        val t = c.company.tracking()
        val maxAcc = t.d("maxAccuracyM") ?: 250.0
        val good = pts.filter { (it.d("accuracyM") ?: 0.0) <= maxAcc }
        val jobId = c.body.s("jobId")
        if (jobId == null) {
            val pol = policy(c.company)
            if (pol.b("alwaysOn") != true) throw Fail(403, "forbidden", "This company does not track outside jobs.")
            val open = pol.b("sendWithoutJob") == true
            if (open) good.forEach { st.points += it.with("userId" to c.user.id) }
            return obj("accepted" to if (open) good.size else 0, "ignored" to if (open) pts.size - good.size else 0,
                "outsideWindow" to if (open) 0 else pts.size, "sendWithoutJob" to open,
                "closesAt" to pol.s("closesAt"), "nextOpensAt" to pol.s("nextOpensAt"),
                "pingIntervalSec" to pol["pingIntervalSec"], "idlePingIntervalSec" to pol["idlePingIntervalSec"])
        }
        val j = st.jobs[jobId]?.takeIf { it.companyId == c.company.id } ?: throw Fail(404, "not_found", "This job does not exist.")
        if (j.s("assignedTo") != c.user.id) throw Fail(403, "forbidden", "This job is not yours.")
        val tracking = j.s("status") in t.strs("activeStatuses") && !j.stopped
        if (tracking) good.forEach { st.points += it.with("jobId" to j.id, "userId" to c.user.id) }
        val last = good.maxByOrNull { parseIso(it.s("recordedAt"))!! }
        val site = st.sites[j.s("siteId")]
        val dist = if (last != null && site?.json?.d("latitude") != null && site.json.d("longitude") != null) {
            distanceM(last.d("latitude")!!, last.d("longitude")!!, site.json.d("latitude")!!, site.json.d("longitude")!!).roundToInt()
        } else null
        val speed = last?.d("speedMps")?.takeIf { it > 1 } ?: 8.0
        return obj("jobId" to j.id, "number" to j.s("number"), "status" to j.s("status"), "distanceM" to dist,
            "etaMinutes" to dist?.let { max(1, (it / speed / 60).roundToInt()) }, "arrived" to (dist != null && dist <= (t.d("arrivalRadiusM") ?: 150.0)),
            "accepted" to if (tracking) good.size else 0, "ignored" to if (tracking) pts.size - good.size else pts.size,
            "shouldContinue" to tracking, "pingIntervalSec" to t.d("pingIntervalSec")?.toInt(), "siteProximity" to dist?.let { state(c.company, it.toDouble(), 0.0) })
    }

    private fun state(co: Company, distance: Double, accuracy: Double): String {
        val t = co.tracking()
        val effective = max(0.0, distance - min(100.0, accuracy))
        return when {
            effective <= (t.d("arrivingRadiusM") ?: 300.0) -> "at_site"
            effective <= (t.d("closeRadiusM") ?: 1000.0) -> "near_site"
            else -> "away"
        }
    }

    private val eventTypes = setOf("permission_revoked", "permission_granted", "location_services_off", "location_services_on",
        "battery_saver_on", "battery_saver_off", "app_opened", "mock_location_detected", "precise_location_revoked", "precise_location_granted",
        "airplane_mode_on", "airplane_mode_off", "battery_optimization_on", "battery_optimization_off", "notifications_disabled",
        "notifications_enabled", "notification_channel_off", "notification_channel_on", "service_restarted", "app_force_stop_suspected", "heartbeat")

    private fun events(c: Call): JsonObject {
        val list = (c.body["events"] as? JsonArray)?.map { it as? JsonObject ?: obj() } ?: invalid("events", "Send the events.")
        if (list.size > 50) invalid("events", "At most 50 events at a time.")
        if (list.any { it.s("id") == null || it.s("type") == null || parseIso(it.s("at")) == null }) invalid("events", "An event has no id, type or time.")
        val seen = st.events.mapNotNull { it.s("id") }.toSet()
        list.filter { it.s("id") !in seen }.forEach { st.events += it.with("userId" to c.user.id) }
        val unknown = list.mapNotNull { it.s("type") }.filter { it !in eventTypes }.distinct()
        return obj("accepted" to list.size, "unknown" to unknown.size, "unknownTypes" to unknown)
    }

    private fun siteCheck(c: Call, j: Job): JsonObject {
        val t = c.company.tracking()
        val site = st.sites[j.s("siteId")]
        val maxAge = t.d("siteCheckMaxAgeSec")?.toInt() ?: 180
        val now = st.now()
        val lat = c.q("latitude")?.toDoubleOrNull()
        val lon = c.q("longitude")?.toDoubleOrNull()
        val last = st.points.lastOrNull { it.s("jobId") == j.id && it.s("userId") == c.user.id }
        val (pos, source) = when {
            lat != null && lon != null -> obj("latitude" to lat, "longitude" to lon, "accuracyM" to c.q("accuracyM")?.toDoubleOrNull(), "recordedAt" to iso(now)) to "device"
            last != null -> last to "tracking"
            else -> null to "none"
        }
        val age = pos?.let { ((now - (parseIso(it.s("recordedAt")) ?: now)) / 1000).toInt() }
        val sLat = site?.json?.d("latitude")
        val sLon = site?.json?.d("longitude")
        val dist = if (pos != null && sLat != null && sLon != null) distanceM(pos.d("latitude")!!, pos.d("longitude")!!, sLat, sLon) else null
        val reason = when {
            sLat == null || sLon == null -> "no_site_position"
            pos == null -> "no_position"
            age!! > maxAge -> "old_position"
            else -> null
        }
        val state = if (reason != null || dist == null) "unknown" else state(c.company, dist, pos!!.d("accuracyM") ?: 0.0)
        return obj("jobId" to j.id, "state" to state, "distanceM" to dist?.roundToInt(), "accuracyM" to pos?.d("accuracyM")?.roundToInt(),
            "source" to source, "positionAt" to pos?.s("recordedAt"), "positionAgeSec" to age, "reason" to reason,
            "site" to if (sLat != null && sLon != null) obj("name" to site.s("name"), "latitude" to sLat, "longitude" to sLon) else null,
            "radii" to obj("arrivingRadiusM" to (t.d("arrivingRadiusM")?.toInt() ?: 300), "closeRadiusM" to (t.d("closeRadiusM")?.toInt() ?: 1000),
                "maxAgeSec" to maxAge, "accuracySlackMaxM" to 100),
            "asksConfirmation" to (state != "at_site"), "checkedAt" to iso(now))
    }

    private fun position(c: Call): JsonObject {
        val site = st.sites[c.args[0]]?.takeIf { it.companyId == c.company.id } ?: throw Fail(404, "not_found", "This site does not exist.")
        if (!c.company.can(c.member.role, "jobs:update")) throw Fail(403, "forbidden", "Your role cannot set site positions.")
        val b = c.body
        val lat = b.d("latitude")?.takeIf { it in -90.0..90.0 } ?: invalid("latitude", "The position is not valid.")
        val lon = b.d("longitude")?.takeIf { it in -180.0..180.0 } ?: invalid("longitude", "The position is not valid.")
        val acc = b.d("accuracyM") ?: invalid("accuracyM", "The position has no accuracy.")
        if (acc > 50) invalid("accuracyM", "The position is not exact enough (${acc.roundToInt()} m). Wait a few seconds and try again.")
        val at = parseIso(b.s("recordedAt")) ?: invalid("recordedAt", "The position has no time.")
        if (st.now() - at > 600_000 || at - st.now() > 60_000) invalid("recordedAt", "The position is too old. Try again.")
        val oldLat = site.json.d("latitude")
        val oldLon = site.json.d("longitude")
        val dist = if (oldLat != null && oldLon != null) distanceM(lat, lon, oldLat, oldLon).roundToInt() else null
        val result = when {
            dist == null -> "replaced"
            dist <= max(25.0, acc) -> "same_place"
            b.b("confirmReplace") != true -> "confirm_replace"
            else -> "replaced"
        }
        if (result == "replaced") {
            site.set("latitude" to lat, "longitude" to lon, "locationNote" to obj("source" to "technician", "setAt" to iso(st.now()), "accuracyM" to acc))
            site.seq = st.next()
        }
        return obj("result" to result, "distanceM" to dist, "site" to site.json)
    }
}
