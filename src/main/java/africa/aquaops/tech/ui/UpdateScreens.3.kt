package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.Announcements
import africa.aquaops.tech.domain.Cta
import africa.aquaops.tech.domain.PolicyNotice
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun NoticeCard(n: PolicyNotice, onClose: () -> Unit) {
    // Read here because composition locals can't be read inside the click lambda, which runs
    // later.
    val ctx = LocalContext.current
    val cta = Cta.of(n.ctaTarget)
    MessageCard(
        title = n.title,
        body = n.body,
        severity = n.severity,
        closable = n.dismissible,
        ctaLabel = n.ctaLabel,
        cta = cta,
        onClose = onClose,
        // Only browser targets are acted on; other targets are ignored.
        onCta = { action -> if (action is Cta.Browser) openAddress(ctx, action.url) },
    )
}

@Composable
private fun MessageCard(
    title: String,
    body: String,
    severity: String,
    closable: Boolean,
    ctaLabel: String?,
    cta: Cta,
    onClose: () -> Unit,
    onCta: (Cta) -> Unit,
) {
    val tone = Announcements.tone(severity)
    val solid = toneSolid(tone)
    AquaCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Badge(severityWord(severity), tone)
                // The weighted spacer pushes the close control to the row's right edge.
                Spacer(Modifier.weight(1f))
                // Non-dismissible notices get no close control, so onClose is never invoked for
                // them.
                if (closable) CloseX(onClose)
            }
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            PlainBody(body)
            // The button shows only when there is a label and the target resolves to something
            // other than Cta.None, so a label without a usable target shows nothing.
            if (ctaLabel != null && cta != Cta.None) {
                SecondaryButton(
                    onClick = { onCta(cta) },
                    border = BorderStroke(1.dp, solid),
                ) { Text(ctaLabel) }
            }
        }
    }
}
