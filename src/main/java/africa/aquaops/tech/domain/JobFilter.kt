package africa.aquaops.tech.domain

import kotlinx.serialization.Serializable

/**
 * Immutable filter state for the Jobs screen.
 */
@Serializable
data class JobFilter(
    val tab: String = "ACTIVE",
    val stage: String? = null,
    val statuses: Set<String> = emptySet(),
    val services: Set<String> = emptySet(),
    val priorities: Set<String> = emptySet(),
    val from: String? = null,
    val to: String? = null,
    val overdueOnly: Boolean = false,
    val search: String = "",
) {
    /**
     * An unknown tab string falls back to ACTIVE instead of throwing.
     */
    val tabValue: Tab get() = runCatching { Tab.valueOf(tab) }.getOrDefault(Tab.ACTIVE)
    /** Parsed stage, or null when unset or not a known [Stage]. */
    val stageValue: Stage?
        get() = stage?.let { runCatching { Stage.valueOf(it) }.getOrNull() }

    /** True when any filter other than the tab and the search text is set. */
    val filtersOn: Boolean
        get() = stage != null || statuses.isNotEmpty() || services.isNotEmpty() ||
            priorities.isNotEmpty() || from != null || to != null || overdueOnly

    /**
     * Counts filter groups, not values; from and to together count once as a single range, so
     * stage plus both dates gives 2, and the maximum is 6.
     */
    val filterCount: Int
        get() = listOf(
            stage != null,
            statuses.isNotEmpty(),
            services.isNotEmpty(),
            priorities.isNotEmpty(),
            from != null || to != null,
            overdueOnly,
        ).count { it }

    /**
     * Keeps tab and search, so filtersOn becomes false afterwards.
     */
    fun reset(): JobFilter = copy(
        stage = null,
        statuses = emptySet(),
        services = emptySet(),
        priorities = emptySet(),
        from = null,
        to = null,
        overdueOnly = false,
    )
}
