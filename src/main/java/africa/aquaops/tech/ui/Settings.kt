/*
 * Builds the settings screen and its sign-out confirmation from state flows read off the view
 * model and the app-wide Graph. SettingsScreen collects those flows and folds them into two
 * summary values, a sync status and a location health. It then lays out rows whose clicks call the
 * caller's callbacks, call the view model, write the theme preference or open system settings
 * pages. A local flag shows SignOutDialog, which reads the waiting counts itself and calls
 * signOut. Flows are collected with collectAsStateWithLifecycle, so collection pauses while the
 * screen is below the started state.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.BuildConfig
import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.SyncState
import africa.aquaops.tech.domain.DayText
import africa.aquaops.tech.domain.LocationHealth
import africa.aquaops.tech.domain.SyncStatus

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// The technician's settings screen: the profile card, account actions,
// appearance, and the status of this phone (sync, waiting changes, duty,
// location, notifications, battery), each row with a way to fix it.
@Composable
fun SettingsScreen(
    vm: AppViewModel,
    onProfile: () -> Unit,
    onSwitch: () -> Unit,
    onWaiting: () -> Unit = {},
    onBattery: () -> Unit = {},
) {
    // Every value collected here recomposes the screen when its flow emits. session and profile
    // can be null, and every read below falls back to an empty string, a placeholder or an empty
    // list.
    val session by vm.session.collectAsStateWithLifecycle()
    val profile by vm.profile.collectAsStateWithLifecycle()
    val sharing by vm.sharing.collectAsStateWithLifecycle()
    val pending by vm.pending.collectAsStateWithLifecycle()
    val syncState by vm.syncState.collectAsStateWithLifecycle()
    val lastSync by vm.lastSyncAt.collectAsStateWithLifecycle()
    // These three come from Graph rather than from the view model.
    val online by Graph.online.collectAsStateWithLifecycle()
    val gate by Graph.device.gate.collectAsStateWithLifecycle()
    val dutyOpen by Graph.tracking.dutyOpen.collectAsStateWithLifecycle()

    // WatchDevice() is called on every recomposition. permState() is re-run only when watch is
    // unequal to the previous key; otherwise the remembered result is reused.
    val watch = WatchDevice()
    val perms = remember(watch) { permState() }
    // now is used only for the footer's "Updated … ago" text.
    val now = rememberNow()
    val context = LocalContext.current
    // Set by the Sign out row and cleared by the dialog's dismiss. Held with remember, not
    // rememberSaveable, so it does not survive a configuration change.
    var confirmSignOut by remember { mutableStateOf(false) }

    // Only SyncState.SYNCING counts as syncing; every other sync state is passed as false.
    val sync = SyncStatus.of(
        online = online,
        syncing = syncState == SyncState.SYNCING,
        waiting = pending,
    )
    // A trip counts as on when there is any sharing entry or a duty is open. For example, an empty
    // sharing list with dutyOpen true still gives tripOn true.
    val location = LocationHealth.of(
        setUp = gate.open,
        tripOn = sharing.sharing.isNotEmpty() || dutyOpen,
        phase = sharing.phase,
        retrying = sharing.retrying,
    )
    // With no session this is empty, so the Switch company row below stays hidden.
    val companies = session?.workCompanies ?: emptyList()

    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolling content
    // and scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // --- Account ---
        AquaCard(Modifier.clickableCard(onProfile)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The name prefers the profile's fullName over the session's. A blank but non-null
                // profile name is still used, unlike the title below, which skips blank names.
                Avatar(
                    name = profile?.fullName ?: session?.user?.fullName.orEmpty(),
                    imageUrl = profile?.avatarUrl,
                    size = 56.dp,
                )
                Column(Modifier.weight(1f)) {
                    // Only the session name is used here; a missing or blank name shows "Your
                    // profile".
                    Text(
                        session?.user?.fullName?.takeIf { it.isNotBlank() } ?: "Your profile",
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        session?.user?.email.orEmpty(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        session?.tenant?.name.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        color = LocalAquaColors.current.textSubtle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Decoration only; the whole card is clickable through clickableCard.
                Text("›", style = MaterialTheme.typography.titleLarge, color = LocalAquaColors.current.textSubtle)
            }
        }

        SettingsGroup(title = "Account") {
            SettingsRow(Icons.Default.Person, "Profile", onClick = onProfile)
            RowDivider()
            // Switching only means something with more than one company
            // to choose between.
            if (companies.size > 1) {
                SettingsRow(
                    icon = AquaIcons.swap,
                    title = "Switch company",
                    status = session?.tenant?.name,
                    onClick = onSwitch,
                )
                // The divider lives inside the if, so hiding the Switch row leaves exactly one
                // divider between Profile and Sign out.
                RowDivider()
            }
            // Destructive, so it asks for confirmation first.
            SettingsRow(
                icon = AquaIcons.logout,
                title = "Sign out",
                destructive = true,
                onClick = { confirmSignOut = true },
            )
        }

        // --- Appearance ---
        val mode by Graph.themeMode.collectAsStateWithLifecycle()
        SettingsGroup(title = "Appearance") {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The keys "light", "dark" and "system" are what themeMode holds. onSelect sets
                // the in-memory flow, which recomposes at once, and also stores the choice in
                // prefs.
                AquaSegmented(
                    options = listOf("light" to "Light", "dark" to "Dark", "system" to "System"),
                    selected = mode,
                    onSelect = { Graph.themeMode.value = it; Graph.prefs.themeMode = it },
                )
                // Any value other than "system" or "dark", including an unexpected string, is
                // described as "Always light."
                Text(
                    when (mode) {
                        "system" -> "Follows your phone."
                        "dark" -> "Always dark."
                        else -> "Always light."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = LocalAquaColors.current.textSubtle,
                )
            }
        }

        // --- This phone ---
        //
        // Whether the phone can do its job: sync, waiting changes, duty,
        // and the permissions it depends on.
        SettingsGroup(title = "This phone") {
            SettingsRow(
                icon = Icons.Default.Refresh,
                title = "Sync",
                status = when (sync) {
                    // The when is used as a value with no else branch, so it covers every
                    // SyncStatus. A new status needs a branch here and in the tone below.
                    SyncStatus.SYNCED -> "Synced"; SyncStatus.SYNCING -> "Syncing"; SyncStatus.OFFLINE -> "Offline"
                },
                statusTone = when (sync) {
                    SyncStatus.SYNCED -> "success"; SyncStatus.SYNCING -> "primary"; SyncStatus.OFFLINE -> "neutral"
                },
                onClick = vm::refresh,
            )
            RowDivider()
            // The row shows the count itself, for example 3 gives "3" in warning tone. Zero or a
            // negative count gives "None".
            SettingsRow(
                icon = AquaIcons.cloud,
                title = "Waiting changes",
                status = if (pending > 0) "$pending" else "None",
                statusTone = if (pending > 0) "warning" else "success",
                onClick = onWaiting,
            )
            RowDivider()
            // When dutyLineText() returns null, neither the line nor its divider is drawn, so one
            // divider still separates Waiting changes from Location.
            dutyLineText()?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = LocalAquaColors.current.textSubtle,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                )
                RowDivider()
            }
            // Every LocationHealth other than OK collapses into "Needs attention".
            SettingsRow(
                icon = AquaIcons.pin,
                title = "Location",
                status = if (location == LocationHealth.OK) "Working" else "Needs attention",
                statusTone = if (location == LocationHealth.OK) "success" else "warning",
                onClick = {
                    // Android stops re-prompting after repeated denials, so
                    // this row opens the app's own settings page, where the
                    // permission can be changed.
                    context.startActivity(
                        Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
            )
            RowDivider()
            // Reads the remembered perms, so the label only changes when permState() is re-run.
            SettingsRow(
                icon = Icons.Default.Notifications,
                title = "Notifications",
                status = if (perms.notifications) "On" else "Off",
                statusTone = if (perms.notifications) "success" else "warning",
                onClick = {
                    // Opens the system notification settings for this app.
                    context.startActivity(
                        Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
            )
            RowDivider()
            // With the default onBattery this row does nothing when tapped.
            SettingsRow(
                icon = Icons.Default.Settings,
                title = "Battery",
                status = if (perms.batteryUnrestricted) "Unrestricted" else "Restricted",
                statusTone = if (perms.batteryUnrestricted) "success" else "warning",
                onClick = onBattery,
            )
        }

        // --- About ---
        val agoText = lastSync?.let { DayText.ago(it, now) } ?: "never"
        // Shows "never" when lastSync is null. The debug suffix is appended only in debug builds.
        Text(
            "Updated $agoText · AquaOps Technician ${BuildConfig.VERSION_NAME}" +
                if (BuildConfig.DEBUG) " (debug)" else "",
            style = MaterialTheme.typography.bodySmall,
            color = LocalAquaColors.current.textSubtle,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        )
    }

    // Placed outside the scrolling Column, so the dialog is not part of the scrolled content.
    if (confirmSignOut) {
        SignOutDialog(vm, onDismiss = { confirmSignOut = false })
    }
}

/**
 * A thin wrapper over clickable that makes the whole profile card open the profile.
 */
private fun Modifier.clickableCard(onClick: () -> Unit): Modifier =
    this.clickable(onClick = onClick)

/**
 * Sign-out confirmation.  If anything is still waiting to reach the server,
 * signing out loses it, and the dialog says so.
 */
@Composable
fun SignOutDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // The dialog collects these flows itself, so the counts stay current while it is open.
    val pending by vm.pending.collectAsStateWithLifecycle()
    val sharing by vm.sharing.collectAsStateWithLifecycle()
    // The loss warning appears when either count is positive. For example, pending 0 and queued 4
    // reads "0 changes and 4 positions are not sent yet".
    AquaDialog(
        onDismiss = onDismiss,
        title = { Text("Sign out?") },
        text = {
            Text(
                if (pending <= 0 && sharing.queued <= 0) {
                    "Your jobs are removed from this phone."
                } else {
                    "$pending changes and ${sharing.queued} positions are not sent yet. They will be lost."
                }
            )
        },
        confirm = {
            AquaTextButton(onClick = {
                onDismiss()
                vm.signOut()
            }) { Text("Sign out") }
        },
        dismiss = { AquaTextButton(onClick = onDismiss) { Text("Stay on") } },
    )
}
