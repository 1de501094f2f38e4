/*
 * Renders one job as a tappable card. `timeAndDay` turns an ISO timestamp into a time string and a
 * day string. `JobCard` looks up the job's stage, status entry, service type and allowed moves in
 * `TenantConfig`, and works out whether the job is overdue and how far away it is. It then lays
 * out, in order: the header, the flags, the client and site, the time row, the stepper, the paused
 * reason and the move buttons. Taps on the card go to `onOpen`, and any chosen move goes to
 * `onMove`.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobIndex
import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.DayText
import africa.aquaops.tech.domain.Lifecycle
import africa.aquaops.tech.domain.Move
import africa.aquaops.tech.domain.MoveRules
import africa.aquaops.tech.domain.Stage

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Booked time and relative day for an ISO timestamp, in the tenant's timezone and date format. */
fun timeAndDay(cfg: TenantConfig, iso: String?, now: Long): Pair<String, String> {
    // A missing timestamp gives fixed placeholder texts, so `DayText` is never called with null.
    if (iso == null) return "--:--" to "Not scheduled"
    val booked = DayText.booked(iso, now, cfg.locale.timezone, cfg.locale.dateFormat).orEmpty()
    // Splits the booked text at its last ", ". For example, "Tomorrow, 09:30" gives the time
    // "09:30" and the day "Tomorrow". With no separator, or when `booked` returned null, the time
    // falls back to "--:--" and the day to "".
    return booked.substringAfterLast(", ", "--:--") to booked.substringBeforeLast(", ", "")
}

/** One job as a card: number, status, flags, client, site, time and distance, lifecycle
 *  stepper, and the moves this role can make. Done jobs show their completion time. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun JobCard(
    row: JobRow,
    cfg: TenantConfig,
    role: String,
    now: Long,
    waiting: Boolean,
    here: Pair<Double, Double>?,
    onOpen: () -> Unit,
    onMove: (Move) -> Unit,
) {
    val colors = LocalAquaColors.current
    val stage = Lifecycle.stageOf(cfg, row.status)
    val status = cfg.jobStatuses.find { it.key == row.status }
    // The moves offered depend on the role, the current status and whether this service type has a
    // flow in the config.
    val moves = MoveRules.movesFor(cfg, role, row.status, MoveRules.hasFlow(cfg, row.serviceType))
    val service = cfg.serviceTypes.find { it.key == row.serviceType }
    val done = stage == Stage.DONE

    // Done jobs show when they finished, using `completedAt` or else `updatedAt`, and their day
    // gets a "Done" prefix, so "Today" becomes "Done today". An empty day stays empty rather than
    // showing a bare "Done".
    val (time, day) = (if (done) timeAndDay(cfg, row.completedAt ?: row.updatedAt, now)
                       else timeAndDay(cfg, row.scheduledAt, now)).let { (t, d) ->
        t to (if (done && d.isNotEmpty()) "Done " + d.replaceFirstChar { it.lowercase() } else d)
    }
    // A booked job whose day is already past is overdue.
    val overdue = stage == Stage.BOOKED &&
        (row.scheduledAt?.let { DayText.dayOffset(it, now, cfg.locale.timezone) } ?: 0) < 0
    // Distance only shows while the job is booked or on the way.
    val distance = if (stage == Stage.BOOKED || stage == Stage.ON_THE_WAY)
        // Outside these two stages `distance` is null, which hides the distance text in the time
        // row.
        LastKnown.kmText(here, row.lat, row.lon) else null

    // Only the first primary move becomes the big button; the rest are collected further down.
    val primary = moves.primary.firstOrNull()
    AquaCard(
        modifier = Modifier.animateContentSize(),
        onClick = onOpen,
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Eyebrow(
                text = "${row.number} · ${service?.label ?: row.serviceType}",
                modifier = Modifier.weight(1f).padding(top = 5.dp),
            )
            // If the config has no entry for this status, the badge shows the raw status key with
            // a "neutral" tone.
            Badge(status?.label ?: row.status, status?.tone ?: "neutral")
        }
        // Urgent, overdue, sent-back and unsynced jobs each get their own flag.
        val flags = buildList {
            // The urgent flag appears only when the tenant config defines an "urgent" priority,
            // and its label and tone come from that entry.
            if (row.priority == "urgent") cfg.jobs.priorities["urgent"]?.let { add(it.label to it.tone) }
            if (overdue) add("Overdue" to "danger")
            // `sentBack` is held as a number, and only the value 1 raises this flag.
            if (row.sentBack == 1) add("Sent back" to "danger")
            if (waiting) add("Waiting to sync" to "warning")
        }
        if (flags.isNotEmpty()) {
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) { for ((t, tone) in flags) Badge(t, tone) }
        }
        // A blank client name is shown as "Client" so the title line is never empty.
        Text(
            row.clientName.ifBlank { "Client" },
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 8.dp),
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // A blank site name is dropped and a null address is skipped. Both present give something
        // like "Pump house · 12 Main Rd"; either one alone shows without the separator.
        val where = listOfNotNull(row.siteName.takeUnless { it.isBlank() }, row.siteAddress)
            .joinToString(" · ")
        if (where.isNotBlank()) {
            Text(where, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Time and, when known, the distance to the site.
        Row(
            modifier = Modifier.padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(AquaIcons.clock, null, Modifier.size(16.dp),
                tint = if (overdue) colors.dangerText else MaterialTheme.colorScheme.onSurface)
            // With `fill = false` the time text takes only the width it needs and can shrink and
            // ellipsize, leaving room for the distance after it.
            Text(
                if (day.isNotBlank()) "$day, $time" else time,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = if (overdue) colors.dangerText else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (distance != null) {
                Text("· $distance", style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary,
                    maxLines = 1)
            }
        }

        Spacer(Modifier.height(14.dp))
        LifecycleStepper(cfg, row.serviceType, row.status)

        // Why the job is paused.
        if (Lifecycle.isPaused(cfg, row.status)) {
            // `PausedLine` takes the DTO form of the job, so the row is converted through
            // `JobIndex.dto`.
            PausedLine(JobIndex.dto(row), cfg, Modifier.padding(top = 12.dp))
        }

        if (primary != null) {
            Spacer(Modifier.height(14.dp))
            // The button reports the same `Move` object it shows.
            BigButton(primary.text, { onMove(primary) })
        }
        // The remaining moves go into one overflow button.
        val overflow = (moves.primary.drop(1)) + moves.more
        // For example, primary moves [A, B] and more [C] give a big button for A and an overflow
        // holding B then C.
        if (overflow.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            MoreButton(overflow, onMove)
        }
    }
}
