package africa.aquaops.tech.ui

/** One toast. [actionLabel]/[onAction] (e.g. "Retry") are optional. */
data class ToastMsg(
    val id: Long,
    val kind: ToastKind,
    val title: String,
    val text: String?,
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
)
