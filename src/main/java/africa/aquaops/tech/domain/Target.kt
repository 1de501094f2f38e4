package africa.aquaops.tech.domain

/** A navigation destination: a job, the profile, or none. */
sealed interface Target {
    /**
     * Only Job carries data, the job id; Profile and None are singletons.
     */
    data class Job(val id: String) : Target
    data object Profile : Target
    data object None : Target
}
