package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.JobIndex
import africa.aquaops.tech.data.JobRow
import africa.aquaops.tech.data.NoticeRow
import africa.aquaops.tech.data.SyncState
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.EmailNotice
import africa.aquaops.tech.domain.Stage
import africa.aquaops.tech.domain.Tile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The landing screen: greeting, banners, notices, the status tiles and the next jobs. Pull to refresh
 *  re-syncs; picking a move from a job opens the move flow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OverviewScreen(
    vm: AppViewModel,
    onOpenJob: (String) -> Unit,
    onSeeJobs: () -> Unit,
    onProfile: () -> Unit,
) {
    val config by vm.config.collectAsStateWithLifecycle()
    val cfg = config?.config
    val session by vm.session.collectAsStateWithLifecycle()
    val tiles by vm.tiles.collectAsStateWithLifecycle()
    val upNext by vm.upNext.collectAsStateWithLifecycle()
    val total by vm.totalJobs.collectAsStateWithLifecycle()
    val syncState by vm.syncState.collectAsStateWithLifecycle()
    val notices by vm.notices.collectAsStateWithLifecycle()
    val waitingIds by vm.waitingJobIds.collectAsStateWithLifecycle()
    val lastSyncAt by vm.lastSyncAt.collectAsStateWithLifecycle()
    val lastSyncError by vm.lastSyncError.collectAsStateWithLifecycle()
    val pending by vm.pending.collectAsStateWithLifecycle()
    val profile by vm.profile.collectAsStateWithLifecycle()
    val now = rememberNow()
    val ctx = LocalContext.current
    // Last known location, re-read after each sync.
    val here = remember(lastSyncAt) { LastKnown.get(ctx) }
    // Kept across recompositions so a chosen move survives list updates.
    val moveFlow = remember { mutableStateOf<MovePrompt?>(null) }
    // "Later" on the incomplete-profile banner hides it; starts from the stored preference.
    var profileBannerHidden by remember { mutableStateOf(Graph.prefs.profilePromptDismissed) }

    // With no session or tenant the role is "", which is what the job rows receive.
    val role = session?.tenant?.role ?: ""
    // The profile's name wins over the session user's name when both exist.
    val rawName = profile?.fullName ?: session?.user?.fullName
    // Takes the first word of the trimmed name, so "  Ama Mensah " gives "Ama"; a missing name
    // gives "".
    val firstName = rawName?.trim()?.substringBefore(' ').orEmpty()

    // The indicator follows the sync state, so it stays up for as long as the state is SYNCING.
    PullToRefreshBox(isRefreshing = syncState == SyncState.SYNCING,
        onRefresh = { vm.refresh() }, modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            item(key = "hello") { HelloHeader(firstName, syncState, lastSyncAt, now, pending, lastSyncError) }

            // Email banner: shown whenever the profile's email status yields a notice.
            if (EmailNotice.of(profile?.emailStatus) != null) {
                item(key = "email") { EmailBanner(vm) }
            }

            // Incomplete-profile banner, unless hidden with "Later".
            if (profile?.incomplete == true && !profileBannerHidden) {
                item(key = "profile") {
                    ProfileCompletionBanner(onComplete = onProfile, onLater = { profileBannerHidden = true })
                }
            }

            // Lazy keys must be unique across the whole column, so notice ids get an "n" prefix to
            // keep them from clashing with job ids or fixed keys like "hello".
            items(notices, key = { "n" + it.id }) { NoticeCard(it, vm) }

            // Nothing loaded yet → skeleton; a failed first sync with nothing cached → error card;
            // otherwise tiles + list.
            if (cfg == null || session == null || (lastSyncAt == null && total == 0 && lastSyncError == null)) {
                item(key = "sk") { OverviewSkeleton() }
            } else if (total == 0 && lastSyncError != null && lastSyncAt == null) {
                item(key = "err") { ErrorState(lastSyncError.orEmpty(), { vm.refresh() }) }
            } else {
                item(key = "tiles") { TilesSection(vm, onSeeJobs, tiles) }
                item(key = "next-title") { NextTitle(onSeeJobs) }
                if (upNext.isEmpty()) {
                    // Can show while total is non-zero, so total is passed for the empty message.
                    item(key = "empty") { EmptyUpNext(vm, onSeeJobs, total) }
                } else {
                    // Job ids serve as item keys and must be unique within upNext and distinct
                    // from the fixed keys and the "n"-prefixed notice keys.
                    items(upNext, key = { it.id }) { job ->
                        UpNextRow(job, cfg, role, now, here, onOpenJob, waitingIds) { moveFlow.value = it }
                    }
                }
            }
        }
    }

    // Drawn outside the refresh box so the move flow is laid over the list; it stays while moveFlow
    // holds a prompt set by a job row.
    if (cfg != null && moveFlow.value != null) {
        MoveFlow(moveFlow, cfg, vm)
    }
}

