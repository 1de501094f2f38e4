/*
 * Holds either a checked value or a failure message; covariance lets Bad, typed Nothing, stand for
 * any Check.
 */
package africa.aquaops.tech.domain

sealed interface Check<out T> {
    data class Ok<T>(val value: T) : Check<T>
    data class Bad(val message: String) : Check<Nothing>
}
