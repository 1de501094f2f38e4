package africa.aquaops.tech.data

import kotlinx.serialization.json.JsonObject

/**
 * An error the API named. [code] is its name; the flags below read the
 * common cases from [code] and [status].
 */
class ApiException(
    val code: String,
    val status: Int,
    override val message: String,
    val details: List<Detail> = emptyList(),
    val retryAfterSec: Int? = null,
    val requestId: String? = null,
    val reason: String? = null,
    val data: JsonObject? = null,
) : Exception(message) {
    /**
     * A 426 status or the code alone is enough, so either way of signalling an upgrade is caught.
     */
    val upgradeRequired: Boolean get() = status == 426 || code == "upgrade_required"
    val maintenance: Boolean get() = code == "maintenance"
    /**
     * As with upgrades, a 401 status or the code alone is enough.
     */
    val unauthorized: Boolean get() = status == 401 || code == "unauthorized"
    val suspended: Boolean get() = code == "access_suspended"

    /** A 403 saying this person is no longer connected to the company. */
    val removed: Boolean get() = status == 403 && message.contains("no longer connected", true)
}
