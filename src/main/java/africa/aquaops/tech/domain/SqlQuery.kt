package africa.aquaops.tech.domain

/** A parameterized SQL statement: placeholders + bound args (positional). */
data class SqlQuery(val sql: String, val args: List<Any?>)
