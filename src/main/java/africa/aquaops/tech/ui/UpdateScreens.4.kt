package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.OpenRequest
import africa.aquaops.tech.domain.Cta
import africa.aquaops.tech.domain.PlainText
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Where an update is shown: the pop-up or the folder.
enum class UpdateRoute { Popup, Hub }

/**
 * Matching is exact and case-sensitive. Any other value, including an empty one, reads as
 * "Notice".
 */
private fun severityWord(s: String): String = when (s) {
    "critical" -> "Important"
    "warning" -> "Heads up"
    else -> "Notice"
}

/** Severity-aware pop-up with a repeat-view subhead, a primary CTA and a
 *  secondary "no thanks". A horizontal swipe, the close button or "no thanks"
 *  dismisses it. */
@Composable
fun UpdatePopup(notice: Notice, seen: Int, onDismiss: () -> Unit, onOpenFolder: () -> Unit) {
    val context = LocalContext.current
    // Only the exact value "critical" switches the pill colour and the button label.
    val critical = notice.severity == "critical"
    val shape = RoundedCornerShape(24.dp)
    // Drag totals reset on start and cancel so each gesture is judged alone. Dismissal needs
    // horizontal travel that beats vertical and exceeds 80 pixels (drag amounts are in pixels, not
    // dp). Consuming each change keeps the drag from reaching parents.
    val swipe = Modifier.pointerInput(Unit) {
        var dx = 0f; var dy = 0f
        detectDragGestures(
            onDragStart = { dx = 0f; dy = 0f },
            onDragEnd = { if (abs(dx) > abs(dy) && abs(dx) > 80f) onDismiss() },
            onDragCancel = { dx = 0f; dy = 0f },
        ) { change, drag -> change.consume(); dx += drag.x; dy += drag.y }
    }
    Box(Modifier.fillMaxSize()) {
        Scrim(alpha = 0.56f, onDismiss = onDismiss)
        Box(Modifier.fillMaxSize().padding(18.dp), contentAlignment = Alignment.Center) {
            // The swipe modifier comes before padding, so drags on the padded edge also count.
            Column(
                modifier = Modifier
                    .fillMaxWidth().then(swipe)
                    .shadow(18.dp, shape)
                    .clip(shape).background(MaterialTheme.colorScheme.surface).padding(start = 16.dp, end = 10.dp, top = 10.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Pill(severityWord(notice.severity), if (critical) Palette.Action else Palette.Success)
                    DateText(notice.postedAt)
                    Spacer(Modifier.weight(1f))
                    CloseX(onDismiss)
                }
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The title is uppercased and drawn at headline size in the label font family.
                    Text(
                        notice.title.uppercase(),
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold, fontFamily = MaterialTheme.typography.labelSmall.fontFamily),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    PlainBody(notice.body)
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "The Rivermark team wanted to share this with you.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The repeat-view line shows only from the second view onward. The first
                        // view shows just the team line.
                        if (seen >= 2) Text(
                            "This is your ${seen}\u1d49\u1d57 time seeing this update.",
                            style = MaterialTheme.typography.labelSmall,
                            color = Palette.Bad,
                        )
                    }
                    // A browser CTA opens its address first and then the folder. Every other kind
                    // only opens the folder.
                    PrimaryPillButton(
                        if (critical) "Open the full update" else "Tell me more",
                        onClick = {
                            if (notice.cta.kind == "browser") openAddress(context, notice.cta.url)
                            onOpenFolder()
                        },
                        deep = true, fill = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                    TextButton(onClick = { onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                        Text("no thanks", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun CloseX(onClick: () -> Unit) {
    // The 40dp box gives the icon a larger touch target. The label sits on the box while the icon
    // has none, so a screen reader announces "Close" once.
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp).width(40.dp)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Close" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Renders the body's [PlainText] blocks, one text per block. Bullets get a
 *  marker; bold spans render bold. */
@Composable
fun PlainBody(body: String, modifier: Modifier = Modifier) {
    // The body is parsed again only when its text changes, not on every recomposition.
    val blocks = remember(body) { PlainText.parse(body) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        blocks.forEach { b ->
            val text = buildAnnotatedString {
                // The marker goes into the same annotated string as the spans, so it wraps and
                // styles with the block.
                if (b.bullet) append("•  ")
                b.spans.forEach { s ->
                    if (s.bold) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(s.text) } else append(s.text)
                }
            }
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** One uniform CTA contract: `browser` → open in the device browser; everything
 *  else navigates directly. */
private fun runCta(context: Context, cta: Cta) {
    // Each navigating case replaces Graph.openRequest with a request that sets a single field.
    // None leaves it untouched.
    when (cta) {
        is Cta.Browser -> openAddress(context, cta.url)
        is Cta.Job -> Graph.openRequest.value = OpenRequest(jobId = cta.id)
        Cta.Jobs -> Graph.openRequest.value = OpenRequest(jobs = true)
        Cta.Inbox -> Graph.openRequest.value = OpenRequest(inbox = true)
        Cta.Profile -> Graph.openRequest.value = OpenRequest(profile = true)
        Cta.None -> Unit
    }
}
