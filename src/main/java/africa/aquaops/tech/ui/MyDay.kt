package africa.aquaops.tech.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import africa.aquaops.tech.data.SyncState
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.DayText
import africa.aquaops.tech.domain.JobFilter
import africa.aquaops.tech.domain.Lifecycle
import africa.aquaops.tech.domain.Tab
import kotlinx.coroutines.delay

/** The current time, refreshed every 15 seconds. */
@Composable
fun rememberNow(): Long {
    // The loop ends when produceState leaves composition. Every "ago" text is therefore at most 15
    // s stale.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            value = System.currentTimeMillis()
            delay(15000L)
        }
    }
    return now
}

/** One status line: when the data was last updated, how many changes wait to be sent and the last error. */
fun syncLine(pending: Int, lastSync: Long?, now: Long, syncing: Boolean, error: String?): String {
    val base = when {
        syncing -> "Updating\u2026"
        lastSync == null -> "Not updated yet"
        else -> "Updated " + DayText.ago(lastSync, now)
    }
    val wait = if (pending > 0) {
        " \u00b7 " + pending + " " + (if (pending == 1) "change" else "changes") + " waiting to send"
    } else {
        ""
    }
    // The error is hidden while a sync runs. For example, pending = 2, not syncing and error "x"
    // give "Updated … · 2 changes waiting to send · x".
    return base + wait + (if (error != null && !syncing) " \u00b7 $error" else "")
}

