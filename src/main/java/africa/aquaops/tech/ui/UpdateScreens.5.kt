package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.Announcement
import africa.aquaops.tech.domain.AnnouncementKind
import africa.aquaops.tech.domain.Announcements
import africa.aquaops.tech.domain.Cta
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun AnnouncementBanners(items: List<Announcement>) {
    // Read here because the CTA click handler runs outside composition.
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the first two items are drawn, and only drawn items are reported as shown. The
        // effect is keyed on the id, so it runs once per announcement while it stays on screen,
        // not on every recomposition.
        items.take(2).forEach { a ->
            // Record that this announcement was shown.
            LaunchedEffect(a.id) { Graph.announcements.shown(a.id) }

            val cta = Cta.of(a.ctaTarget)
            // Only BANNER_DISMISSIBLE announcements get a close button.
            MessageCard(
                title = a.title,
                body = a.body,
                severity = a.severity,
                closable = Announcements.kindOf(a) == AnnouncementKind.BANNER_DISMISSIBLE,
                ctaLabel = a.ctaLabel,
                cta = cta,
                onClose = { Graph.announcements.dismiss(a) },
                onCta = { runCta(context, it) },
            )
        }
    }
}
