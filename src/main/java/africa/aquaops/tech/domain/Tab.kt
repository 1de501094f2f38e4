/*
 * Defines the job-list tabs, each constant carrying its fixed display label.
 */
package africa.aquaops.tech.domain

enum class Tab(val label: String) { ACTIVE("Active"), UPCOMING("Upcoming"), APPROVAL("Approval"), COMPLETED("Completed"), ALL("All") }
