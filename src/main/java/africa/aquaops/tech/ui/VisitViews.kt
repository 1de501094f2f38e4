/*
 * Renders a job's visit details for the tech UI in Compose: a warning banner for paused jobs and a
 * card listing visit legs. Both composables turn tenant reason keys into display labels through
 * one private helper, then leave the wording to VisitText. Each returns early, drawing nothing,
 * when its show condition fails.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.VisitsDto
import africa.aquaops.tech.domain.Lifecycle
import africa.aquaops.tech.domain.VisitText

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Looks up the tenant's label for a reason key and falls back to the raw key when no reason
 * matches or the label is blank. A null key yields null. For example, key "rain" with no matching
 * entry yields "rain".
 */
private fun reasonLabel(cfg: TenantConfig, key: String?): String? {
    if (key == null) return null

    val reason = cfg.jobReasons.firstOrNull { it.key == key }
    val label = reason?.label

    if (!label.isNullOrBlank()) return label
    return key
}

/** Pause banner with the reason, note and booked return time; shown only while the job is paused. */
@Composable
fun PausedLine(job: JobDto, cfg: TenantConfig, modifier: Modifier = Modifier) {
    // The status check against tenant config runs before any colors are read or the return time is
    // formatted.
    if (!Lifecycle.isPaused(cfg, job.status)) return

    val colors = LocalAquaColors.current
    // Stays null when the job has no return time, and pausedLine then receives null for the booked
    // part.
    val booked = job.returnAt?.let { Graph.repo.bookedText(it) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.warningSoft)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The icon has no content description, so screen readers rely on the text beside it.
        Icon(
            imageVector = AquaIcons.clock,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(16.dp),
            tint = colors.warningText
        )
        Text(
            text = VisitText.pausedLine(reasonLabel(cfg, job.awayReasonKey), job.awayNote, booked),
            color = colors.warningText,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** "Visits" card — shown when there are legs and either more than one visit or a leg that was left. */
@Composable
fun VisitsCard(visits: VisitsDto?, cfg: TenantConfig) {
    val legs = visits?.legs ?: emptyList()
    if (legs.isEmpty()) return

    // A missing summary counts as zero visits. One leg with visits 1 and no leftAt hides the card,
    // but a single leg with leftAt set still shows it.
    val summaryVisits = visits?.summary?.visits ?: 0
    if (summaryVisits <= 1 && legs.none { it.leftAt != null }) return

    AquaCard {
        Eyebrow("Visits")

        // When summaryLine returns null, the title line is skipped and only the legs are listed.
        val line = VisitText.summaryLine(visits?.summary)
        if (line != null) {
            Text(
                text = line,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.titleMedium
            )
        }

        // Each leg's reason is resolved on its own, and legs appear in the DTO's list order.
        legs.forEach { l ->
            Text(
                text = VisitText.legLine(l, reasonLabel(cfg, l.reasonKey)),
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
