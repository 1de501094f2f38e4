package africa.aquaops.tech.ui

import android.animation.ValueAnimator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's named icons, taken from the Material set. */
object AquaIcons {
    val work: ImageVector = Icons.Default.Work
    val car: ImageVector = Icons.Default.DirectionsCar
    val wrench: ImageVector = Icons.Default.Build
    val checkCircle: ImageVector = Icons.Default.CheckCircle
    val clipboard: ImageVector = Icons.AutoMirrored.Filled.Assignment
    val clock: ImageVector = Icons.Default.Schedule
    val camera: ImageVector = Icons.Default.PhotoCamera
    val swap: ImageVector = Icons.Default.SwapHoriz
    val logout: ImageVector = Icons.AutoMirrored.Filled.Logout
    val cloud: ImageVector = Icons.Default.Cloud
    val pin: ImageVector = Icons.Default.Place
}

/** Short names for the small inline icons. */
object Ic {
    val X: ImageVector = Icons.Default.Close
}

@Composable
fun Ico(icon: ImageVector, contentDescription: String?, modifier: Modifier = Modifier) {
    Icon(icon, contentDescription, modifier)
}

/** Main text colour. */
val Ink: Color @Composable get() = MaterialTheme.colorScheme.onSurface

/** Secondary text colour. */
val InkSecondary: Color @Composable get() = LocalAquaColors.current.textMuted

/** Thin separator lines. */
val Hairline: Color @Composable get() = LocalAquaColors.current.borderSoft

/** Solid colours for filled marks. */
object Palette {
    val Action: Color @Composable get() = MaterialTheme.colorScheme.primary
    val Success: Color @Composable get() = LocalAquaColors.current.success
    val Bad: Color @Composable get() = LocalAquaColors.current.danger
}

/**
 * Tone -> solid colour (dots, outlines). Same tones as [toneColors]: "accent" and "primary" share
 * the primary colour, and unknown tones are muted.
 */
@Composable
fun toneSolid(tone: String): Color {
    val c = LocalAquaColors.current
    return when (tone) {
        "success" -> c.success
        "warning" -> c.warning
        "danger" -> c.danger
        "info" -> c.info
        "accent", "primary" -> MaterialTheme.colorScheme.primary
        else -> c.textMuted
    }
}

object Motion {
    /** True when the phone has animations turned off (animator duration scale 0). */
    fun shouldReduce(): Boolean = !ValueAnimator.areAnimatorsEnabled()
}
