package africa.aquaops.tech.data

/**
 * Runs one sync pass.
 */
suspend fun Repo.performSync() {
    // This wrapper catches nothing, so any exception from sync reaches the caller.
    sync()
}
