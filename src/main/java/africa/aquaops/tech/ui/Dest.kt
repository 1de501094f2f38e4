/*
 * Fixes four destinations in declaration order, which is the order entries and ordinal report, so
 * reordering the constants reorders anything that iterates them.
 */
package africa.aquaops.tech.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Top-level destinations, each with its label and icon. */
enum class Dest(val label: String, val icon: ImageVector) {
    OVERVIEW("Overview", Icons.Filled.Home),
    /**
     * JOBS alone takes its icon from AquaIcons; the rest use Icons.Filled.
     */
    JOBS("Jobs", AquaIcons.work),
    SETTINGS("Settings", Icons.Filled.Settings),
    PROFILE("Profile", Icons.Filled.Person),
}
