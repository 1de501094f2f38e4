/*
 * Serializable reason entry; absent label and clientVisible decode as "" and false.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

@Serializable
data class JobReason(val key: String, val label: String = "", val clientVisible: Boolean = false)
