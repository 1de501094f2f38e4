/*
 * AquaApi turns each server endpoint into a typed suspend call on top of ApiClient. A call builds
 * its input in one of three ways: a private serializable body class, a hand-built JsonObject, or a
 * query map. It then goes through client.get, post, request, requestWithPage or upload, and the
 * returned JsonElement is decoded with appJson where a type is wanted. Most calls let ApiException
 * and IOException reach the caller, but sendEvents and report turn them into outcome values. Two
 * pieces of instance state are shared between calls: a one-hour cache of the offline-contract
 * check, and the legacyPoints flag. Once report sets legacyPoints, it keeps the legacy location
 * shape for the rest of this instance's life.
 */
package africa.aquaops.tech.data

import africa.aquaops.tech.domain.Announcement
import africa.aquaops.tech.domain.AppPolicyReply
import africa.aquaops.tech.domain.Events
import africa.aquaops.tech.domain.SendOutcome
import africa.aquaops.tech.domain.Upload
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Typed calls to the Aqua-Ops server API.
 */
class AquaApi(private val client: ApiClient) {

    /**
     * tenantSlug is null when login gets a blank company, so no workspace is requested.
     */
    @Serializable private data class LoginBody(val email: String, val password: String, val tenantSlug: String? = null)
    @Serializable private data class TwoFactorBody(val challengeToken: String, val code: String)
    @Serializable private data class GoogleBody(val credential: String, val nonce: String? = null)
    @Serializable private data class SwitchBody(val tenantId: String)
    /**
     * A reply that omits sent decodes as true, and one without emailStatus decodes as null,
     * because kotlinx fills missing fields from these defaults.
     */
    @Serializable data class VerifyReply(val sent: Boolean = true, val emailStatus: EmailStatus? = null)
    /**
     * A reply missing left reads as true and one missing signedOut reads as false, so an empty
     * object means the workspace was left without signing out.
     */
    @Serializable data class LeaveReply(val left: Boolean = true, val signedOut: Boolean = false)

    @Serializable private data class EmailBody(val email: String)
    @Serializable private data class ConfirmBody(val password: String)
    @Serializable private data class PasswordBody(val currentPassword: String, val newPassword: String)
    @Serializable private data class ProfileBody(val fullName: String? = null, val phone: String? = null)
    @Serializable private data class NewEmailBody(val newEmail: String, val password: String)
    /** Requests a one-time proof code for [action]. */
    @Serializable private data class ProofBody(val action: String)
    /**
     * code is null when deleteAccount receives a blank code.
     */
    @Serializable private data class DeleteBody(val password: String, val code: String? = null)

    // --- Auth ---------------------------------------------------------

    /** Email + password. A blank [company] is sent as no workspace slug. */
    suspend fun login(email: String, password: String, company: String): LoginResult {
        /**
         * Only email and company are trimmed; the password is sent exactly as typed. For example,
         * a company of "  " becomes null and no slug is sent.
         */
        val body = LoginBody(email.trim(), password, company.trim().ifEmpty { null })
        return client.post("/auth/login", LoginBody.serializer(), body, LoginResult.serializer())
    }

    /**
     * The credential and the nullable nonce are forwarded unchanged; the reply has the same shape
     * as a password login.
     */
    suspend fun googleLogin(credential: String, nonce: String?): LoginResult =
        client.post("/auth/google", GoogleBody.serializer(), GoogleBody(credential, nonce), LoginResult.serializer())

    /** Which sign-in methods the server offers. */
    suspend fun providers(): ProvidersReply = client.get("/auth/providers", ProvidersReply.serializer())

    /**
     * The challenge token from the earlier login reply goes back untouched; only the typed code is
     * trimmed, so " 123456 " is sent as "123456".
     */
    suspend fun verifyTwoFactor(challenge: String, code: String): LoginResult =
        client.post(
            "/auth/2fa/verify",
            TwoFactorBody.serializer(),
            TwoFactorBody(challenge, code.trim()),
            LoginResult.serializer(),
        )

    /**
     * Uses the current session to fetch the same LoginResult shape that login returns.
     */
    suspend fun me(): LoginResult = client.get("/auth/me", LoginResult.serializer())

    suspend fun logout() {
        // The reply body is ignored; only a thrown exception tells the caller the logout failed.
        client.request("POST", "/auth/logout")
    }

