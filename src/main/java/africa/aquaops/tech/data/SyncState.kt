/*
 * Marks sync activity as either idle or in progress.
 */
package africa.aquaops.tech.data

enum class SyncState { IDLE, SYNCING }
