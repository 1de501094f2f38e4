package africa.aquaops.tech.push

import africa.aquaops.tech.data.InboxItem

/**
 * Pure shaping of an incoming push into what to show, kept free of Firebase
 * and Android.
 */
object PushMessages {

    /**
     * The inbox row a push becomes, or null for a payload with no id or with
     * nothing to show.
     *
     * The id is the data's `notificationId` when present, otherwise [messageId].
     * Title and body come from the notification, falling back to the data fields.
     */
    fun toItem(
        data: Map<String, String>,
        title: String?,
        body: String?,
        messageId: String?,
    ): InboxItem? {
        // A blank notificationId falls back to messageId. A null messageId then drops the push.
        val id = data["notificationId"]?.takeIf { it.isNotBlank() } ?: messageId ?: return null
        // Only a null title falls back to the data field. An empty notification title is kept as
        // it is.
        val shownTitle = title ?: data["title"].orEmpty()
        val shownBody = body ?: data["body"].orEmpty()
        if (shownTitle.isBlank() && shownBody.isBlank()) return null
        return InboxItem(
            id = id,
            event = data["event"].orEmpty(),
            title = shownTitle,
            body = shownBody,
            link = data["link"]?.takeIf { it.isNotBlank() },
        )
    }
}
