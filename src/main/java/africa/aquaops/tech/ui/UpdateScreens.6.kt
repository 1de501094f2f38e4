package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.Announcement
import africa.aquaops.tech.domain.Announcements
import africa.aquaops.tech.domain.Cta
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Full-screen overlay that shows one announcement as a card with its severity badge,
// title, body and action buttons. Announcements that require acknowledgement cannot
// be dismissed by back press or the close button.
@Composable
fun AnnouncementModal(a: Announcement) {
    val context = LocalContext.current
    val must = a.requireAcknowledge
    val cta = Cta.of(a.ctaTarget)

    // Keyed on the id, so "shown" is reported once per announcement, not on every recomposition,
    // and again if a different announcement replaces this one.
    LaunchedEffect(a.id) { Graph.announcements.shown(a.id) }

    // Always enabled so back is consumed even when acknowledgement is required; then it does
    // nothing and the modal stays.
    BackHandler(enabled = true) { if (!must) Graph.announcements.dismiss(a) }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(enabled = false, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().navigationBarsPadding().padding(20.dp), contentAlignment = Alignment.TopStart) {
            AquaCard(Modifier.semantics { contentDescription = "Announcement: ${a.title}" }) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.heightIn(max = 520.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Badge(severityWord(a.severity), Announcements.tone(a.severity))
                        Spacer(Modifier.weight(1f))
                        if (!must) CloseX { Graph.announcements.dismiss(a) }
                    }
                    Text(a.title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
                    // Weight without fill lets the body shrink to fit the 520dp cap and scroll,
                    // keeping the buttons visible.
                    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { PlainBody(a.body) }
                    // The action button needs both a resolved target and a label.
                    if (cta != Cta.None && a.ctaLabel != null) {
                        // The action runs first; a required announcement is not dismissed by it
                        // and stays until acknowledged.
                        SecondaryButton(onClick = { runCta(context, cta); if (!must) Graph.announcements.dismiss(a) }, modifier = Modifier.fillMaxWidth()) {
                            Text(a.ctaLabel.orEmpty())
                        }
                    }
                    // When acknowledgement is required, this is the only way to close the modal.
                    BigButton(
                        text = if (must) "I have read this" else "Got it",
                        onClick = { if (must) Graph.announcements.acknowledge(a.id) else Graph.announcements.dismiss(a) },
                    )
                }
            }
        }
    }
}
