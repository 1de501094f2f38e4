/*
 * Builds the signed-in screen from a set of shared MutableState flags, which any screen's
 * callbacks may change. SignedInShellContent shows a sync pill above one screen, picked in a fixed
 * order: the outbox first, then an open job, the inbox, the company chooser, and finally the
 * selected Dest. Each callback only flips those flags, so the next recomposition shows the new
 * screen. SignedInTopBar reads the same flags to title the page and writes them from its own
 * buttons.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.Session
import africa.aquaops.tech.data.TenantInfo
import africa.aquaops.tech.domain.LocationHealth
import africa.aquaops.tech.domain.SyncStatus
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the top bar. Its title is picked from the overlay flags in the order outbox, chooser,
 * job, inbox; for example, with both outboxOpen and inboxOpen true the title is "Waiting changes".
 * The bar is left out whenever openJob holds an id.
 */
@Composable
private fun SignedInTopBar(
    outboxOpen: MutableState<Boolean>,
    chooserOpen: MutableState<Boolean>,
    openJob: MutableState<String?>,
    inboxOpen: MutableState<Boolean>,
    dest: MutableState<Dest>,
    scope: CoroutineScope,
    drawer: DrawerState,
    session: State<Session?>,
    vm: AppViewModel,
    health: LocationHealth,
    sync: SyncStatus,
    pending: State<Int>,
    locationInfo: MutableState<Boolean>,
    unread: State<Int>,
) {
    // The first true branch wins. With only chooserOpen set the title is "Switch company", and
    // with no flag set it is the label of the current Dest.
    val title = when {
        outboxOpen.value -> "Waiting changes"
        chooserOpen.value -> "Switch company"
        openJob.value != null -> "Job"
        inboxOpen.value -> "Notifications"
        else -> dest.value.label
    }

    // An open job gets no top bar at all.
    if (openJob.value == null) {
        // Header: drawer button │ page title │ [sync | location] pill │ bell.
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // DrawerState.open is a suspend function, so it is launched in the given scope rather
            // than called from the click handler.
            BarCircle({ scope.launch { drawer.open() } }) { Icon(Icons.Outlined.Menu, "Open nav") }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no session or no tenant, the eyebrow shows an empty string.
                Eyebrow(session.value?.tenant?.name.orEmpty(), color = LocalAquaColors.current.textSubtle)
                Text(
                    title,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // One combined sync⇄location pill.
            Row(
                Modifier
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(22.dp))
                    .padding(horizontal = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the sync half asks the view model to refresh. The tap area is the Box
                // around the indicator.
                Box(Modifier.clickable { vm.refresh() }) { SyncIndicator(sync, pending.value) }
                LocationIndicator(health, onClick = { locationInfo.value = true })
            }
            // The outbox is cleared first because it is drawn in preference to the inbox.
            BarCircle({ outboxOpen.value = false; inboxOpen.value = true }) {
                Box {
                    Icon(Icons.Outlined.Notifications, "Notifications")
                    // The count is capped for display. 3 unread shows "3", 12 shows "9+", and 0
                    // shows no badge.
                    if (unread.value > 0) Badge(Modifier.align(Alignment.TopEnd)) { Text(if (unread.value > 9) "9+" else "${unread.value}") }
                }
            }
        }
    }

}

/** The sync half of the top-bar pill: the sync mark, with the number of changes still waiting. */
@Composable
private fun SyncIndicator(sync: SyncStatus, pending: Int) {
    Row(Modifier.height(44.dp).padding(horizontal = 10.dp), Arrangement.spacedBy(4.dp), Alignment.CenterVertically) {
        // The description embeds the SyncStatus value's string form, so screen readers hear the
        // current status.
        Icon(Icons.Default.Sync, contentDescription = "Sync status: $sync")
        // A count of zero or less shows only the icon.
        if (pending > 0) Text("$pending", style = MaterialTheme.typography.labelMedium)
    }
}

/** The location half of the top-bar pill; tapping it asks for the location explanation. */
@Composable
private fun LocationIndicator(health: LocationHealth, onClick: () -> Unit) {
    // clickable comes before padding, so the horizontal padding is part of the tap area.
    Box(Modifier.height(44.dp).clickable(onClick = onClick).padding(horizontal = 10.dp), Alignment.Center) {
        // Only LocationHealth.OK shows the filled marker. Every other health value shows the
        // crossed-out icon.
        Icon(
            if (health == LocationHealth.OK) Icons.Default.LocationOn else Icons.Default.LocationOff,
            contentDescription = "Location",
        )
    }
}

/**
 * Holds the shared navigation state for the signed-in content area. battery is only ever set to
 * true here; the other flags are both read and written.
 */
