/*
 * Builds the app's Compose theme from a tenant Theme and a mode string. AquaTheme picks light or
 * dark, layers the tenant's tokens for that mode over the bundled defaults, and parses each hex
 * token into a Color. Those colours fill a Material 3 colour scheme and an AquaColors set that has
 * no Material role. Radii from the tenant's shared map drive both the Material shapes and
 * LocalAquaRadius. toneColors reads LocalAquaColors, whose default throws, so it must run inside
 * AquaTheme.
 */
package africa.aquaops.tech.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import africa.aquaops.tech.data.Theme
import androidx.core.view.WindowCompat

/**
 * Theme
 *
 * Semantic hex colour tokens, resolved per light/dark mode, mapped onto
 * Material 3 roles. Tenant overrides are applied on top of the bundled
 * defaults at runtime.
 */

val LocalAquaColors = staticCompositionLocalOf<AquaColors> { error("AquaTheme is missing") }
/**
 * Unlike LocalAquaColors this local has a default, so the shape helpers below still work outside
 * AquaTheme, using a default-constructed AquaRadius.
 */
val LocalAquaRadius = staticCompositionLocalOf { AquaRadius() }

@Composable fun smShape() = RoundedCornerShape(LocalAquaRadius.current.sm)
/**
 * Adds 2dp to the md radius, so with the 10dp fallback this gives 12dp, which differs from
 * MaterialTheme.shapes.medium, built from md as is.
 */
@Composable fun mdShape() = RoundedCornerShape(LocalAquaRadius.current.md + 2.dp)
@Composable fun lgShape() = RoundedCornerShape(LocalAquaRadius.current.lg)

/** Parse a metadata radius like "8px" -> Dp, with a fallback */
private fun px(v: String?, fallback: Dp): Dp =
    v?.trim()?.removeSuffix("px")?.toFloatOrNull()?.dp ?: fallback

/** "#rrggbb" or "#rrggbbaa" -> Compose Color, fallback if missing or malformed */
fun parseHex(hex: String?, fallback: Color): Color {
    // A null hex returns the fallback at once. Whitespace is trimmed and the leading '#' is
    // optional. An empty or odd-length string misses both branches below and also falls back.
    val h = hex?.trim()?.removePrefix("#") ?: return fallback
    return try {
        when (h.length) {
            // Six digits are treated as opaque: OR-ing in 0xFF000000 sets full alpha, so "1a2b3c"
            // becomes 0xFF1A2B3C.
            6 -> Color(h.toLong(16) or 0xFF000000L)
            8 -> {
                val v = h.toLong(16)
                // Eight digits are read as RRGGBBAA and the alpha byte is moved from the bottom to
                // the top for ARGB, so "11223380" gives a=0x80, rgb=0x112233 and then 0x80112233.
                val a = v and 0xFF; val rgb = v ushr 8
                Color((a shl 24) or rgb)
            }
            else -> fallback
        }
    } catch (e: NumberFormatException) {
        // Any non-hex character makes toLong throw, and that string also gets the fallback.
        fallback
    }
}

/** Resolve the token map for a mode, tenant overrides on top of bundled defaults */
private fun tokens(theme: Theme?, dark: Boolean): Map<String, String> {
    val base = if (dark) DefaultTokens.dark else DefaultTokens.light
    val over = (if (dark) theme?.dark else theme?.light) ?: emptyMap()
    // Map plus lets right-hand keys win, so tenant values replace defaults key by key. A key found
    // in neither map later resolves to magenta.
    return base + over
}

/** Resolve one semantic token to a Color (magenta if missing or malformed) */
private fun tokenColor(t: Map<String, String>, key: String): Color =
    parseHex(t[key], Color.Magenta)

