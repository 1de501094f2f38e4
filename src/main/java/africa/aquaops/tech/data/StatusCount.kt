/*
 * Plain data pair of a status string and an Int n, without the Serializable annotation.
 */
package africa.aquaops.tech.data

data class StatusCount(val status: String, val n: Int)