/**
 * The technician's job list: tab and filter chips, a search field, the delivered notices and one paged
 * list of jobs with a sticky date header, inside a pull-to-refresh box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JobsScreen(vm: AppViewModel, onOpen: (String) -> Unit) {
    val cfgReply by vm.config.collectAsStateWithLifecycle()
    val sess by vm.session.collectAsStateWithLifecycle()
    val filt by vm.filter.collectAsStateWithLifecycle()
    val search by vm.searchInput.collectAsStateWithLifecycle()
    val tiles by vm.tiles.collectAsStateWithLifecycle()
    val total by vm.totalJobs.collectAsStateWithLifecycle()
    val syncState by vm.syncState.collectAsStateWithLifecycle()
    val notices by vm.notices.collectAsStateWithLifecycle()
    val pending by vm.pending.collectAsStateWithLifecycle()
    val waiting by vm.waitingJobIds.collectAsStateWithLifecycle()
    val lastSyncAt by vm.lastSyncAt.collectAsStateWithLifecycle()
    val lastError by vm.lastSyncError.collectAsStateWithLifecycle()
    val sharing by vm.sharing.collectAsStateWithLifecycle()
    val liveBars by vm.live.collectAsStateWithLifecycle()
    val unread by vm.unread.collectAsStateWithLifecycle()
    val cfg = cfgReply?.config
    val now = rememberNow()
    val ctx = LocalContext.current
    // Last known location, re-read whenever the last sync time changes.
    val here = remember(lastSyncAt) { LastKnown.get(ctx) }
    // The pending Check-in / Go-out prompt; MoveFlow is shown while it is set.
    val moveFlow = remember { mutableStateOf<MovePrompt?>(null) }
    val sheet = remember { mutableStateOf(false) }

    val s = sess
    // Nothing below can be built until both config and session exist, so a skeleton is shown and
    // the function returns early.
    if (cfg == null || s == null) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SkeletonLine(height = 48.dp); SkeletonList(3)
        }
        return
    }
    // With no tenant, the role is the empty string.
    val role = s.tenant?.role ?: ""
    val lazy = vm.list.collectAsLazyPagingItems()
    val state = rememberLazyListState()
    val refreshing = lazy.loadState.refresh is LoadState.Loading
    val reachedEnd = lazy.loadState.append.endOfPaginationReached
    // The pull indicator follows the sync state, not the paging refresh.
    val isSyncing = syncState == SyncState.SYNCING
    // Remembered per view model so the refresh callback keeps the same identity across
    // recompositions.
    val doRefresh = remember(vm) { { vm.refresh() } }

    PullToRefreshBox(isRefreshing = isSyncing, onRefresh = doRefresh, modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // Tab chips and the filter chip in one scrolling row.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                items(Tab.entries.toList(), key = { it.name }) { t -> TabChip(t, vm, filt) }
                // The filter chip opens the filter sheet.
                item("filters") { FilterChip(sheet, filt) }
            }
            // Search field; typing updates the view model's search input.
            Row(
                Modifier.padding(horizontal = 16.dp).padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AquaField(
                    value = search,
                    onValueChange = remember(vm) {
                        { v: String -> vm.searchInput.value = v }
                    },
                    modifier = Modifier.weight(1f).heightIn48(),
                    placeholder = { Text("Search jobs") },
                    trailing = { SearchTrailing(vm, search) },
                    singleLine = true,
                )
            }
            if (filt.filtersOn) {
                Row(
                    Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Filters are on: some jobs are hidden.", Modifier.weight(1f), color = LocalAquaColors.current.warningText, style = MaterialTheme.typography.bodySmall)
                    AquaTextButton(onClick = remember(vm) {
                        { vm.resetFilters() }
                    }, modifier = Modifier.heightIn48()) { Ico(Ic.X, "Reset", Modifier.size(14.dp)); Spacer(Modifier.width(4.dp)); Text("Reset") }
                }
            }

            // One list: the notices first, then the paged rows, with the date header pinned on top.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = state,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(notices, key = { "n${it.id}" }) { n -> NoticeCard(n, vm) }
                    when {
                        // Only the first matching branch adds a row. The skeleton appears only
                        // while a refresh is running with no rows loaded yet.
                        refreshing && lazy.itemCount == 0 -> item("sk") { SkeletonList(3) } // skeleton on first load
                        // Never synced and no error: an empty slot is shown instead of the "no
                        // jobs" text.
                        lazy.itemCount == 0 && total == 0 && lastSyncAt == null && lastError == null -> item("sk2") { }
                        // Never synced, with an error: the error row takes the place of the empty
                        // state.
                        lazy.itemCount == 0 && total == 0 && lastError != null && lastSyncAt == null -> item("err") {
                            ErrorState(lastError.orEmpty(), doRefresh)
                        }
                        lazy.itemCount == 0 -> item("empty") { EmptyRow(vm, filt, search, total) }
                    }
                    // The paged rows: date headers and jobs in one sequence.
                    items(
                        lazy.itemCount,
                        key = { i ->
                            when (val r = lazy.peek(i)) {
                                is ListRow.Job -> r.row.id
                                is ListRow.Header -> "h-${r.text}-$i"
                                // Placeholder rows get their own index-based key. Their
                                // contentType is null, which keeps them apart from loaded rows.
                                null -> "p$i"
                            }
                        },
                        contentType = { i -> lazy.peek(i)?.let { it::class } },
                    ) { i -> ListRowItem(lazy, i, cfg, role, now, here, onOpen, waiting, moveFlow) }
                    if (lazy.loadState.append is LoadState.Loading) item("more") { }
                    // The end marker is added only once paging has reached its end and at least
                    // one row exists.
                    if (reachedEnd && lazy.itemCount > 0) item("end") { }
                }
                // The date header of the topmost visible row; the notices come before the paged rows.
                val lead = notices.size
                val itemCount = lazy.itemCount
                // The remembered state is rebuilt when the row count or the number of notices
                // changes, so the lead offset stays current. Scrolling alone only re-runs the
                // derivedStateOf block.
                val sticky by remember(itemCount, lead) {
                    derivedStateOf {
                        stickyText(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset, lead, lazy)
                    }
                }
                sticky?.let { StickyHeader(it) }
            }
        }
    }

    // Drawn after the pull-to-refresh box, so the prompt sits above the list.
    moveFlow.value?.let { MoveFlow(moveFlow, cfg, vm) }

    if (sheet.value) FilterSheet(cfg, filt, remember(vm) {
        { f: JobFilter ->
            vm.setFilter(f)
            sheet.value = false
        }
    }, remember { { sheet.value = false } })
}

private fun overdueOn(f: JobFilter): Boolean = f.overdueOnly

/** The pinned date header drawn over the top of the list. */
@Composable
private fun StickyHeader(text: String) {
    Box(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).padding(horizontal = 20.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The "Overdue" group header uses the danger color; every other header uses the subtle
        // text color.
        Eyebrow(text, color = if (text == "Overdue") {
            LocalAquaColors.current.dangerText
        } else {
            LocalAquaColors.current.textSubtle
        })
    }
}

