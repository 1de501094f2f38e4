package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ApprovalView
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.ApprovalText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun ApprovalCard(
    view: ApprovalView?,
    hasFlow: Boolean,
    status: String?,
    config: TenantConfig,
    sentBackFlag: Boolean,
) {
    // && binds tighter than ||, so the card is hidden when there is no view, or when there is no
    // flow and nothing was submitted.
    if (view == null || view.flow == null && view.status == "none") return

    // A flow exists but nothing was submitted yet: show a compact one-line row.
    if (view.status == "none") {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StatusDot(tone = "neutral")
            Eyebrow("Approval")
            // weight(1f) gives the headline the width left after the dot and eyebrow, so it
            // ellipsizes on one line.
            Text(
                ApprovalText.headline(view),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
        }
        return
    }

    val sentBack = ApprovalText.sentBackComment(view)
    // Any status other than these three, including unknown ones, falls back to the neutral tone.
    val tone = when (view.status) {
        "approved" -> "success"
        "sent_back" -> "danger"
        "pending" -> "info"
        else -> "neutral"
    }
    val bg = toneColors(tone).first

    AquaCard(containerColor = bg) {
        Eyebrow("Approval", color = toneColors(tone).second)
        Text(
            text = ApprovalText.headline(view),
            style = MaterialTheme.typography.titleMedium,
            color = toneColors(tone).second,
        )
        if (view.status == "sent_back") {
            // Falls back to a fixed instruction when the view has no sent-back comment.
            Text(
                text = if (sentBack != null) "Manager's comment: $sentBack"
                else "A manager sent this back. Do the work again and submit it.",
                style = MaterialTheme.typography.bodyMedium,
                color = toneColors(tone).second,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        view.steps.forEach { s ->
            val word = when (s.status) {
                "approved" -> "Approved"
                "rejected" -> "Sent back"
                "skipped" -> "Skipped"
                else -> "Waiting"
            }
            val who = s.decidedByName?.let { " by $it" }.orEmpty()
            // Comments on rejected steps are shown as the manager's comment above, not per step.
            val cmt = s.comment?.takeIf { it.isNotBlank() && s.status != "rejected" }
                ?.let { " (“$it”)" }.orEmpty()
            // A rejected step with a decider renders as "Label: Sent back by Name", with no quoted
            // comment.
            Text(
                "${s.label}: $word$who$cmt",
                style = MaterialTheme.typography.bodySmall,
                color = toneColors(tone).second,
                modifier = Modifier.padding(top = 2.dp),
            )
        }

    }
}