    /**
     * All three values travel as query strings, with the build number converted by toString, so
     * build 42 is sent as "42".
     */
    suspend fun appPolicy(version: String, build: Int): AppPolicyReply = client.get(
        "/public/app-policy",
        AppPolicyReply.serializer(),
        mapOf(
            "platform" to "android",
            "version" to version,
            "build" to build.toString(),
        ),
    )

    /**
     * The reply must be a bare JSON array of announcements.
     */
    suspend fun activeAnnouncements(): List<Announcement> =
        client.get("/announcements/active", ListSerializer(Announcement.serializer()))

    suspend fun announcementReceipt(id: String, action: String) {
        // id and action are placed into the path as given, with no URL encoding.
        client.request("POST", "/announcements/$id/$action")
    }

    /**
     * The tenantId goes in the JSON body, and the reply is decoded like a fresh login.
     */
    suspend fun switchCompany(tenantId: String): LoginResult =
        client.post("/auth/switch", SwitchBody.serializer(), SwitchBody(tenantId), LoginResult.serializer())

    /**
     * Fetches the profile as ProfileView.
     */
    suspend fun profile(): ProfileView = client.get("/account/profile", ProfileView.serializer())

    /**
     * Goes through client.request with PATCH and decodes the raw JsonElement itself. Both fields
     * are trimmed and always sent, so a blank phone is sent as an empty string rather than left
     * out.
     */
    suspend fun updateProfile(
        fullName: String,
        phone: String,
    ): ProfileView = appJson.decodeFromJsonElement(
        ProfileView.serializer(),
        client.request(
            "PATCH",
            "/account/profile",
            body = appJson.encodeToString(ProfileBody.serializer(), ProfileBody(fullName.trim(), phone.trim())),
        ),
    )

    suspend fun verifyEmail(): VerifyReply {
        // The reply is decoded through VerifyReply, so an empty object still yields sent = true.
        val data = client.request("POST", "/account/email/verify")
        return appJson.decodeFromJsonElement(VerifyReply.serializer(), data)
    }

    /**
     * The reply is decoded as a plain JsonElement and discarded; success is simply the absence of
     * an exception.
     */
    suspend fun changeEmail(newEmail: String, password: String) {
        client.post(
            "/account/email",
            NewEmailBody.serializer(),
            NewEmailBody(newEmail.trim(), password),
            JsonElement.serializer(),
        )
    }

    /** Multipart upload in the `file` field. */
    suspend fun uploadAvatar(file: File, mime: String): ProfileView {
        // Only "image/png" gets a png name; every other type, such as "image/webp", is named
        // avatar.jpg while the part still carries the given mime.
        val extension = if (mime == "image/png") "png" else "jpg"
        // No extra form fields are sent; the image goes in the "file" part, and the reply is the
        // updated profile.
        val data = client.upload(
            "/account/avatar",
            emptyMap(),
            "file",
            "avatar.$extension",
            mime,
            file,
        )
        // The upload reply is decoded into the updated ProfileView.
        return appJson.decodeFromJsonElement(ProfileView.serializer(), data)
    }

    /**
     * Both passwords are sent untrimmed, and the reply is discarded.
     */
    suspend fun changePassword(current: String, new: String) {
        client.post(
            "/account/password",
            PasswordBody.serializer(),
            PasswordBody(current, new),
            JsonElement.serializer(),
        )
    }

    /**
     * Only the trimmed email is sent, and the reply is discarded.
     */
    suspend fun forgotPassword(email: String) {
        client.post("/auth/forgot", EmailBody.serializer(), EmailBody(email.trim()), JsonElement.serializer())
    }

    /** Leave a workspace, confirmed with the password. */
    suspend fun leaveCompany(tenantId: String, password: String): LeaveReply =
        client.post(
            "/account/companies/$tenantId/leave",
            ConfirmBody.serializer(),
            ConfirmBody(password),
            LeaveReply.serializer(),
        )

    /** Asks the server for the delete_account proof code. */
    suspend fun sendDeleteCode() {
        // The action name is fixed, so this code is the one deleteAccount later sends in its code
        // field.
        client.post(
            "/account/proof/code",
            ProofBody.serializer(),
            ProofBody("delete_account"),
            JsonElement.serializer(),
        )
    }

