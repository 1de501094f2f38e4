/*
 * Builds the app's top-level screen by collecting state from the view model and from the Graph
 * device, theme, update and announcement flows, then choosing one full-screen surface. The choice
 * runs in priority order: a block screen for a pending upgrade or maintenance, then the gate
 * screen while the device gate is closed, then the entry flow without a session, then the
 * suspended screen, and otherwise the signed-in shell. Announcement banners and modals appear only
 * for a signed-in, unblocked, unsuspended user behind an open gate. The soft-update card, modal
 * and toast host are drawn after the content inside one Box, so they stack above it.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.Repo
import africa.aquaops.tech.domain.Announcements
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

@Composable
fun AquaRoot() {
    val vm: AppViewModel = viewModel()
    val config by vm.config.collectAsStateWithLifecycle()
    val session by vm.session.collectAsStateWithLifecycle()
    WatchDevice()
    val gate by Graph.device.gate.collectAsStateWithLifecycle()
    val mode by Graph.themeMode.collectAsStateWithLifecycle()
    val upgrade by Graph.updates.upgrade.collectAsStateWithLifecycle()
    val maintenance by Graph.updates.maintenance.collectAsStateWithLifecycle()
    val checking by Graph.updates.checking.collectAsStateWithLifecycle()
    val soft by Graph.updates.soft.collectAsStateWithLifecycle()
    val queue by Graph.announcements.queue.collectAsStateWithLifecycle()
    val suspendedNow = vm.suspended.collectAsStateWithLifecycle().value != null
    // Either an upgrade or maintenance notice blocks the whole app, and this outranks every other
    // state below.
    val blocked = upgrade != null || maintenance != null

    AquaTheme(config?.theme, mode) {
        // Content on the background inherits the theme's onBackground color.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
            Box(Modifier.fillMaxSize().themeBackground()) {
                // Copies the delegated session into a local val, because a property read through
                // `by` cannot be smart-cast to non-null in the branches below.
                val s = session
                // Banners and the modal share one condition, so a signed-in but suspended user
                // with an open gate gets neither.
                val banners = if (s != null && gate.open && !blocked && !suspendedNow) {
                    Announcements.banners(queue)
                } else emptyList()
                val modal = if (s != null && gate.open && !blocked && !suspendedNow) {
                    Announcements.modal(queue)
                } else null
                Column(Modifier.fillMaxSize()) {
                    if (banners.isNotEmpty()) AnnouncementBanners(banners)
                    Box(
                        Modifier.weight(1f).fillMaxWidth().then(
                            // While banners are shown, the status bar insets count as
                            // consumed for the content below them.
                            if (banners.isNotEmpty()) Modifier.consumeWindowInsets(WindowInsets.statusBars)
                            else Modifier,
                        ),
                    ) {
                        // Branch order sets precedence: a block screen shows even when signed out,
                        // and the gate is checked before any login step.
                        when {
                            blocked -> {
                                // Pending counts shown on the block screen.
                                val pendingChanges by vm.pending.collectAsStateWithLifecycle()
                                val pendingUploads by vm.queued.collectAsStateWithLifecycle()
                                val pendingPositions by vm.positionsWaiting.collectAsStateWithLifecycle()
                                // The retry lambda launches in Graph.scope rather than a
                                // composition scope, so the check keeps running if this screen
                                // leaves composition. The `s != null` argument tells BlockScreen
                                // whether a session exists.
                                BlockScreen(
                                    upgrade, maintenance, checking,
                                    { Graph.scope.launch { Graph.updates.check(true) } },
                                    s != null,
                                    pendingChanges,
                                    pendingUploads,
                                    pendingPositions,
                                    { vm.signOut() },
                                )
                            }
                            !gate.open -> GateScreen(gate)
                            s == null -> {
                                // The entry step picks the signed-out screen, and any step other
                                // than Choose or NotTechnician falls back to login.
                                when (val step = vm.entry.collectAsStateWithLifecycle().value) {
                                    is Repo.Entry.Choose -> ChooseCompanyScreen(vm, step)
                                    is Repo.Entry.NotTechnician -> NotTechnicianScreen(vm)
                                    else -> LoginScreen(vm)
                                }
                            }
                            // Re-reads the same suspended flow that set suspendedNow; a non-null
                            // value means suspended.
                            vm.suspended.collectAsStateWithLifecycle().value != null -> SuspendedScreen(vm)
                            else -> SignedInShell(vm)
                        }
                    }
                }
                // Soft update only over the working app, never with a block
                // screen or an announcement modal.
                if (!blocked && modal == null) soft?.let {
                    SoftUpdateCard(it, { Graph.updates.dismissSoft() }, Modifier.align(Alignment.BottomCenter))
                }
                // The modal is declared after the content and soft card, so it draws above them;
                // ToastHost comes last and sits topmost.
                modal?.let { AnnouncementModal(it) }
                ToastHost()
            }
        }
    }
}

/**
 * Marked Composable because it reads MaterialTheme's current color scheme.
 */
@Composable
private fun Modifier.themeBackground() = this.then(Modifier.background(MaterialTheme.colorScheme.background))
