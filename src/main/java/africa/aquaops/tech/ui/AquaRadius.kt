package africa.aquaops.tech.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Radius scale: small 8, medium 10, large 14. */
data class AquaRadius(val sm: Dp = 8.dp, val md: Dp = 10.dp, val lg: Dp = 14.dp)
