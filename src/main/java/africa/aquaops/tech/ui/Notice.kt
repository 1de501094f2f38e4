package africa.aquaops.tech.ui

/** One update as the pop-up shows it. A call to action of kind "browser" opens its url. */
data class Notice(
    val severity: String,
    val postedAt: String,
    val title: String,
    val body: String,
    val cta: NoticeCta,
)

data class NoticeCta(val kind: String, val url: String?)
