/*
 * Shows whether local changes have reached the office: a status pill, and a screen that lists each
 * waiting outbox row and upload with recovery buttons. Both read shared flows from Graph (online
 * state, repo outbox and counts, the uploads table, tenant config) and recompose whenever those
 * emit. Buttons launch suspend actions in the composable's own coroutine scope and never edit the
 * lists directly, so a card changes only when the underlying flow emits again. OutboxScreen
 * resolves job ids to job numbers once and passes them down to ChangeRow and UploadChange.
 * RefusedForJob reuses ChangeRow for a single job's refused rows.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.OutboxRow
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.UploadRow
import africa.aquaops.tech.data.appJson
import africa.aquaops.tech.domain.Describe
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The sync pill. Tells a field worker at a glance whether what they just did is safe.
 *
 * Precedence: offline > syncing > refused > (nothing — synced is boring)
 */
@Composable
fun SyncPill(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val online by Graph.online.collectAsStateWithLifecycle()
    val syncState by Graph.repo.syncState.collectAsStateWithLifecycle()
    // All three counts start at 0, so until the first emission the pill assumes nothing is pending
    // or refused.
    val pending by Graph.repo.pendingCount.collectAsStateWithLifecycle(initialValue = 0)
    val photos by Graph.db.uploads().observeQueued().collectAsStateWithLifecycle(initialValue = 0)
    val refused by Graph.repo.refusedCount.collectAsStateWithLifecycle(initialValue = 0)
    val colors = LocalAquaColors.current
    // Queued outbox rows and queued uploads are summed, so 2 pending rows plus 1 queued photo
    // reads "Syncing 3 changes…".
    val waiting = pending + photos

    // The branch order sets precedence: offline hides the counts even when changes are waiting,
    // and refused rows appear only once online with nothing waiting. A null result hides the pill.
    val view: SyncPillLabel? = when {
        !online -> SyncPillLabel("Offline · changes sync later", colors.warningSoft, colors.warningText, false)
        waiting > 0 ->
            SyncPillLabel("Syncing ${waiting} ${if (waiting == 1) "change" else "changes"}…", colors.primarySoft, colors.primarySoftText, true)
        // For example, refused = 1 gives "1 change not applied", and refused = 3 gives "3 changes
        // not applied".
        refused > 0 ->
            SyncPillLabel("${refused} ${if (refused == 1) "change" else "changes"} not applied", colors.dangerSoft, colors.dangerText, false)
        else -> null
    }

    // Keep the last non-null view so the pill still has something to render while it animates out.
    var last by remember { mutableStateOf<SyncPillLabel?>(null) }
    // This assignment runs during composition. It is what lets the exit animation keep showing the
    // old text.
    if (view != null) last = view
    AnimatedVisibility(
        visible = view != null,
        modifier = modifier,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        // During the exit animation view is already null, so the last label is drawn. If no label
        // was ever set, nothing is drawn.
        val v = view ?: last ?: return@AnimatedVisibility
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Row(
                modifier = Modifier.clip(RoundedCornerShape(50)).background(v.fill)
                    .pressable(onClick = onClick, pressedScale = 0.97f)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The spinner flag is true only in the syncing branch.
                if (v.spin) Spinner(size = 14.dp, color = v.fg, strokeWidth = 2.dp)
                Text(v.text, color = v.fg, maxLines = 1, style = MaterialTheme.typography.labelMedium.copy(fontSize = 13.sp))
            }
        }
    }
}

// ── Outbox screen ───────────────────────────────────────────────────────────────────────────

private fun parse(row: OutboxRow): JsonObject =
    runCatching { appJson.decodeFromString<JsonObject>(row.payload) }.getOrDefault(JsonObject(emptyMap()))

/**
 * One waiting change. Refused rows get a human message and buttons — Dismiss is always there,
 * so a change the office refused can still leave the device.
 */
@Composable
private fun ChangeRow(row: OutboxRow, jobNumber: String?, cfg: TenantConfig?) {
    val scope = rememberCoroutineScope()
    val colors = LocalAquaColors.current
    val type = row.type
    // A payload that fails to decode becomes an empty JsonObject, so the row still renders instead
    // of throwing.
    val p = parse(row)
    // Maps a status key to the tenant's label, falling back to the raw key when there is no config
    // or no match. It is remembered per cfg, so the lambda is rebuilt only when the config
    // changes.
    val statusLabel = remember(cfg) {
        { k: String -> cfg?.jobStatuses?.firstOrNull { it.key == k }?.label ?: k }
    }
    // The text is rebuilt on every recomposition from the row type, the parsed payload and the
    // status lookup.
    val describeText = Describe.mutation(type, p, statusLabel)

    AquaCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                if (jobNumber != null) Eyebrow(jobNumber)
                Text(describeText, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
            }
            // Waiting to sync vs the office refused it.
            if (row.state == "rejected") {
                Badge("Not applied", tone = "danger")
            } else {
                WaitingMark()
            }
        }
        // Both the message and the buttons depend on state "rejected". A null message gives an
        // empty line rather than a default text.
        if (row.state == "rejected") {
            Text(row.message ?: "",
                modifier = Modifier.padding(top = 6.dp),
                color = colors.dangerText,
                style = MaterialTheme.typography.bodyMedium)
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top) {
                // The click lambda is keyed on the row, so a recycled card never acts on a stale
                // row. Dismiss has no condition, so every refused row can be removed.
                AquaTextButton(
                    onClick = remember(scope, row) { { scope.launch { dismissRefused(row) } } },
                ) { Text("Dismiss") }
                // retry only when the row allows it
                if (row.canRetry == 1) {
                    // canRetry is an integer flag, and only the value 1 shows this button.
                    AquaTextButton(
                        onClick = remember(scope, row) { { scope.launch { retryRefused(row) } } },
                    ) { Text("Try again") }
                }
            }
        }
    }
}

