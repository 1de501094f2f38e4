package africa.aquaops.tech.ui

import androidx.compose.ui.graphics.Color

/** Semantic palette. */
data class AquaColors(
    val success: Color, val successSoft: Color, val successText: Color,
    val warning: Color, val warningSoft: Color, val warningText: Color,
    val danger: Color, val dangerSoft: Color, val dangerText: Color,
    val info: Color, val infoSoft: Color, val infoText: Color,
    val accent: Color, val primarySoft: Color, val primarySoftText: Color,
    val textMuted: Color, val textSubtle: Color,
    val borderSoft: Color, val surfaceMuted: Color,
)