/** Status tiles, two per row; each tile reports its tap to [onTap]. */
@Composable
private fun TileGrid(tiles: List<Tile>, onTap: (Tile) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Five tiles give rows of 2, 2 and 1.
        tiles.chunked(2).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top) {
                row.forEach { tile ->
                    StatTile(label = tile.label, count = "${tile.count}", tone = tile.tone,
                        icon = tileIcon(tile), modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = { onTap(tile) })
                }
                // Odd tile count: a spacer keeps the lone tile at half width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Any stage not listed here falls back to the clipboard icon.
 */
private fun tileIcon(tile: Tile): ImageVector = when (tile.stage) {
    Stage.ON_THE_WAY -> AquaIcons.car
    Stage.WORKING -> AquaIcons.wrench
    Stage.DONE -> AquaIcons.checkCircle
    else -> AquaIcons.clipboard
}

/** Placeholder body until the first data arrives: two rows of tile blocks and a card. */
@Composable
private fun OverviewSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(2) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                repeat(2) { SkeletonLine(height = 84.dp, modifier = Modifier.weight(1f)) }
            }
        }
        SkeletonCard()
    }
}

/** Greets the technician by first name, with when the data was last brought up to date. */
@Composable
private fun HelloHeader(firstName: String, syncState: SyncState, lastSyncAt: Long?, now: Long, pending: Int, error: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(if (firstName.isBlank()) "Hello" else "Hello, $firstName", style = MaterialTheme.typography.headlineMedium)
        Text(
            syncLine(pending, lastSyncAt, now, syncState == SyncState.SYNCING, error),
            style = MaterialTheme.typography.bodySmall,
            color = LocalAquaColors.current.textSubtle,
        )
    }
}

/** Asks for the details the profile still lacks. "Later" is remembered, so the banner stays away. */
@Composable
private fun ProfileCompletionBanner(onComplete: () -> Unit, onLater: () -> Unit) {
    val colors = LocalAquaColors.current
    AquaCard(Modifier, colors.primarySoft) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Finish your profile", style = MaterialTheme.typography.titleMedium, color = colors.primarySoftText)
            Text(
                "Add your name, phone and photo so the office and your clients know who is coming.",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.primarySoftText,
            )
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.CenterVertically) {
                AquaTextButton(onClick = { Graph.prefs.profilePromptDismissed = true; onLater() }) { Text("Later") }
                AquaTextButton(onClick = onComplete) { Text("Complete profile") }
            }
        }
    }
}

/** One notice from the office, with a way to dismiss it. */
@Composable
internal fun NoticeCard(n: NoticeRow, vm: AppViewModel) {
    AquaCard {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Eyebrow("From the office")
                Text(n.text, style = MaterialTheme.typography.bodyMedium)
            }
            AquaTextButton(onClick = { vm.dismissNotice(n.id) }) { Text("Dismiss") }
        }
    }
}

/** The status tiles; a tap filters the jobs list to the tile and opens the list. */
@Composable
private fun TilesSection(vm: AppViewModel, onSeeJobs: () -> Unit, tiles: List<Tile>) {
    TileGrid(tiles) { vm.tapTile(it); onSeeJobs() }
}

/** One status tile in its tone: icon, count and label. The whole tile is the tap target. */
@Composable
private fun StatTile(label: String, count: String, tone: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    val (fill, fg) = toneColors(tone)
    AquaCard(modifier, fill, onClick) {
        Icon(icon, null, Modifier.size(20.dp), tint = fg)
        Text(count, style = MaterialTheme.typography.headlineMedium, color = fg)
        Text(label, style = MaterialTheme.typography.labelLarge, color = fg)
    }
}

/** The heading over the next jobs, with the way to the whole list. */
@Composable
private fun NextTitle(onSeeJobs: () -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Eyebrow("Up next")
        AquaTextButton(onClick = onSeeJobs) { Text("See all jobs") }
    }
}

/** Nothing is up next: points at the other jobs when there are some, else offers a check for new ones. */
@Composable
private fun EmptyUpNext(vm: AppViewModel, onSeeJobs: () -> Unit, total: Int) {
    if (total > 0) EmptyState("Nothing up next", "Nothing is in progress or due today. Your other jobs are in the list.", "See all jobs", onSeeJobs)
    else EmptyState("No jobs yet", "Jobs assigned to you appear here. Pull down to check for new ones.", "Check for new jobs", { vm.refresh() })
}

/** One job as a card; picking a move on it hands the move flow a prompt for this job. */
@Composable
internal fun UpNextRow(
    job: JobRow, cfg: TenantConfig, role: String, now: Long, here: Pair<Double, Double>?,
    onOpenJob: (String) -> Unit, waitingIds: Set<String>, onMove: (MovePrompt) -> Unit,
) {
    JobCard(job, cfg, role, now, job.id in waitingIds, here, { onOpenJob(job.id) }) { onMove(MovePrompt(JobIndex.dto(job), it)) }
}
