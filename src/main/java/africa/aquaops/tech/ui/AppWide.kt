package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.tracking.Phase
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

/**
 * App-wide pieces: the toast overlay, device watching and the tracking bar state.
 */

/**
 * Shows [Toasts.current] at the bottom of the screen, in its kind's colours, with its action
 * and a close button. It goes by itself after a few seconds (longer when it offers an action).
 */
@Composable
fun ToastHost() {
    val t = Toasts.current.collectAsStateWithLifecycle().value ?: return
    LaunchedEffect(t.id) {
        delay(if (t.actionLabel != null) 8_000L else 4_000L)
        // A newer toast keeps its own time.
        if (Toasts.current.value?.id == t.id) Toasts.dismiss()
    }
    val tone = when (t.kind) {
        ToastKind.ERROR -> "danger"
        ToastKind.WARNING -> "warning"
        ToastKind.SUCCESS -> "success"
        ToastKind.INFO -> "info"
    }
    val (bg, fg) = toneColors(tone)
    Box(Modifier.fillMaxSize().navigationBarsPadding().padding(12.dp), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier.fillMaxWidth().shadow(6.dp, lgShape()).clip(lgShape()).background(bg)
                .padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
                Text(t.title, color = fg, style = MaterialTheme.typography.titleSmall)
                t.text?.let { Text(it, color = fg, style = MaterialTheme.typography.bodySmall) }
            }
            if (t.actionLabel != null && t.onAction != null) {
                // Dismissed first, so a toast shown by the action stays up.
                TextButton(onClick = { Toasts.dismiss(); t.onAction.invoke() }) { Text(t.actionLabel, color = fg) }
            }
            IconButton(onClick = { Toasts.dismiss() }) { Icon(Icons.Default.Close, "Dismiss", tint = fg) }
        }
    }
}

/**
 * Refreshes [Graph.device] each time the screen resumes (back from the system settings, for
 * example). Returns a count that changes on every refresh.
 */
@Composable
fun WatchDevice(): Int {
    var tick by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        Graph.device.refresh()
        tick++
        onPauseOrDispose { }
    }
    return tick
}

/** The phone's permissions and power settings, read now. */
fun permState(): PermState {
    val d = Graph.device
    val f = d.facts()
    return PermState(
        foreground = f.fineGranted || f.coarseGranted,
        precise = f.fineGranted,
        background = f.backgroundGranted,
        notifications = f.notificationsPermission && f.notificationsEnabled,
        locationServices = f.locationServicesOn,
        batteryUnrestricted = d.batteryUnrestricted(),
        batterySaver = d.batterySaverOn(),
    )
}

/**
 * What the tracking bar shows: the numbers of the jobs whose position is shared and of the active
 * ones, the tracking phase, the fix accuracy, how many positions wait to be sent, when one last
 * went out and whether sending is being retried.
 */
data class SharingUi(
    val sharing: List<String>,
    val waiting: List<String>,
    val phase: Phase,
    val accuracyM: Int?,
    val queued: Int,
    val lastSentAt: Long?,
    val retrying: Boolean,
)

/** "Policies": lists the app's current policy notices. */
@Composable
fun PoliciesLink(modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    Text(
        "Policies",
        modifier.clickable { open = true }.padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
    if (open) {
        val notices by Graph.updates.notices.collectAsStateWithLifecycle()
        AquaDialog(
            onDismiss = { open = false },
            title = { Text("Policies") },
            text = {
                Column(
                    Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (notices.isEmpty()) Text("There are no policy notices right now.")
                    notices.forEach {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(it.title, style = MaterialTheme.typography.titleSmall)
                            Text(it.body, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            },
            confirm = { AquaTextButton(onClick = { open = false }) { Text("Close") } },
        )
    }
}
