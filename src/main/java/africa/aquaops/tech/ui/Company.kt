/*
 * Renders the screens where a signed-in technician picks a company. Each company is a card showing
 * its role and whether it is suspended, and choosing one goes through the view model.
 * CompanyChooser reads the view model's busy flag and keeps a local pending id. While a switch is
 * running, every card ignores taps and only the tapped card shows a spinner and a highlighted,
 * slightly enlarged outline. ChooseCompanyScreen embeds the chooser with no current company and no
 * cancel, and adds a sign-out button below it. NotTechnicianScreen offers only sign out.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.Repo
import africa.aquaops.tech.data.TenantInfo
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** "tenant_admin" → "Tenant admin". */
private fun roleWord(role: String): String =
    role.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** A tappable list of the companies the signed-in user can work in. Tapping the current company calls
 *  [onCancel]; tapping another one remembers it as the pending pick and asks the view model to switch. */
@Composable
fun CompanyChooser(
    vm: AppViewModel,
    companies: List<TenantInfo>,
    current: String?,
    onCancel: (() -> Unit)?,
    onDone: () -> Unit,
) {
    // The busy flag blocks every card tap and disables Never mind. It also decides whether the
    // remembered pending id still counts.
    val loading by vm.busy.collectAsStateWithLifecycle()
    // Pending is set on tap but never cleared here. Once busy turns false, isPending is false for
    // every card, so a stale id shows nothing.
    var pending by remember { mutableStateOf<String?>(null) }
    val a = LocalAquaColors.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start,
    ) {
        // A null current means no company is active yet, as when ChooseCompanyScreen shows the
        // first choice, so the welcome wording is used.
        Eyebrow(if (current == null) "Welcome" else "Your companies")
        Text(if (current == null) "Choose where to work" else "Switch company", style = MaterialTheme.typography.headlineMedium)
        Text("Each company has its own jobs. You can switch any time from the menu.",
            color = a.textSubtle, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(4.dp))
        companies.forEach { c ->
            val isCurrent = c.id == current
            // Both conditions must hold. For example, tapping B sets pending to B; while busy is
            // true, B shows the spinner; when busy turns false, B looks normal again even though
            // pending still holds B.
            val isPending = loading && pending == c.id
            // The pending card springs to 2% larger, with a damping ratio of 0.7 for a soft
            // bounce.
            val scale by animateFloatAsState(if (isPending) 1.02f else 1f, spring(dampingRatio = 0.7f), label = "pick")
            val line by animateColorAsState(
                if (isCurrent || isPending) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                tween(200), label = "pickline",
            )
            // The border is 0.dp wide unless the card is current or pending, so the animated
            // outline color shows only on those cards.
            AquaCard(
                Modifier.graphicsLayer { scaleX = scale; scaleY = scale }
                    .border(if (isCurrent || isPending) 2.dp else 0.dp, line, lgShape()),
                containerColor = if (isCurrent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                onClick = {
                    if (!loading) {
                        // Tapping the current card never starts a switch. If onCancel is null, the
                        // tap does nothing at all.
                        if (isCurrent) onCancel?.invoke()
                        else { pending = c.id; vm.chooseCompany(c, onDone) }
                    }
                },
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(c.name, null, 48.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(c.name, style = MaterialTheme.typography.titleMedium,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // Underscores in the role become spaces and the first letter is
                            // capitalised, so "tenant_admin" shows as "Tenant admin".
                            Badge(roleWord(c.role), tone = "primary")
                            // Only the abnormal state is annotated.
                            if (c.status == "suspended") Badge("Suspended", tone = "warning")
                        }
                    }
                    when {
                        // The branches are checked in order, so a pending card shows the spinner
                        // even if it is also the current one.
                        isPending -> Spinner(22.dp, MaterialTheme.colorScheme.primary)
                        isCurrent -> Text("Current", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                        else -> Text("›", color = a.textSubtle, style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        }
        // The cancel row appears only when the caller supplies onCancel. It is disabled while a
        // switch is in progress, the same rule the cards follow.
        if (onCancel != null) {
            AquaTextButton(onCancel, Modifier.fillMaxWidth(), enabled = !loading) { Text("Never mind") }
        }
    }
}

/* ── Full-screen versions ───────────────────────── */

/** Full-screen company choice with a sign-out button underneath. */
@Composable
fun ChooseCompanyScreen(vm: AppViewModel, step: Repo.Entry.Choose) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The weight gives the chooser all the height left over, which keeps the sign-out button
        // pinned at the bottom.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // No company is current here and cancelling is not allowed. The onDone passed to the
            // view model does nothing, so this screen takes no action of its own after a switch.
            CompanyChooser(vm, step.companies, current = null, onCancel = null) {}
        }
        // Sign out is not tied to the busy flag, so it stays enabled while a company switch is
        // running.
        AquaTextButton({ vm.signOut() }, Modifier.fillMaxWidth().padding(bottom = 12.dp)) { Text("Sign out") }
    }
}

/** Tells a signed-in user who is not a technician that the app is not for them, with a way to sign out. */
@Composable
fun NotTechnicianScreen(vm: AppViewModel) {
    // Scrolling lets the message and button stay reachable on short screens, and the padding
    // applies inside the scrollable area.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
    ) {
        Eyebrow("AquaOps · Technician")
        Spacer(Modifier.height(6.dp))
        Text("This app is for technicians", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(10.dp))
        Text("Ask your company to add you as a technician in their organisation.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        BigButton("Sign out", { vm.signOut() })
    }
}