    /** Delete the account; a blank [code] is sent as none. */
    suspend fun deleteAccount(password: String, code: String) {
        // A code of " 123 " is sent as "123", while "  " becomes null.
        client.post(
            "/account/delete",
            DeleteBody.serializer(),
            DeleteBody(password, code.trim().ifEmpty { null }),
            JsonElement.serializer(),
        )
    }

    // --- Config / sync ------------------------------------------------

    /** Reference data plus its raw JSON. */
    suspend fun config(): Pair<ConfigReply, String> {
        // The same element is both decoded and re-encoded with appJson. The returned string is
        // therefore the re-serialised element, not the exact bytes received.
        val data = client.request("GET", "/config")
        return appJson.decodeFromJsonElement(ConfigReply.serializer(), data) to
            appJson.encodeToString(JsonElement.serializer(), data)
    }

    /**
     * One page of the change feed. When [device] and [status] are supplied
     * they ride along as query params.
     */
    suspend fun pull(
        cursor: String?,
        device: DeviceDto? = null,
        status: DeviceStatusDto? = null,
    ): SyncPull {
        // Each page asks for at most 200 changes. A null cursor leaves the cursor parameter out,
        // and device and status values add parameters only when they are present.
        val params = buildMap {
            put("limit", "200")
            if (cursor != null) put("cursor", cursor)
            if (device != null) {
                put("deviceId", device.id)
                put("platform", device.platform)
                device.appVersion?.let { put("appVersion", it) }
            }
            if (status != null) {
                // Numbers are turned into strings because every query value here is a String.
                put("queueLength", status.queueLength.toString())
                status.oldestPendingAt?.let { put("oldestPendingAt", it) }
                status.offlineSince?.let { put("offlineSince", it) }
                status.rejectedUnseen?.let { put("rejectedUnseen", it.toString()) }
            }
        }
        // Reads one page of changes as SyncPull with the parameters built above.
        return client.get("/sync/pull", SyncPull.serializer(), params)
    }

    /** One push batch. */
    suspend fun push(
        mutations: List<MutationDto>,
        device: DeviceDto? = null,
        status: DeviceStatusDto? = null,
    ): PushReply =
        client.post("/sync/push", PushBody.serializer(), PushBody(mutations, device, status), PushReply.serializer())

    /** The mutations the server rejected. */
    suspend fun rejections(): List<RejectionDto> {
        // The reply must be a bare array of rejections.
        val data = client.request("GET", "/sync/rejections")
        return appJson.decodeFromJsonElement(ListSerializer(RejectionDto.serializer()), data)
    }

    /**
     * Zero means no answer has been stored yet, which forces the first call to ask the server.
     */
    @Volatile private var contractCheckedAt = 0L
    /**
     * Holds the last stored answer and starts as false.
     */
    @Volatile private var contractV2 = false

    /**
     * Whether this server speaks the offline-mode contract — asked of the
     * health surface, then remembered for an hour. Only a 404 or an
     * `unavailable` code means a legacy server; other server errors count as
     * the contract, and a transport failure returns the previous answer
     * without remembering a new one.
     */
    suspend fun hasOfflineContract(): Boolean {
        val now = System.currentTimeMillis()
        // The cache only applies after one stored answer. For example, with a check at t=1000 ms,
        // a call at t=3_601_000 gives a difference of exactly 3_600_000, which is not below the
        // limit, so the server is asked again.
        if (now - contractCheckedAt < 3_600_000L && contractCheckedAt > 0L) return contractV2
        // The health reply body is not inspected; any successful answer means the server has the
        // contract.
        contractV2 = try {
            client.request("GET", "/sync/health")
            true
        } catch (error: ApiException) {
            // A 404, or any error whose code is "unavailable", gives false. A 500 with another
            // code gives true.
            !(error.status == 404 || error.code == "unavailable")
        } catch (_: IOException) {
            // Returning here skips the timestamp update, so the next call tries the server again
            // instead of trusting the old answer for an hour.
            return contractV2
        }
        // The time stored is the one taken before the request, so the hour runs from the start of
        // the check.
        contractCheckedAt = now
        return contractV2
    }

    // --- Parts --------------------------------------------------------

    /**
     * The job's parts. Accepts a bare array or an `{ "items": [...] }`
     * envelope.
     */
    suspend fun parts(jobId: String): List<PartDto> {
        val data = client.request("GET", "/jobs/$jobId/parts")
        // If the object has no items key, get returns null and the object itself is decoded as a
        // list, which makes the decoding throw.
        val items = (data as? JsonObject)?.get("items") ?: data
        return appJson.decodeFromJsonElement(ListSerializer(PartDto.serializer()), items)
    }

