/*
 * Closed set of results one send attempt can end in; being sealed, a when over these five cases
 * can be exhaustive without else.
 */
package africa.aquaops.tech.domain

sealed interface SendOutcome {
    data class Accepted(val shouldContinue: Boolean, val pingIntervalSec: Int?,
                        val sendWithoutJob: Boolean? = null, val nextOpensAt: String? = null) : SendOutcome
    data object Retry : SendOutcome
    data object DropBatch : SendOutcome
    data object DropJob : SendOutcome
    data class Rate(val waitSec: Int?) : SendOutcome
}