internal class SignedInShellContent(
    private val outbox: MutableState<Boolean>,
    private val openJob: MutableState<String?>,
    private val inbox: MutableState<Boolean>,
    private val chooser: MutableState<Boolean>,
    private val model: AppViewModel,
    private val dest: MutableState<Dest>,
    private val companies: List<TenantInfo>,
    private val session: State<Session?>,
    private val battery: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets a caller use an instance like a composable function, passing the
     * scaffold's padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The lambda is kept across recompositions and rebuilt only if a different state
            // object is passed. It opens the outbox and clears every other overlay, so closing the
            // outbox later returns to the selected Dest rather than to an old job, inbox or
            // chooser.
            val onSyncPillClick = remember(outbox, openJob, inbox, chooser) {
                {
                    outbox.value = true
                    openJob.value = null
                    inbox.value = false
                    chooser.value = false
                }
            }
            SyncPill(onClick = onSyncPillClick)
            // weight(1f) gives the screen area all the height left below the pill.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The id is read once into a local, so the non-null branch can pass a plain String
                // to JobDetailScreen.
                val jobId = openJob.value
                // Overlay screens take priority over the selected destination.
                when {
                    // The outbox is checked first, so it covers an open job, the inbox and the
                    // chooser even if their flags are also set.
                    outbox.value -> {
                        // Closing clears only the outbox flag. If another overlay flag is still
                        // set, that overlay appears next.
                        val onClose = remember(outbox) { { outbox.value = false } }
                        OutboxScreen(onBack = onClose)
                    }
                    jobId != null -> {
                        // Clearing the job id drops through to the inbox, the chooser or the Dest,
                        // whichever is first in the order.
                        val onBack = remember(openJob) { { openJob.value = null } }
                        JobDetailScreen(vm = model, jobId = jobId, onBack = onBack)
                    }
                    inbox.value -> {
                        val onBack = remember(inbox) { { inbox.value = false } }
                        // The inbox flag is cleared before the job opens. Because a job outranks
                        // the inbox, leaving the inbox set would bring it back after the job
                        // closes.
                        val onOpenJob = remember(inbox, openJob) {
                            { id: String ->
                                inbox.value = false
                                openJob.value = id
                            }
                        }
                        // Closes the inbox and switches the Dest in one step, so the profile shows
                        // at once.
                        val onOpenProfile = remember(inbox, dest) {
                            {
                                inbox.value = false
                                dest.value = Dest.PROFILE
                            }
                        }
                        InboxScreen(
                            onBack = onBack,
                            onOpenJob = onOpenJob,
                            onOpenProfile = onOpenProfile,
                        )
                    }
                    chooser.value -> {
                        // tenantId is null when there is no session or tenant, and that null is
                        // passed to the chooser as the current company.
                        val currentSession = session.value
                        val tenantId = currentSession?.tenant?.id
                        val onBack = remember(chooser) { { chooser.value = false } }
                        // Picking a company closes the chooser and always lands on OVERVIEW,
                        // whichever Dest was selected before.
                        val onPick = remember(chooser, dest) {
                            {
                                chooser.value = false
                                dest.value = Dest.OVERVIEW
                            }
                        }
                        CompanyChooser(
                            vm = model,
                            companies = companies,
                            current = tenantId,
                            onCancel = onBack,
                            onDone = onPick,
                        )
                    }
                    else -> when (dest.value) {
                        // Jobs opened from here set only openJob. Closing the job therefore
                        // returns to OVERVIEW, because dest is unchanged.
                        Dest.OVERVIEW -> {
                            val onOpenJob = remember(openJob) { { id: String -> openJob.value = id } }
                            val onOpenJobs = remember(dest) { { dest.value = Dest.JOBS } }
                            val onOpenProfile = remember(dest) { { dest.value = Dest.PROFILE } }
                            OverviewScreen(
                                vm = model,
                                onOpenJob = onOpenJob,
                                onSeeJobs = onOpenJobs,
                                onProfile = onOpenProfile,
                            )
                        }
                        Dest.JOBS -> {
                            val onOpenJob = remember(openJob) { { id: String -> openJob.value = id } }
                            JobsScreen(vm = model, onOpen = onOpenJob)
                        }
                        Dest.PROFILE -> {
                            // Profile only opens the chooser. Cancelling the chooser returns to
                            // PROFILE, since dest still holds it.
                            val onOpenChooser = remember(chooser) { { chooser.value = true } }
                            ProfileScreen(vm = model, onSwitch = onOpenChooser)
                        }
                        Dest.SETTINGS -> {
                            val onOpenProfile = remember(dest) { { dest.value = Dest.PROFILE } }
                            val onOpenChooser = remember(chooser) { { chooser.value = true } }
                            // Opening the outbox from settings leaves dest at SETTINGS, so closing
                            // the outbox comes back here.
                            val onOpenOutbox = remember(outbox) { { outbox.value = true } }
                            // This remember has no key, so the lambda keeps the battery state
                            // object from the first composition.
                            val onOpenBattery = remember { { battery.value = true } }
                            SettingsScreen(
                                vm = model,
                                onProfile = onOpenProfile,
                                onSwitch = onOpenChooser,
                                onWaiting = onOpenOutbox,
                                onBattery = onOpenBattery,
                            )
                        }
                    }
                }
            }
        }
    }
}
