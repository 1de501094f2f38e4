package africa.aquaops.tech.domain

/** One problem: the `path` it applies to and a human `message`. */
data class Problem(val path: String, val message: String)
