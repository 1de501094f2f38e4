@file:JvmName("RulesKt")

package africa.aquaops.tech.domain

/**
 * Null for Ok. For Bad it gives the message.
 */
val <T> Check<out T>.errorOrNull: String?
    get() = (this as? Check.Bad)?.message
