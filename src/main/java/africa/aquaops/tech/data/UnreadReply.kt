package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * A reply without an unread field decodes as zero.
 */
@Serializable data class UnreadReply(val unread: Int = 0)
