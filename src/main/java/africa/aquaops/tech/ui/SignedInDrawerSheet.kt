/*
 * Draws the drawer content for the signed-in shell and turns each tap into writes on shared
 * MutableState flags held by the caller: the current destination, the open job, and the inbox,
 * company-chooser, outbox and sign-out flags. The header reads the profile and session State
 * values. The nav rows compare those flags to choose which row is highlighted. Destination taps go
 * through signedInGo, which resets every flag before launching the drawer's close on the supplied
 * scope. The Inbox, Switch company and Sign out rows write their own flags inline instead.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ProfileView
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.data.TenantInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The signed-in shell's side drawer: the identity header (avatar, the signed-in
 * user's name and the active company), the Overview / Jobs / Settings / Profile
 * destinations, the Inbox route, and Switch company / Sign out.
 * Selecting a row updates the shell's state and closes the drawer.
 */
@Composable
internal fun ColumnScope.SignedInDrawerSheet(
    dest: MutableState<Dest>,
    openJob: MutableState<String?>,
    inbox: MutableState<Boolean>,
    chooser: MutableState<Boolean>,
    outbox: MutableState<Boolean>,
    scope: CoroutineScope,
    drawer: DrawerState,
    companies: List<TenantInfo>,
    profile: State<ProfileView?>,
    session: State<Session?>,
    unread: State<Int>,
    signOut: MutableState<Boolean>,
) {
    // Fills the drawer and stays clear of the status bar. It scrolls vertically so the lower rows
    // can still be reached on short screens.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()),
    ) {
        // The user's profile picture beside their name and the active company.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp),
            Arrangement.spacedBy(14.dp),
            Alignment.CenterVertically,
        ) {
            // The avatar name tries the profile's fullName, then the session user's fullName, then
            // an empty string. The image URL comes only from the profile, so it is null until a
            // profile loads.
            Avatar(
                name = profile.value?.fullName
                    ?: session.value?.user?.fullName ?: "",
                imageUrl = profile.value?.avatarUrl,
                size = 52.dp,
            )
            // weight(1f) gives this column the width left after the 52dp avatar and the 14dp gap.
            // That bounded width is what lets the one-line ellipsis take effect.
            Column(Modifier.weight(1f)) {
                // The user's own name labels the identity block, falling back
                // to their email when the name is blank; the company is the
                // second line.
                Text(
                    session.value?.user?.fullName?.takeIf { it.isNotBlank() }
                        ?: session.value?.user?.email ?: "",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shows an empty line when there is no session or no tenant, so the header keeps
                // two text rows.
                Text(
                    session.value?.tenant?.name ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(8.dp))
        // One colour set is shared by every row. A transparent unselected container means only the
        // selected row shows a filled background.
        val itemColors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
            selectedTextColor = MaterialTheme.colorScheme.onPrimaryContainer,
        )
        // A destination shows as selected only while no job, inbox or
        // company chooser is open over it.
        val here = openJob.value == null && !inbox.value && !chooser.value
        // Overview and Jobs are listed before Inbox, and Settings and Profile after it. The split
        // loops fix that order in the drawer.
        for (d in listOf(Dest.OVERVIEW, Dest.JOBS)) {
            NavigationDrawerItem(
                label = { Text(d.label) },
                selected = here && dest.value == d,
                onClick = { go(scope, dest, openJob, inbox, chooser, outbox, drawer, d) },
                colors = itemColors,
                modifier = Modifier.padding(horizontal = 12.dp),
                icon = { Icon(d.icon, contentDescription = null) },
            )
        }
        // Selection follows inbox.value alone, not here. Tapping raises the inbox, clears the open
        // job and the chooser, and leaves dest and outbox unchanged. The badge always renders the
        // count, so zero shows as "0".
        NavigationDrawerItem(
            label = { Text("Inbox") },
            selected = inbox.value,
            onClick = { inbox.value = true; openJob.value = null; chooser.value = false; scope.launch { drawer.close() } },
            colors = itemColors,
            modifier = Modifier.padding(horizontal = 12.dp),
            icon = { Icon(Icons.Default.Email, contentDescription = null) },
            badge = { Text("${unread.value}") },
        )
        // Uses the same row setup and selection rule as the first loop, for the two destinations
        // placed after Inbox.
        for (d in listOf(Dest.SETTINGS, Dest.PROFILE)) {
            NavigationDrawerItem(
                label = { Text(d.label) },
                selected = here && dest.value == d,
                onClick = { go(scope, dest, openJob, inbox, chooser, outbox, drawer, d) },
                colors = itemColors,
                modifier = Modifier.padding(horizontal = 12.dp),
                icon = { Icon(d.icon, contentDescription = null) },
            )
        }
        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(8.dp))
        // Switch company appears only when more than one company is available. A list of zero or
        // one hides the row.
        if (companies.size > 1) {
            NavigationDrawerItem(
                label = { Text("Switch company") },
                selected = false,
                onClick = { chooser.value = true; openJob.value = null; inbox.value = false; scope.launch { drawer.close() } },
                colors = itemColors,
                modifier = Modifier.padding(horizontal = 12.dp),
                icon = { Icon(Icons.Default.AccountBox, contentDescription = null) },
            )
        }
        // Sign out only launches the drawer close and raises signOut. It leaves dest and the
        // overlay flags as they are. The launch does not suspend, so the flag is set before the
        // close animation runs.
        NavigationDrawerItem(
            label = { Text("Sign out") },
            selected = false,
            onClick = { scope.launch { drawer.close() }; signOut.value = true },
            colors = itemColors,
            modifier = Modifier.padding(horizontal = 12.dp),
            icon = { Icon(Icons.Default.ExitToApp, contentDescription = null) },
        )
    }
}

/**
 * Passes every argument unchanged and in the same order to signedInGo.
 */
private fun go(
    scope: CoroutineScope,
    dest: MutableState<Dest>,
    openJob: MutableState<String?>,
    inbox: MutableState<Boolean>,
    chooser: MutableState<Boolean>,
    outbox: MutableState<Boolean>,
    drawer: DrawerState,
    d: Dest,
) = signedInGo(scope, dest, openJob, inbox, chooser, outbox, drawer, d)

/** Goes to destination [d]: every layer above it closes, and so does the drawer. */
internal fun signedInGo(
    scope: CoroutineScope,
    dest: MutableState<Dest>,
    openJob: MutableState<String?>,
    inbox: MutableState<Boolean>,
    chooser: MutableState<Boolean>,
    outbox: MutableState<Boolean>,
    drawer: DrawerState,
    d: Dest,
) {
    // These writes happen synchronously, before the drawer starts closing. For example, with the
    // inbox open over JOBS, tapping Overview sets dest to OVERVIEW and clears inbox. here then
    // becomes true, so the Overview row is highlighted.
    dest.value = d; openJob.value = null; inbox.value = false; chooser.value = false; outbox.value = false
    // DrawerState.close suspends, so it runs in a coroutine on the caller's scope, and this
    // function returns without waiting for it.
    scope.launch { drawer.close() }
}
