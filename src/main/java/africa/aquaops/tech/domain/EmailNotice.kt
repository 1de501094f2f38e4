package africa.aquaops.tech.domain

import africa.aquaops.tech.data.Detail
import africa.aquaops.tech.data.EmailStatus

/**
 * The notice shown when the server reports that the worker's email address is suppressed or not
 * yet verified.
 */
data class EmailNotice(
  val title: String,
  val body: String,
  /** Taken from the server's mustCorrect flag. */
  val canChange: Boolean,
) {
  companion object {
    /** Null when there is nothing to say. */
    fun of(s: EmailStatus?): EmailNotice? = when (s?.status) {
      "suppressed" -> EmailNotice(
        title = "We cannot send email to your address",
        body = "Messages from your company and from us do not reach you. " +
          "Check the address, or change it.",
        canChange = s.mustCorrect,
      )

      "unverified" -> EmailNotice(
        title = "Please verify your email",
        body = "We will send a link to your address. Open it to confirm that it is yours.",
        canChange = s.mustCorrect,
      )

      else -> null
    }

    /**
     * The error shown against the new-email field when the server rejects it.
     *
     * Only a 400 with a detail on the newEmail path yields a message. The reason code is matched
     * first; otherwise the server's own message is used, or a generic one when it is blank.
     */
    fun fieldMessage(status: Int, reason: String?, details: List<Detail>): String? {
      // Any status other than 400, including other client errors, yields no field message.
      if (status != 400) return null
      // Only the first detail on the newEmail path is used; a 400 without one also yields null.
      val d = details.firstOrNull { it.path == "newEmail" } ?: return null
      // The reason code wins over the server's own text, even when that text is not blank.
      return if (reason == "email_cannot_receive") {
        "We cannot send email to this address. Use another one."
      } else {
        d.message.ifBlank { "Enter a valid email address." }
      }
    }
  }
}
