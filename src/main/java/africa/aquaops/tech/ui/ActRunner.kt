package africa.aquaops.tech.ui

import java.util.concurrent.CancellationException

/**
 * Runs one action; `busy` is released here, in the coroutine's cleanup.
 */
class ActRunner(
    private val work: suspend () -> Unit,
    private val onDone: () -> Unit,
    private val viewModel: AppViewModel,
) {
    suspend fun run() {
        try {
            work()
            // onDone runs only after work succeeds; an exception from onDone is also toasted.
            onDone()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Toasts.failure(e)
        } finally {
            viewModel.busy.value = false
        }
    }
}
