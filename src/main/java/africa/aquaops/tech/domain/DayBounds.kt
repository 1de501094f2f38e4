package africa.aquaops.tech.domain

/** Start instants of the tenant local day, the next day and the day seven days back. */
data class DayBounds(val todayStart: String, val tomorrowStart: String, val sevenDaysAgo: String)
