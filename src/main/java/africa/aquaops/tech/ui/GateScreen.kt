/*
 * Renders a setup screen that lists the location and notification steps in a fixed order, marks
 * each one done or to do from the given GateResult, and lets the user act only on the step the
 * gate reports as current. Tapping that step's button calls act. The first tap on a step launches
 * a runtime permission request, and later taps open system settings. The set of steps already
 * tapped is the only local state. It decides that branching and whether an extra app-settings
 * button appears. The permission launchers ignore their results, so progress shows only when a new
 * GateResult is passed in.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.Gate
import africa.aquaops.tech.domain.GateResult
import africa.aquaops.tech.domain.GateStep
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Fixed display order of the cards; a step missing from this list is never shown, whatever
 * gate.missing contains.
 */
private val ORDER = listOf(
    GateStep.LOCATION_SERVICES, GateStep.LOCATION_PERMISSION, GateStep.PRECISE_LOCATION,
    GateStep.BACKGROUND_LOCATION, GateStep.NOTIFICATIONS,
)

/** Permission and sensor gate: lists each setup step and lets the user resolve the current one. */
@Composable
fun GateScreen(gate: GateResult) {
    val ctx: Context = LocalContext.current
    // Steps tapped at least once; held with remember, so the set is lost when this composable
    // leaves composition and first-tap behaviour returns.
    val asked = remember { mutableStateOf(setOf<GateStep>()) }

    // Result callbacks are empty, so a grant or denial changes nothing here; the screen updates
    // only when the caller recomposes it with a new GateResult.
    val requestFine = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}
    val requestBg = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}
    val requestNotif = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    // Opens this app's details page in system settings; the NEW_TASK flag lets startActivity work
    // even when ctx is not an Activity context.
    fun openAppSettings() = ctx.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", ctx.packageName, null)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )

    // First tap requests the permission; a repeated tap falls back to the system settings.
    fun act(step: GateStep) {
        // firstTime must be read before the step is added on the next line; swapping them would
        // make every tap look like a repeat.
        val firstTime = step !in asked.value
        asked.value = asked.value + step
        when (step) {
            // Location services has no runtime permission, so every tap, first or not, opens the
            // device location settings.
            GateStep.LOCATION_SERVICES -> ctx.startActivity(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Both steps request fine and coarse together, so a second attempt at precise location
            // uses the same dialog before falling back to settings.
            GateStep.LOCATION_PERMISSION, GateStep.PRECISE_LOCATION -> {
                if (firstTime) requestFine.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                ) else openAppSettings()
            }
            GateStep.BACKGROUND_LOCATION -> {
                if (firstTime)
                    requestBg.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                else openAppSettings()
            }
            GateStep.NOTIFICATIONS -> {
                // Below API 33 there is no notification permission to request, so even a first tap
                // opens the app's notification settings; for example, on API 31 the first tap goes
                // straight there.
                if (firstTime && Build.VERSION.SDK_INT >= 33)
                    requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
                else ctx.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        Eyebrow("Setup")
        Text("Allow location", style = MaterialTheme.typography.headlineMedium)
        val pending = ORDER.filter { it in gate.missing }
        val current = gate.current

        ORDER.forEach { step ->
            val missing = step in gate.missing
            val isCurrent = step == current
            val resolved = !missing
            // The precise-location card is hidden once resolved, while other resolved steps stay
            // visible and marked Done.
            if (!missing && step == GateStep.PRECISE_LOCATION) return@forEach
            val words = Gate.words(step)
            AquaCard(
                containerColor = if (isCurrent) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Resolved steps get success, the missing current step gets warning, and any
                    // other missing step gets neutral.
                    StatusDot(if (resolved) "success" else if (isCurrent) "warning" else "neutral")
                    Text(words.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    Text(
                        if (missing) "To do" else "Done",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (missing) LocalAquaColors.current.warningText else LocalAquaColors.current.success
                    )
                }
                // Only the missing current step shows its explanation and button; if gate.current
                // is resolved or not in ORDER, no card offers an action.
                if (missing && isCurrent) {
                    Spacer(Modifier.height(6.dp))
                    Text(words.why, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(10.dp))
                    BigButton(words.button, { act(step) })
                    // After the first tap a direct settings button appears as a fallback, except
                    // for location services, whose main button already opens settings.
                    if (step in asked.value && step != GateStep.LOCATION_SERVICES) {
                        Spacer(Modifier.height(6.dp))
                        SecondaryButton({ openAppSettings() }, Modifier.fillMaxWidth()) {
                            Text("Open app settings")
                        }
                    }
                }
            }
        }
    }
}
