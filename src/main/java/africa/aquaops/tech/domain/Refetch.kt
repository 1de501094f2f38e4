/*
 * Closed set of five request kinds, two of which carry a string id.
 */
package africa.aquaops.tech.domain

sealed interface Refetch {
    data object Delta : Refetch
    data object Config : Refetch
    data object Announcements : Refetch
    data class Forget(val id: String) : Refetch
    data class Job(val id: String) : Refetch
}
