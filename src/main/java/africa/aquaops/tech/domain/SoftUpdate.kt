package africa.aquaops.tech.domain

/** A soft-update hint describing a newer app version. */
data class SoftUpdate(val version: String?, val storeUrl: String?, val message: String?, val deadline: String?)
