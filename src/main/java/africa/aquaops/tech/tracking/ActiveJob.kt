package africa.aquaops.tech.tracking

/**
 * ActiveJob — the job the tech is currently working on.
 */
data class ActiveJob(
    val id:     String,
    val number: String
)
