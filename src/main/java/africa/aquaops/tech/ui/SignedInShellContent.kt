package africa.aquaops.tech.ui

import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.LocationHealth
import africa.aquaops.tech.domain.SyncStatus
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top bar of the signed-in shell; it reads the passed states directly, so any change to them
 * recomposes the bar.
 */
@Composable
private fun SignedInShellContent(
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
    val showOutbox = outboxOpen
    val showChooser = chooserOpen
    val showJob = openJob
    val showInbox = inboxOpen

    // The first true overlay flag wins when several are set: outbox, then company chooser, then
    // job, then inbox; otherwise the destination label is used.
    val title = when {
        showOutbox.value -> "Waiting changes"
        showChooser.value -> "Switch company"
        showJob.value != null -> "Job"
        showInbox.value -> "Notifications"
        else -> dest.value.label
    }

    // An open job gets no top bar at all.
    if (showJob.value == null) {
        // Header: drawer button │ page title │ [sync | location] pill │ bell.
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // DrawerState.open() suspends, so it has to run in a coroutine launched from the
            // click.
            BarCircle({ scope.launch { drawer.open() } }) { Icon(Icons.Outlined.Menu, "Open nav") }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no session or no tenant this shows an empty eyebrow rather than null.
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
                // Tapping the sync half asks the view model to refresh; the location half only
                // sets the flag that shows location info.
                Box(Modifier.clickable { vm.refresh() }) { SyncIndicator(sync, pending.value) }
                LocationIndicator(health, onClick = { locationInfo.value = true })
            }
            BarCircle(null) {
                Box {
                    Icon(Icons.Outlined.Notifications, "Notifications")
                    // The badge appears only for a positive count and caps its text at "9+": 7
                    // gives "7", 12 gives "9+".
                    if (unread.value > 0) Badge(Modifier.align(Alignment.TopEnd)) { Text(if (unread.value > 9) "9+" else "${unread.value}") }
                }
            }
        }
    }

}