@Composable
fun AquaTheme(
    theme: Theme? = null,
    mode: String = "system", // system | light | dark (the user preference)
    content: @Composable () -> Unit,
) {
    val system = isSystemInDarkTheme()
    // Any mode other than "dark" or "light", including the default "system", follows the device
    // setting.
    val dark = when (mode) { "dark" -> true; "light" -> false; else -> system }

    // Tell Android the icons on the status bar should be dark (for light mode)
    // or light (for dark mode) so they are visible on the app background.
    val view = LocalView.current
    // Editor previews skip this because they have no Activity window. SideEffect runs after every
    // successful composition, so the bar icons follow later changes to dark.
    if (!view.isInEditMode) {
        SideEffect {
            // When the view's context is not itself an Activity, the bar update is skipped without
            // error.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }
    val t = tokens(theme, dark)

    // MD3 scheme seeded from the platform default then overridden with brand tokens
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // copy keeps every role not listed here from the platform scheme. All surfaceContainer levels
    // collapse to surface or surface-muted, so containers at different levels share a colour.
    val scheme = base.copy(
        primary = tokenColor(t, "primary"),
        onPrimary = tokenColor(t, "primary-foreground"),
        primaryContainer = tokenColor(t, "primary-soft"),
        onPrimaryContainer = tokenColor(t, "primary-soft-text"),
        secondary = tokenColor(t, "accent"),
        onSecondary = tokenColor(t, "text"),
        background = tokenColor(t, "background"),
        onBackground = tokenColor(t, "text"),
        surface = tokenColor(t, "surface"),
        onSurface = tokenColor(t, "text"),
        surfaceVariant = tokenColor(t, "surface-muted"),
        onSurfaceVariant = tokenColor(t, "text-muted"),
        error = tokenColor(t, "danger"),
        onError = tokenColor(t, "danger-foreground"),
        errorContainer = tokenColor(t, "danger-soft"),
        onErrorContainer = tokenColor(t, "danger-soft-text"),
        outline = tokenColor(t, "border"),
        outlineVariant = tokenColor(t, "border-soft"),
        surfaceContainer = tokenColor(t, "surface"),
        surfaceContainerHigh = tokenColor(t, "surface"),
        surfaceContainerHighest = tokenColor(t, "surface-muted"),
        surfaceContainerLow = tokenColor(t, "surface"),
        surfaceContainerLowest = tokenColor(t, "surface"),
    )

    // Colours with no Material role go here. The danger entries repeat the error roles above from
    // the same tokens.
    val colors = AquaColors(
        success = tokenColor(t, "success"),
        successSoft = tokenColor(t, "success-soft"),
        successText = tokenColor(t, "success-soft-text"),
        warning = tokenColor(t, "warning"),
        warningSoft = tokenColor(t, "warning-soft"),
        warningText = tokenColor(t, "warning-soft-text"),
        danger = tokenColor(t, "danger"),
        dangerSoft = tokenColor(t, "danger-soft"),
        dangerText = tokenColor(t, "danger-soft-text"),
        info = tokenColor(t, "info"),
        infoSoft = tokenColor(t, "info-soft"),
        infoText = tokenColor(t, "info-soft-text"),
        accent = tokenColor(t, "accent"),
        primarySoft = tokenColor(t, "primary-soft"),
        primarySoftText = tokenColor(t, "primary-soft-text"),
        textMuted = tokenColor(t, "text-muted"),
        textSubtle = tokenColor(t, "text-subtle"),
        borderSoft = tokenColor(t, "border-soft"),
        surfaceMuted = tokenColor(t, "surface-muted"),
    )

    // Mobile-sized typography
    val typography = Typography(
        headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp, lineHeight = 32.sp),
        titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp, lineHeight = 26.sp),
        titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
        titleSmall = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
        bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
        bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 21.sp),
        bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
        labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp),
        labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace, letterSpacing = 1.1.sp),
    )

    // Radius from tenant metadata, with defaults as fallback
    val shared = theme?.shared ?: emptyMap()
    // px strips "px" and maps the number one to one onto dp: "12px" or " 12 " gives 12.dp, while
    // "1rem" or a missing key gives the fallback.
    val radius = AquaRadius(
        sm = px(shared["ui-radius-sm"], 8.dp),
        md = px(shared["ui-radius-md"], 10.dp),
        lg = px(shared["ui-radius-lg"], 14.dp),
    )
    // Material components read these shapes, while smShape, mdShape and lgShape read the same
    // radii through LocalAquaRadius.
    val shapes = Shapes(
        small = RoundedCornerShape(radius.sm),
        medium = RoundedCornerShape(radius.md),
        large = RoundedCornerShape(radius.lg),
    )

    // The locals are provided outside MaterialTheme, so content sees both the extra colours and
    // the Material theme.
    CompositionLocalProvider(
        LocalAquaColors provides colors,
        LocalAquaRadius provides radius,
    ) {
        MaterialTheme(colorScheme = scheme, shapes = shapes, typography = typography, content = content)
    }
}

/** Tone -> (container, content) colour pair for badges */
@Composable
fun toneColors(tone: String): Pair<Color, Color> {
    // Throws when called outside AquaTheme, because LocalAquaColors has no usable default.
    val c = LocalAquaColors.current
    val s = MaterialTheme.colorScheme
    // "accent" and "primary" both return the primary soft pair, not the accent colour. Any other
    // tone, including an empty string, falls back to muted surface and muted text.
    return when (tone) {
        "success" -> c.successSoft to c.successText
        "warning" -> c.warningSoft to c.warningText
        "danger" -> c.dangerSoft to c.dangerText
        "info" -> c.infoSoft to c.infoText
        "accent" -> c.primarySoft to c.primarySoftText
        "primary" -> c.primarySoft to c.primarySoftText
        else -> c.surfaceMuted to c.textMuted
    }
}
