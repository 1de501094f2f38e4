package africa.aquaops.tech.domain

/**
 * One photo in the shared photo viewer. [key] is the photo's stable identity;
 * the picture comes from [localPath] or [url].
 */
data class ViewerPhoto(
    val key: String,
    val localPath: String? = null,
    val url: String? = null,
    val label: String = "",
    val caption: String? = null,
)
