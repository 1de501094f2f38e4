/*
 * Keeps one app-wide toast slot: every helper calls show, which puts a new ToastMsg in current and
 * replaces the previous one, while dismiss sets it to null.
 */
package africa.aquaops.tech.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-wide toast service. Any screen or ViewModel calls `Toasts.error("Title", "message")`;
 * the newest toast replaces the current one in [current].
 */
object Toasts {
    val current = MutableStateFlow<ToastMsg?>(null)
    /**
     * Incremented for each toast, so two toasts with equal text still differ by id and the
     * StateFlow, which skips equal values, emits both.
     */
    private var next = 1L

    fun show(kind: ToastKind, title: String, text: String? = null, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
        current.value = ToastMsg(next++, kind, title, text, actionLabel, onAction)
    }

    fun error(
        title: String,
        text: String? = null,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null,
    ) = show(ToastKind.ERROR, title, text, actionLabel, onAction)

    fun success(title: String, text: String? = null) = show(ToastKind.SUCCESS, title, text)
    fun info(title: String, text: String? = null) = show(ToastKind.INFO, title, text)

    fun dismiss() {
        current.value = null
    }

    /**
     * The Retry label appears only when a retry callback is given and ErrorWords marks the error
     * retryable.
     */
    fun failure(e: Throwable, what: String? = null, retry: (() -> Unit)? = null) {
        val w = ErrorWords.of(e, what)
        show(
            w.kind, w.title, w.text,
            actionLabel = if (retry != null && w.retryable) "Retry" else null,
            onAction = retry,
        )
    }
}