    // --- Inbox --------------------------------------------------------

    /** One page of the inbox plus the total for paging. */
    suspend fun inbox(
        offset: Int,
        limit: Int,
    ): Pair<List<InboxItem>, Int> {
        // requestWithPage returns the body together with optional paging metadata, whose total is
        // used below.
        val (data, page) = client.requestWithPage(
            "/notifications",
            mapOf("limit" to limit.toString(), "offset" to offset.toString()),
        )
        // The same bare-array or items-envelope rule as in parts applies here.
        val items = appJson.decodeFromJsonElement(
            ListSerializer(InboxItem.serializer()),
            (data as? JsonObject)?.get("items") ?: data,
        )
        // Without a page total, the page's own size stands in.
        return items to (page?.total ?: items.size)
    }

    /**
     * Only the unread field of the reply is returned.
     */
    suspend fun unreadCount(): Int =
        client.get("/notifications/unread-count", UnreadReply.serializer()).unread

    /**
     * The ids are marked as read, and the unread count the server reports afterwards is returned.
     */
    suspend fun markRead(ids: List<String>): Int =
        client.post(
            "/notifications/read",
            ReadBody.serializer(),
            ReadBody(ids),
            UnreadReply.serializer(),
        ).unread

    suspend fun unregisterDevice(token: String) {
        // The token is a path segment, so it is URL-encoded. URLEncoder uses form encoding, which
        // turns spaces into "+".
        client.request(
            "DELETE",
            "/notifications/devices/${URLEncoder.encode(token, "UTF-8")}",
        )
    }

    /** Register the device token for push notifications. */
    suspend fun registerDevice(token: String) {
        // The platform is always "android"; the token itself goes in the JSON body.
        client.post(
            "/notifications/devices",
            DeviceBody.serializer(),
            DeviceBody("android", token),
            JsonElement.serializer(),
        )
    }

    // --- Jobs ---------------------------------------------------------

    /** A job's full record. */
    suspend fun jobFull(id: String): JobFull =
        client.get("/jobs/$id", JobFull.serializer())

    /** A job note. [replyTo] is the id of the note being answered, or null. */
    suspend fun postNote(
        jobId: String,
        body: String,
        clientVisible: Boolean,
        replyTo: String?,
    ) {
        // The body is built by hand so that replyTo is left out entirely when null, rather than
        // sent as a JSON null.
        val json = buildJsonObject {
            put("body", JsonPrimitive(body))
            put("clientVisible", JsonPrimitive(clientVisible))
            if (replyTo != null) put("replyTo", JsonPrimitive(replyTo))
        }
        // The response is not read.
        client.request("POST", "/jobs/$jobId/notes", body = json.toString())
    }

    /** The job's visits. */
    suspend fun visits(jobId: String): VisitsDto =
        client.get("/jobs/$jobId/visits", VisitsDto.serializer())

    /** The job's timeline. */
    suspend fun timeline(id: String): List<TimelineEntry> {
        // The reply must be a bare array, with no items envelope allowed here.
        val data = client.request("GET", "/jobs/$id/timeline")
        return appJson.decodeFromJsonElement(ListSerializer(TimelineEntry.serializer()), data)
    }

    /** The job's files. */
    suspend fun files(id: String): List<FileDto> {
        val data = client.request("GET", "/jobs/$id/files")
        return appJson.decodeFromJsonElement(ListSerializer(FileDto.serializer()), data)
    }

    /** The job's signatures. */
    suspend fun signatures(id: String): List<SignatureView> {
        val data = client.request("GET", "/jobs/$id/signatures")
        return appJson.decodeFromJsonElement(ListSerializer(SignatureView.serializer()), data)
    }

    // --- Inventory ----------------------------------------------------

    /** The active inventory items, optionally filtered by search and location. */
    suspend fun items(search: String, locationId: String?): ItemPage {
        // Only active items are asked for, 30 at most. The search is trimmed and sent only when it
        // has non-space characters, and locationId only when it is non-null.
        val params = buildMap {
            put("active", "true")
            put("limit", "30")
            if (search.isNotBlank()) put("search", search.trim())
            if (locationId != null) put("locationId", locationId)
        }
        val data = client.request("GET", "/inventory/items", params)
        val page = appJson.decodeFromJsonElement(ListSerializer(ItemDto.serializer()), data)
        // The page size doubles as the total, so a full page reports 30 even if the server holds
        // more.
        return ItemPage(page, page.size)
    }