/** The sticky header text: the date group owning the top visible row, or null while the notices are
 *  still at the top or the list is empty. */
private fun stickyText(first: Int, firstOffset: Int, lead: Int, items: LazyPagingItems<ListRow>): String? {
    if (items.itemCount == 0) return null
    // Clamps the list index into range; coerceIn needs itemCount - 1 >= 0, so the empty check
    // above must stay first. For example, lead = 2 and first = 5 give idx = 3, the fourth paged
    // row.
    val idx = (first - lead).coerceIn(0, items.itemCount - 1)
    if (first < lead) return null // the notices are still on screen: no sticky yet
    // Search backwards, at most 400 rows, for the last header at or before `idx`.
    var i = idx
    var steps = 0
    // peek reads loaded rows without triggering a page load. Unloaded rows come back null and are
    // stepped over. If no header is found within 400 rows, the result is null and no sticky is
    // shown.
    while (i >= 0 && steps < 400) {
        val r = items.peek(i)
        if (r is ListRow.Header) {
            // No sticky text while the header row itself sits exactly at the top.
            return r.text.takeUnless { i == idx && firstOffset == 0 }
        }
        i--
        steps++
    }
    return null
}

/** What an empty tab means, in plain words with an action where one exists. */
@Composable
private fun EmptyForTab(tab: Tab, filtered: Boolean, nothingAtAll: Boolean, onReset: () -> Unit, onRefresh: () -> Unit) {
    // Order matters: an active filter or search wins over the tab-specific text, and the "no jobs
    // at all" text wins over every tab. The approval and completed texts offer no action.
    when {
        filtered -> EmptyState("No job matches", "Try another word or clear the filters.", "Clear filters and search", onReset)
        nothingAtAll -> EmptyState("No jobs yet", "Jobs assigned to you appear here and stay here with no signal. Pull down to check for new ones.", "Check for new jobs", onRefresh)
        tab == Tab.ACTIVE -> EmptyState("Nothing to do right now", "No trip or visit in progress and nothing overdue. Look under Upcoming for what is booked.", "Check for new jobs", onRefresh)
        tab == Tab.UPCOMING -> EmptyState("Nothing booked ahead", "When the office books you for another day it shows here.", "Check for new jobs", onRefresh)
        tab == Tab.APPROVAL -> EmptyState("Nothing waiting for approval", "Work you submit for a manager's approval, and work sent back to you, shows here.")
        tab == Tab.COMPLETED -> EmptyState("No finished jobs yet", "Jobs you complete show here, newest first.")
        else -> EmptyState("No jobs", "Pull down to check for new ones.", "Check for new jobs", onRefresh)
    }
}

/** One tab of the list; the chosen tab is drawn selected. */
@Composable
private fun TabChip(t: Tab, vm: AppViewModel, filt: JobFilter) {
    AquaChip(selected = filt.tabValue == t, onClick = { vm.selectTab(t) }, modifier = Modifier.heightIn48(), label = { Text(t.label) })
}

/** Opens the filter sheet; shows how many filter groups are on. */
@Composable
private fun FilterChip(sheet: MutableState<Boolean>, filt: JobFilter) {
    AquaChip(
        selected = filt.filtersOn, onClick = { sheet.value = true }, modifier = Modifier.heightIn48(),
        label = { Text(if (filt.filterCount > 0) "Filters · ${filt.filterCount}" else "Filters") },
    )
}

/** Clears the search text; shown only while there is some. */
@Composable
private fun SearchTrailing(vm: AppViewModel, search: String) {
    if (search.isNotEmpty()) IconButton(onClick = { vm.searchInput.value = "" }) { Icon(Icons.Default.Close, "Clear search") }
}

