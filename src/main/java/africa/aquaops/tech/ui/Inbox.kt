/*
 * Shows the notification inbox as a paged, pull-to-refresh list backed by the shared notifications
 * repository from Graph. InboxScreen collects the repository's state and unread count and
 * refreshes once on first composition. Two collectors watch the list's scroll state: one requests
 * the next page near the end, and the other reports which rows stay visible. The list body picks
 * one leading row from loadedOnce, error and emptiness, then shows the items, then footers for
 * paging, completion and late errors. InboxRow draws one item, tinting it and bolding its title
 * while it is unread.
 */
package africa.aquaops.tech.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.InboxItem
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * The FlowPreview opt-in is needed for the debounce call on the seen-tracking flow below.
 */
@OptIn(ExperimentalMaterial3Api::class, FlowPreview::class)
@Composable
fun InboxScreen(onBack: () -> Unit, onOpenJob: (String) -> Unit, onOpenProfile: () -> Unit = {}) {
    val repo = Graph.notifications
    val state by repo.state.collectAsState()
    val unread by repo.unread.collectAsState()
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()

    LaunchedEffect(Unit) { repo.refresh() }

    // Ask for the next page once the last visible row reaches the end of the loaded items.
    LaunchedEffect(list, state.items.size) {
        // The effect is keyed on the item count, so it restarts with fresh state after each page
        // arrives. With 20 items, lastIndex is 19, so loadMore fires once row 19 or a footer row
        // beyond it is laid out. An empty visible list maps to 0, and with no items lastIndex is
        // -1, so that case also passes the check. The endReached and loadingMore flags stop
        // repeated or pointless requests.
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last ->
                if (last >= state.items.lastIndex && !state.endReached && !state.loadingMore) {
                    repo.loadMore()
                }
            }
    }

    // Report the ids of rows that stayed on screen for a while.
    LaunchedEffect(list) {
        // Only rows whose key is a String are reported, so header and footer rows without an
        // explicit key are dropped. The debounce waits until the visible set has stayed the same
        // for 1200 ms, and every scroll change restarts that wait.
        snapshotFlow { list.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
            .debounce(1200L)
            .collect { ids -> repo.markSeen(ids) }
    }

    // The pull indicator only spins for reloads after the first successful load. The very first
    // load shows the spinner row inside the list instead.
    PullToRefreshBox(
        isRefreshing = state.loading && state.loadedOnce,
        onRefresh = { scope.launch { repo.refresh() } },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                AquaTextButton(onBack, Modifier.heightIn48()) { Text("Back") }
                Spacer(Modifier.weight(1f))
                // The bulk action is offered only while the repository reports a positive unread
                // count.
                if (unread > 0) {
                    AquaTextButton({ scope.launch { markAllRead(repo) } }, Modifier.heightIn48()) {
                        Text("Mark all read")
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = list,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // At most one of these three leading rows appears: first load still running, first
                // load failed with a retry that refreshes, or loaded with nothing to show.
                if (!state.loadedOnce && state.error == null) {
                    item { CircularProgressIndicator() }
                } else if (!state.loadedOnce && state.error != null) {
                    item {
                        Column {
                            Text("${state.error}")
                            AquaTextButton({ scope.launch { repo.refresh() } }) { Text("Retry") }
                        }
                    }
                } else if (state.items.isEmpty()) {
                    item {
                        Column {
                            Text("No notifications yet")
                            AquaTextButton({ scope.launch { repo.refresh() } }) { Text("Refresh") }
                        }
                    }
                }
                // Rows are keyed by id, which lets Compose keep each row's animation state across
                // reloads and gives the seen-tracker the id to report. Each row's click handler is
                // built from the scope, the item, both navigation callbacks and the repository.
                itemsIndexed(state.items, key = { _, n -> n.id }) { _, n ->
                    InboxRow(n, NotificationItemAction(scope, n, onOpenJob, onOpenProfile, repo))
                }
                if (state.loadingMore) {
                    item { CircularProgressIndicator() }
                }
                if (state.endReached && state.items.isNotEmpty()) {
                    item { Text("You're all caught up") }
                }
                // Errors after the first load are shown below the loaded rows. Their retry calls
                // loadMore rather than refresh, so the items already loaded stay in place.
                if (state.error != null && state.loadedOnce) {
                    item {
                        Column {
                            Text("${state.error}")
                            AquaTextButton({ scope.launch { repo.loadMore() } }) { Text("Retry") }
                        }
                    }
                }
            }
        }
    }
}

/** Aqua-themed notification row: unread = soft marine tint + a primary dot. */
@Composable
private fun InboxRow(item: InboxItem, onClick: () -> Unit) {
    val a = LocalAquaColors.current
    val scheme = MaterialTheme.colorScheme
    // The background fades between surface and the soft primary tint over 400 ms whenever the read
    // flag changes.
    val bg = animateColorAsState(
        if (item.read) scheme.surface else a.primarySoft,
        animationSpec = tween(400),
        label = "unread",
    ).value
    AquaCard(onClick = onClick, containerColor = bg) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // This fixed 10 dp slot stays in place even when the item is read and no dot is drawn,
            // so read and unread titles line up.
            Box(
                modifier = Modifier
                    .padding(top = 7.dp)
                    .size(10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                if (!item.read) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(scheme.primary),
                    )
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.title,
                    fontWeight = if (item.read) FontWeight.Normal else FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (item.body.isNotBlank()) {
                    Text(
                        item.body,
                        color = if (item.read) scheme.onSurfaceVariant else scheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // For an ISO-8601 style timestamp, this keeps the date plus hours and minutes and
                // drops seconds and zone, then swaps the T separator for a space. Strings shorter
                // than 16 characters are shown whole.
                Text(
                    item.createdAt.take(16).replace('T', ' '),
                    modifier = Modifier.padding(top = 4.dp),
                    color = a.textSubtle,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