    suspend fun locations(): List<LocationDto> {
        // The reply must be a bare array of locations.
        val data = client.request("GET", "/inventory/locations")
        return appJson.decodeFromJsonElement(ListSerializer(LocationDto.serializer()), data)
    }

    // --- Uploads (multipart) ------------------------------------------

    /**
     * POST /jobs/{jobId}/files — a photo with its id, category and optional
     * caption and capture time.
     */
    suspend fun uploadPhoto(
        jobId: String,
        id: String,
        category: String,
        caption: String?,
        takenAt: String?,
        file: File,
        onProgress: (Float) -> Unit,
    ): JsonElement {
        // A caption that is null or blank is left out, but takenAt is left out only when null, so
        // a blank takenAt is still sent.
        val fields = buildMap {
            put("id", id)
            put("category", category)
            if (!caption.isNullOrBlank()) put("caption", caption)
            if (takenAt != null) put("takenAt", takenAt)
        }
        // The part name, file name and mime are fixed whatever the file holds, and onProgress is
        // handed to client.upload.
        return client.upload(
            "/jobs/$jobId/files",
            fields,
            "file",
            "photo.jpg",
            "image/jpeg",
            file,
            onProgress,
        )
    }

    /**
     * POST /files/{replacesId}/versions — a new version of an existing photo,
     * with its id and an optional caption.
     */
    suspend fun uploadPhotoVersion(
        replacesId: String,
        id: String,
        caption: String?,
        file: File,
        onProgress: (Float) -> Unit,
    ): JsonElement {
        // No category is sent for a version; its placement comes from the replaced file in the
        // path.
        val fields = buildMap {
            put("id", id)
            if (!caption.isNullOrBlank()) put("caption", caption)
        }
        return client.upload(
            "/files/$replacesId/versions",
            fields,
            "file",
            "photo.jpg",
            "image/jpeg",
            file,
            onProgress,
        )
    }

    /**
     * POST /jobs/{jobId}/signatures — image plus signerName (and optional role).
     */
    suspend fun uploadSignature(
        jobId: String,
        id: String,
        signerName: String,
        signerRole: String?,
        file: File,
        onProgress: (Float) -> Unit,
    ): JsonElement {
        // signerName is always sent, even when blank; signerRole is left out when it is null or
        // blank.
        val fields = buildMap {
            put("id", id)
            put("signerName", signerName)
            if (!signerRole.isNullOrBlank()) put("signerRole", signerRole)
        }
        return client.upload(
            "/jobs/$jobId/signatures",
            fields,
            "file",
            "signature.png",
            "image/png",
            file,
            onProgress,
        )
    }

    // --- Tracking -------------------------------------------------------