/** The empty list: the words for the tab, or for the filters and search that hide every job. */
@Composable
private fun EmptyRow(vm: AppViewModel, filt: JobFilter, search: String, total: Int) {
    EmptyForTab(
        filt.tabValue, filt.filtersOn || search.isNotBlank(), total == 0,
        onReset = { vm.resetFilters(); vm.searchInput.value = "" }, onRefresh = { vm.refresh() },
    )
}

/** One paged row: a date header or a job card. A row not loaded yet shows as a placeholder. */
@Composable
private fun ListRowItem(
    lazy: LazyPagingItems<ListRow>, i: Int, cfg: TenantConfig, role: String, now: Long, here: Pair<Double, Double>?,
    onOpen: (String) -> Unit, waiting: Set<String>, moveFlow: MutableState<MovePrompt?>,
) {
    when (val r = lazy[i]) {
        is ListRow.Header -> StickyHeader(r.text)
        is ListRow.Job -> UpNextRow(r.row, cfg, role, now, here, onOpen, waiting) { moveFlow.value = it }
        null -> SkeletonCard()
    }
}

/** Picks the filters on a copy of [filt]; Apply hands the copy back, Reset clears it to the tab and search. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterSheet(cfg: TenantConfig, filt: JobFilter, onApply: (JobFilter) -> Unit, onDismiss: () -> Unit) {
    var f by remember { mutableStateOf(filt) }
    val day = Regex("""\d{4}-\d{2}-\d{2}""")
    val badFrom = f.from?.let { !day.matches(it) } == true
    val badTo = f.to?.let { !day.matches(it) } == true
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = MaterialTheme.colorScheme.surface) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Filter jobs", style = MaterialTheme.typography.titleLarge)
            Eyebrow("Stage")
            ChipRow(Lifecycle.steps(cfg, "").map { it.stage.name to it.label }, setOfNotNull(f.stage)) { k ->
                f = f.copy(stage = if (f.stage == k) null else k)
            }
            Eyebrow("Status")
            ChipRow(cfg.jobStatuses.map { it.key to it.label }, f.statuses) { f = f.copy(statuses = f.statuses.toggle(it)) }
            Eyebrow("Service")
            ChipRow(cfg.serviceTypes.map { it.key to it.label }, f.services) { f = f.copy(services = f.services.toggle(it)) }
            Eyebrow("Priority")
            ChipRow(cfg.jobs.priorities.map { (k, p) -> k to p.label }, f.priorities) { f = f.copy(priorities = f.priorities.toggle(it)) }
            Eyebrow("Dates")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AquaField(
                    f.from.orEmpty(), { f = f.copy(from = it.trim().ifEmpty { null }) }, Modifier.weight(1f),
                    label = { Text("From") }, placeholder = { Text("YYYY-MM-DD") },
                    error = if (badFrom) "Use YYYY-MM-DD" else null, singleLine = true,
                )
                AquaField(
                    f.to.orEmpty(), { f = f.copy(to = it.trim().ifEmpty { null }) }, Modifier.weight(1f),
                    label = { Text("To") }, placeholder = { Text("YYYY-MM-DD") },
                    error = if (badTo) "Use YYYY-MM-DD" else null, singleLine = true,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Overdue only", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                AquaSwitch(f.overdueOnly, { f = f.copy(overdueOnly = it) })
            }
            BigButton("Show jobs", { onApply(f) }, enabled = !badFrom && !badTo)
            AquaTextButton(onClick = { f = f.reset() }, modifier = Modifier.fillMaxWidth()) { Text("Clear filters") }
        }
    }
}

/** One group of filter choices as chips, (key, label) each; a tap toggles its key. */
@Composable
private fun ChipRow(options: List<Pair<String, String>>, chosen: Set<String>, onToggle: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(options, key = { it.first }) { (k, label) ->
            AquaChip(selected = k in chosen, onClick = { onToggle(k) }, label = { Text(label.ifBlank { k }) })
        }
    }
}

private fun Set<String>.toggle(k: String): Set<String> = if (k in this) this - k else this + k

