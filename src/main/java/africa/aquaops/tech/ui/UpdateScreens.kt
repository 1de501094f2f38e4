package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.AppUpdates
import africa.aquaops.tech.domain.MaintenanceBlock
import africa.aquaops.tech.domain.UpgradeBlock
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp

// Full-screen holding page shown when the app needs an update or the service
// is under maintenance. Back is swallowed so the page cannot be left.
@Composable
fun BlockScreen(
    upgrade: UpgradeBlock?,
    maintenance: MaintenanceBlock?,
    checking: Boolean,
    onRetry: () -> Unit,
    signedIn: Boolean = false,
    unsentChanges: Int = 0,
    unsentUploads: Int = 0,
    unsentPositions: Int = 0,
    onSignOut: () -> Unit = {},
) {
    val context = LocalContext.current
    val aquaColors = LocalAquaColors.current
    var confirm by remember { mutableStateOf(false) }
    // An empty handler consumes every back press while this screen is composed, so back does
    // nothing here.
    BackHandler(enabled = true) { }
    // The system-bar insets are applied before the scroll, so scrolled content stays clear of the
    // bars; long messages scroll instead of being clipped.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // An upgrade block wins over maintenance when both are set; with neither, only the
        // sign-out button can show.
        if (upgrade != null) {
            Eyebrow("Update required")
            Spacer(Modifier.height(6.dp))
            Text("Please update the app", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(12.dp))
            Text(
                upgrade.message
                    ?: "This version of AquaOps is too old to work with the office. Update it to carry on.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(16.dp))
            AquaCard {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    KeyValue("Your version", "0.1.0")
                    // With no minimum version, only the installed version row is shown.
                    upgrade.minVersion?.let { KeyValue("Version needed", it) }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Nothing is lost. What you saved on this phone is kept and is sent to the office after the update.",
                color = aquaColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            // A null or non-https store address is replaced inside openAddress.
            BigButton("Update", onClick = { openAddress(context, upgrade.storeUrl) })
        } else if (maintenance != null) {
            Eyebrow("Maintenance")
            Spacer(Modifier.height(6.dp))
            Text("We are doing maintenance", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(12.dp))
            Text(
                maintenance.message ?: "The service is being worked on and will be back soon.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null result drops both the spacer and the line.
            AppUpdates.untilLine(maintenance.until)?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Nothing is lost. What you saved on this phone is kept and is sent when the service is back. We try again by ourselves every minute.",
                color = aquaColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            // While a check is running, the button shows as busy.
            BigButton("Try again", onClick = onRetry, busy = checking)
        }
        // Signed-in users can still sign out from the holding pages.
        if (signedIn) {
            Spacer(Modifier.height(8.dp))
            AquaTextButton(onClick = { confirm = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Sign out", color = aquaColors.textMuted)
            }
        }
    }
    // The dialog sits outside the column, so it is not part of the scrolled content.
    if (confirm) {
        AquaDialog(
            onDismiss = { confirm = false },
            title = { Text("Sign out?") },
            text = {
                Text(AppUpdates.signOutWords(unsentChanges, unsentUploads, unsentPositions))
            },
            confirm = {
                AquaTextButton(onClick = { confirm = false; onSignOut() }) { Text("Sign out") }
            },
            dismiss = { AquaTextButton(onClick = { confirm = false }) { Text("Not now") } },
        )
    }
}

/**
 * Starts a view intent for the update address, falling back to the Play Store page for this
 * package.
 */
private fun openAddress(context: Context, address: String?) {
    // Only https addresses are opened; anything else falls back to the
    // Play Store page of this app.
    val url = address?.takeIf { it.startsWith("https://") }
        ?: "https://play.google.com/store/apps/details?id=${context.packageName}"
    // Tell the person if nothing could open.
    try {
        // The new-task flag is needed because the context handed in need not be an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Failures here, such as no app able to handle the link, end in a warning toast instead of
        // a crash.
        Toasts.show(ToastKind.WARNING, "Could not open the link",
            "Open the Play Store and update AquaOps there.")
    }
}