    /**
     * POST /tracking/events — uploads a batch of device events.
     */
    suspend fun sendEvents(events: List<DeviceEventDto>): Events.Outcome =
        try {
            // The reply is read as a loose JsonElement so that optional counters can be checked
            // without a fixed reply class.
            val reply = client.post(
                "/tracking/events",
                EventsBody.serializer(),
                EventsBody(events),
                JsonElement.serializer(),
            )
            // Event names the server did not recognise are logged.
            val obj = reply as? JsonObject
            if (obj != null) {
                // Both 3 and "3" give 3. A missing value, or one that is not an integer, counts as
                // 0.
                val unknown = (obj["unknown"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                if (unknown > 0) {
                    Log.i(
                        "TrackingUpload",
                        "The office does not know $unknown event names: ${obj["unknownTypes"]}",
                    )
                }
            }
            // The batch counts as accepted even when some event names were unknown.
            Events.Outcome.Accepted
        } catch (error: ApiException) {
            // The HTTP status and Retry-After seconds decide the outcome through Events.outcomeOf.
            Events.outcomeOf(error.status, error.retryAfterSec)
        } catch (_: IOException) {
            // Transport failure: retry later.
            Events.Outcome.Retry
        }

    /**
     * POST /tracking/location. A 400 for points carrying isMock/provider
     * switches to the legacy shape without them and resends once.
     */
    suspend fun report(jobId: String?, points: List<PointDto>): SendOutcome {
        // The outer catch turns an ApiException from either attempt into an upload outcome, and
        // any IOException into Retry.
        return try {
            // Once legacyPoints is set, every later batch has isMock and provider removed before
            // it is sent.
            val outgoing = if (legacyPoints) points.map {
                it.copy(isMock = null, provider = null)
            } else {
                points
            }
            try {
                val data = client.post(
                    "/tracking/location",
                    ReportBody.serializer(),
                    ReportBody(jobId, outgoing),
                    JsonElement.serializer(),
                )
                // A null jobId means an off-job (duty) report, so the duty reply shape is decoded.
                outcomeOfReply(data, jobId == null)
            } catch (error: ApiException) {
                // The error is rethrown to the outer catch unless all three hold: it is a 400, the
                // legacy shape is not yet in use, and at least one point carries isMock or
                // provider.
                if (error.status != 400 || legacyPoints ||
                    points.none { it.isMock != null || it.provider != null }
                ) {
                    throw error
                }
                // The flag is set before the resend, so even if the resend fails, later calls
                // already use the legacy shape. The resend gets no further fallback.
                legacyPoints = true
                val data = client.post(
                    "/tracking/location",
                    ReportBody.serializer(),
                    ReportBody(
                        jobId,
                        points.map { it.copy(isMock = null, provider = null) },
                    ),
                    JsonElement.serializer(),
                )
                outcomeOfReply(data, jobId == null)
            }
        } catch (error: ApiException) {
            Upload.outcomeOf(error.status, error.retryAfterSec)
        } catch (_: IOException) {
            // No connection: the points stay and are retried.
            SendOutcome.Retry
        }
    }

    /** Decodes the duty reply shape when no job was given, else the job reply shape. */
    private fun outcomeOfReply(data: JsonElement, duty: Boolean): SendOutcome = when {
        // A duty reply always passes shouldContinue = true, along with its ping interval,
        // sendWithoutJob flag and next opening time.
        duty -> appJson.decodeFromJsonElement(DutyReply.serializer(), data).let {
            Upload.outcomeOf(
                200,
                null,
                true,
                it.pingIntervalSec,
                it.sendWithoutJob,
                it.nextOpensAt,
            )
        }
        else -> appJson.decodeFromJsonElement(TrackingReply.serializer(), data).let {
            // A job reply passes the server's shouldContinue and ping interval, with status 200
            // and no retry delay.
            Upload.outcomeOf(
                200,
                null,
                it.shouldContinue,
                it.pingIntervalSec,
            )
        }
    }

    /**
     * The tracking policy a client enforces. A 403 or 404 answer becomes
     * `null`; other errors propagate.
     */
    internal suspend fun trackingPolicy(): TrackingPolicyDto? = try {
        // Reads the policy, which may legitimately be absent for this user.
        client.get("/tracking/policy", TrackingPolicyDto.serializer())
    } catch (error: ApiException) {
        // Only 403 and 404 become null; any other status, and every IOException, reaches the
        // caller.
        if (error.status == 403 || error.status == 404) null else throw error
    }

    /** The arrival check for a job, with the position when known. */
    suspend fun siteCheck(
        jobId: String,
        latitude: Double?,
        longitude: Double?,
        accuracyM: Double?,
    ): SiteCheckDto {
        // Coordinates are sent only as a pair; if either is missing, neither is sent.
        val params = buildMap {
            if (latitude != null && longitude != null) {
                put("latitude", latitude.toString())
                put("longitude", longitude.toString())
            }
            // Sent as whole metres.
            if (accuracyM != null && latitude != null) put(
                "accuracyM",
                Math.round(accuracyM).toString(),
            )
        }
        // With no parameters, the server is asked for the check without a position.
        return client.get("/tracking/jobs/$jobId/site-check", SiteCheckDto.serializer(), params)
    }

    /**
     * Set a site's position from the caller's current device fix —
     * POST /sites/{siteId}/position-from-device.
     */
    suspend fun positionFromDevice(
        siteId: String,
        body: SitePositionBody,
    ): SitePositionReply =
        client.post(
            "/sites/$siteId/position-from-device",
            SitePositionBody.serializer(),
            body,
            SitePositionReply.serializer(),
        )

    /**
     * Starts false and is only ever set to true, by report; nothing in this class resets it.
     */
    @Volatile private var legacyPoints: Boolean = false
}
