package africa.aquaops.tech.data

/**
 * Retries by running one sync pass.
 */
suspend fun Repo.retryRefusedSync() {
    // Runs exactly one pass, so further retries need further calls.
    sync()
}
