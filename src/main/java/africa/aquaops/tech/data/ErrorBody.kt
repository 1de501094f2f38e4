package africa.aquaops.tech.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Possible typed error response body used by the api */
@Serializable
data class ErrorBody(
    val code : String = "",
    val status : Int = 0,
    val details : List<Detail>? = null,
    val reason : String? = null,
    val data : JsonObject? = null
)
