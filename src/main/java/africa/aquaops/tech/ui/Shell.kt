package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.SyncState
import africa.aquaops.tech.data.TenantInfo
import africa.aquaops.tech.domain.BatteryStep
import africa.aquaops.tech.domain.LocationHealth
import africa.aquaops.tech.domain.Oem
import africa.aquaops.tech.domain.SyncStatus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.launch

/// Circular outlined button that carries one top-bar control, with its content centred.
/// The whole circle is the tap target; `onClick = null` makes it a plain marker.
@Composable
internal fun BarCircle(onClick: (() -> Unit)?, content: @Composable () -> Unit) {
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        Alignment.Center,
    ) { content() }
}

/// The signed-in layout: a side drawer over a scaffold with a top bar. An open task, the
/// inbox, the company chooser and the outbox sit on top of the current destination.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignedInShell(vm: AppViewModel) {
    // Saveable state survives rotation and process recreation, so the destination and any open
    // layer come back. The three dialog flags below use plain remember and are closed after
    // recreation.
    // The holders themselves are handed to the body, SignedInShellContent.
    val navState = rememberSaveable { mutableStateOf(Dest.OVERVIEW) }
    var nav by navState
    // Which task is open, if any, carried as its id.
    val openJobState = rememberSaveable { mutableStateOf<String?>(null) }
    var openJobId by openJobState
    val openInboxState = rememberSaveable { mutableStateOf(false) }
    var openInbox by openInboxState
    val openChooserState = rememberSaveable { mutableStateOf(false) }
    var openChooser by openChooserState
    val openQueueState = rememberSaveable { mutableStateOf(false) }
    var openQueue by openQueueState
    val showBatteryState = remember { mutableStateOf(false) }
    var showBattery by showBatteryState
    var showLocation by remember { mutableStateOf(false) }
    var showSignOut by remember { mutableStateOf(false) }

    val request by Graph.openRequest.collectAsStateWithLifecycle()
    LaunchedEffect(request) {
        request?.let { req ->
            // A request lands on a task, on More, on the inbox or on the jobs list.
            when {
                // When a request carries several fields, the first match wins: a task id beats
                // profile, inbox and jobs. A task or the inbox closes the outbox, which is drawn
                // above them, and leaves nav as it was.
                req.jobId != null -> { openInbox = false; openQueue = false; openJobId = req.jobId }
                req.profile -> { openJobId = null; openInbox = false; openChooser = false; openQueue = false; nav = Dest.PROFILE }
                req.inbox -> { openJobId = null; openQueue = false; openInbox = true }
                req.jobs -> { openJobId = null; openInbox = false; openChooser = false; openQueue = false; nav = Dest.JOBS }
            }
            // Consumed once handled, so it is not replayed.
            Graph.openRequest.value = null
        }
    }

    val sessionState = vm.session.collectAsStateWithLifecycle()
    val session by sessionState
    val profile by vm.profile.collectAsStateWithLifecycle()
    val unread by vm.unread.collectAsStateWithLifecycle()
    val syncState by vm.syncState.collectAsStateWithLifecycle()
    val pending by vm.pending.collectAsStateWithLifecycle()
    val sharing by vm.sharing.collectAsStateWithLifecycle()
    val online by Graph.online.collectAsStateWithLifecycle()
    val gate by Graph.device.gate.collectAsStateWithLifecycle()

    // Offer the battery guide whenever BatteryStep says it is due for this device.
    // This re-runs only when gate.open changes. The shown flag, the battery restriction and the
    // manufacturer are read fresh at each run.
    LaunchedEffect(gate.open) {
        // The manufacturer string is mapped through Oem.of before BatteryStep decides.
        if (BatteryStep.due(Graph.prefs.batteryGuideShown, gate.open, Graph.device.batteryUnrestricted(), Oem.of(Build.MANUFACTURER))) {
            showBattery = true
        }
    }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The status is built from connectivity, whether a sync is running now, and the count of
    // queued items.
    val syncStatus = SyncStatus.of(online, syncState == SyncState.SYNCING, pending)
    // Health depends on the gate, on whether anything is being shared, and on the sharing phase
    // and retry state.
    val health = LocationHealth.of(gate.open, sharing.sharing.isNotEmpty(), sharing.phase, sharing.retrying)
    // With no session the list is empty. The header then falls back to its default text and
    // "Switch company" is hidden.
    val companies: List<TenantInfo> = session?.workCompanies ?: emptyList()

    // Back climbs: the drawer closes first, then whatever is on top (the outbox is drawn above
    // the rest), then the destination resets to the overview; only then is back left to the system.
    val anythingAbove = drawerState.isOpen
        || openJobId != null
        || openInbox
        || openChooser
        || openQueue
        || nav != Dest.OVERVIEW
    BackHandler(enabled = anythingAbove) {
        when {
            // Closing the drawer animates, and that is a suspend call, so it runs in the
            // composition's scope.
            drawerState.isOpen -> scope.launch { drawerState.close() }
            openQueue -> openQueue = false
            openJobId != null -> openJobId = null
            openInbox -> openInbox = false
            openChooser -> openChooser = false
            else -> nav = Dest.OVERVIEW
        }
    }

    // Switch to a destination, closing anything on top of it and the drawer.
    fun go(d: Dest) { nav = d; openJobId = null; openInbox = false; openChooser = false; openQueue = false; scope.launch { drawerState.close() } }

    ModalNavigationDrawer(
        drawerState = drawerState,
        // No edge swipe opens the menu over an open task, the inbox or the chooser.
        gesturesEnabled = openJobId == null && !openInbox && !openChooser,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = MaterialTheme.colorScheme.surface) {
                Column(
                    Modifier
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                ) {
                    // The header names the agent and the company, and closes the menu.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(profile?.fullName ?: "AquaOps.Africa", style = MaterialTheme.typography.titleMedium, color = Ink)
                            // This shows the company in use, or the fallback when there is none.
                            Text(session?.tenant?.name ?: "Field work", style = MaterialTheme.typography.labelSmall, color = InkSecondary)
                        }
                        AquaIconButton(icon = Icons.Default.ChevronLeft, onClick = { scope.launch { drawerState.close() } }, contentDescription = "Close menu")
                    }
                    PoliciesLink(Modifier.padding(top = 14.dp, bottom = 8.dp))
                    DrawerItem("Map", Icons.Default.Map, nav == Dest.OVERVIEW) { go(Dest.OVERVIEW) }
                    DrawerItem("Tasks", Icons.Default.MyLocation, nav == Dest.JOBS) { go(Dest.JOBS) }
                    DrawerItem(if (unread > 0) "Inbox ($unread)" else "Inbox", Icons.Default.Inbox, openInbox) {
                        // go(nav) keeps the destination but clears every layer and closes the
                        // drawer. It resets openInbox to false, so openInbox must be set to true
                        // after it.
                        go(nav); openInbox = true
                    }
                    DrawerItem("Settings", Icons.Default.Settings, nav == Dest.SETTINGS) { go(Dest.SETTINGS) }
                    DrawerItem("More", Icons.Default.Person, nav == Dest.PROFILE) { go(Dest.PROFILE) }
                    // Switching company is offered only when the agent works for more than one.
                    if (companies.size > 1) {
                        DrawerItem("Switch company", Icons.Default.SwapHoriz, false) {
                            // go(nav) clears the task, inbox and outbox, which are drawn above
                            // the chooser, and closes the drawer.
                            go(nav); openChooser = true
                        }
                    }
                    DrawerItem("Waiting to sync", Icons.Default.Sync, openQueue) {
                        scope.launch { drawerState.close() }; openQueue = true
                    }
                    // Sign out is offered only while a session exists.
                    if (session != null) {
                        HorizontalDivider(Modifier.padding(vertical = 16.dp), color = Hairline)
                        AquaButton("Sign out", { showSignOut = true }, inverted = true)
                    }
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                if (openQueue) {
                    BackTopBar("Waiting to sync", { openQueue = false })
                } else {
                    val shown = when {
                        // A task shows no subtitle, so the bar carries only the app name.
                        openJobId != null -> ""
                        openInbox -> "Inbox"
                        openChooser -> "Choose a company"
                        nav == Dest.JOBS -> "Upcoming work"
                        nav == Dest.PROFILE -> "More"
                        nav == Dest.SETTINGS -> "Settings"
                        else -> "Map"
                    }
                    TopAppBar(
                        title = {
                            Column {
                                Text("AquaOps.Africa", style = MaterialTheme.typography.headlineMedium,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                if (shown.isNotEmpty()) {
                                    Text(shown, style = MaterialTheme.typography.bodySmall,
                                        color = InkSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        },
                        navigationIcon = {
                            BarCircle({ scope.launch { drawerState.open() } }) {
                                Icon(Icons.Default.Menu, contentDescription = "Menu")
                            }
                        },
                        actions = {
                            // Location health; tapping explains it.
                            BarCircle({ showLocation = true }) {
                                Icon(
                                    if (health == LocationHealth.OK) Icons.Default.LocationOn else Icons.Default.LocationOff,
                                    contentDescription = "Location",
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                            // Sync state; with work waiting, tapping opens the outbox, otherwise it syncs now.
                            BarCircle({ if (pending > 0) openQueue = true else vm.refresh() }) {
                                Icon(Icons.Default.Sync, contentDescription = "Sync status: $syncStatus")
                            }
                            if (session != null) {
                                Spacer(Modifier.width(8.dp))
                                // The task is cleared first because an open task is drawn in
                                // preference to the inbox.
                                BarCircle({ openJobId = null; openInbox = true }) {
                                    // The badge appears only when unread is above zero.
                                    BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                                        Icon(Icons.Default.Inbox, contentDescription = "Inbox")
                                    }
                                }
                            }
                        },
                    )
                }
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            // The body, with the sync pill above the layer or destination in use.
            SignedInShellContent(openQueueState, openJobState, openInboxState, openChooserState, vm, navState, companies,
                sessionState, showBatteryState)(padding)
        }
    }

    // The dialogs are composed after the drawer, so they draw above it.
    if (showSignOut) {
        SignOutDialog(vm, onDismiss = { showSignOut = false })
    }
    if (showBattery) {
        BatteryGuideSheet(onDismiss = { showBattery = false })
    }
    if (showLocation) {
        // Says whether location is working and, when it is not, why, with a way to the app's settings.
        val ok = health == LocationHealth.OK
        val ctx = LocalContext.current
        AquaDialog(
            onDismiss = { showLocation = false },
            title = { Text(if (ok) "Location is working" else "Location needs attention") },
            text = { Text(if (ok) "This phone is ready to give your position." else LocationHealth.reason(gate.open, sharing.phase, sharing.retrying)) },
            confirm = { AquaTextButton(onClick = { showLocation = false }) { Text("OK") } },
            dismiss = if (ok) null else {
                {
                    AquaTextButton(onClick = {
                        showLocation = false
                        ctx.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", ctx.packageName, null),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }) { Text("Open settings") }
                }
            },
        )
    }
}

/// The battery guide: why the phone must let the app run in the background, with the maker's own
/// setting when it has one. Closing it either way marks the guide as shown, so it is offered once.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BatteryGuideSheet(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val oem = Oem.of(Build.MANUFACTURER)
    val close = { Graph.prefs.batteryGuideShown = true; onDismiss() }
    ModalBottomSheet(onDismissRequest = close, containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Eyebrow("Battery")
            Text("Keep the app running", style = MaterialTheme.typography.titleLarge)
            Text("This phone may stop the app in the background, and then your position stops reaching the office. ${oem.tip}",
                style = MaterialTheme.typography.bodyMedium, color = InkSecondary)
            BigButton("Open settings", { close(); openBatterySettings(ctx, oem) })
            AquaTextButton(onClick = close, modifier = Modifier.fillMaxWidth()) { Text("Not now") }
        }
    }
}

/// Opens the maker's own background screen, trying each in turn, and falls back to the stock
/// battery-optimisation list.
private fun openBatterySettings(ctx: Context, oem: Oem) {
    val tries = oem.screens.map { (pkg, cls) -> Intent().setClassName(pkg, cls) } +
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    for (intent in tries) {
        if (runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
    }
}
