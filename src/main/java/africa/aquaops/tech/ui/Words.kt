package africa.aquaops.tech.ui

/** Message wording: kind, title, optional text and whether a retry is offered. */
data class Words(
    val kind: ToastKind,
    val title: String,
    val text: String?,
    val retryable: Boolean = false,
)
