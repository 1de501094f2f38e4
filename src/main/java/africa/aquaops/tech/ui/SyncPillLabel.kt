package africa.aquaops.tech.ui

import androidx.compose.ui.graphics.Color

/** Label text with its fill and foreground colours, and whether it spins. */
internal data class SyncPillLabel(val text: String, val fill: Color, val fg: Color, val spin: Boolean)