/**
 * One card per upload. An upload in state "failed" gets a danger badge, an error text and both
 * buttons; any other state shows only the waiting mark.
 */
@Composable
private fun UploadChange(u: UploadRow, jobNumber: String?) {
    val scope = rememberCoroutineScope()
    val colors = LocalAquaColors.current
    AquaCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                if (jobNumber != null) Eyebrow(jobNumber)
                // Only kind "signature" is labelled Signature; every other kind is labelled Photo.
                Text(if (u.kind == "signature") "Signature" else "Photo", style = MaterialTheme.typography.bodyLarge)
            }
            if (u.state == "failed") Badge("Not applied", tone = "danger") else WaitingMark()
        }
        if (u.state == "failed") {
            // A null error falls back to a fixed message, unlike ChangeRow, which shows an empty
            // line.
            Text(u.error ?: "The office did not accept this.",
                modifier = Modifier.padding(top = 6.dp),
                color = colors.dangerText,
                style = MaterialTheme.typography.bodyMedium)
            Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top) {
                // Unlike outbox rows, failed uploads always offer Try again; there is no retry
                // flag to check.
                AquaTextButton(onClick = remember(scope, u) { { scope.launch { retryUpload(u) } } }) { Text("Try again") }
                AquaTextButton(onClick = remember(scope, u) { { scope.launch { discardUpload(u) } } }) { Text("Dismiss") }
            }
        }
    }
}

/**
 * What is waiting to sync.
 */
@Composable
fun OutboxScreen(onBack: () -> Unit) {
    // Each list starts empty, so the screen first shows "Everything is sent." until the flows
    // emit.
    val rows by Graph.repo.outbox.collectAsStateWithLifecycle(initialValue = emptyList())
    val uploads by Graph.db.uploads().observeAll().collectAsStateWithLifecycle(initialValue = emptyList())
    val cfg by Graph.config.collectAsStateWithLifecycle()
    val online by Graph.online.collectAsStateWithLifecycle()

    // job id -> job number for the waiting changes, looked up again whenever they change.
    val numbers by produceState(emptyMap<String, String>(), rows, uploads) {
        // Outbox rows may lack a job id and are skipped. distinct ensures each job is fetched
        // once, for example two photos and one change on the same job need one lookup.
        val ids = (rows.mapNotNull { it.jobId } + uploads.map { it.jobId }).distinct()
        // Ids with no stored job are dropped, so their cards render without an eyebrow. The block
        // reruns whenever rows or uploads change.
        value = ids.mapNotNull { id -> Graph.db.jobs().get(id)?.let { id to it.number } }.toMap()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Eyebrow("Waiting changes")
        // The empty check comes first, so an offline phone with nothing queued still reads
        // "Everything is sent." The offline text appears only when something is waiting.
        Text(
            if (rows.isEmpty() && uploads.isEmpty()) "Everything is sent."
            else if (!online) "Saved on this phone. They sync when you are back online."
            else "Sending in order.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Outbox rows are listed before uploads, each in the order its flow emits.
        rows.forEach { r -> ChangeRow(r, r.jobId?.let { numbers[it] }, cfg?.config) }
        uploads.forEach { u -> UploadChange(u, numbers[u.jobId]) }
        // The hint is shown only when both lists are empty, matching the first branch of the
        // summary text above.
        if (rows.isEmpty() && uploads.isEmpty()) {
            EmptyHint()
        }
        Spacer(Modifier.height(8.dp))
        BigButton("Back", onClick = onBack)
    }
}

@Composable
private fun EmptyHint() {
    AquaCard {
        Text("Nothing is waiting. Photos and updates send as soon as there is a signal.",
            style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Refused changes for one job.
 */
@Composable
fun RefusedForJob(jobId: String, cfg: TenantConfig?) {
    // The full outbox is observed and filtered here, so the result updates as rows are dismissed
    // or retried elsewhere.
    val rows by Graph.repo.outbox.collectAsStateWithLifecycle(initialValue = emptyList())
    // Only rows for this job in state "rejected" are shown; rows still waiting for this job are
    // left out.
    val mine = rows.filter { it.jobId == jobId && it.state == "rejected" }
    mine.forEach { row ->
        ChangeRow(row, jobNumber = null, cfg = cfg)
    }
}
