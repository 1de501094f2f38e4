/*
 * Provides placeholder UI for loading, empty and error states, plus small lookups on TenantConfig.
 * Loading shapes are built from SkeletonLine, which pulses through the shimmer modifier;
 * SkeletonCard stacks several lines inside AquaCard, and SkeletonList repeats those cards.
 * EmptyState and ErrorState draw message cards whose optional button is held to a 48dp minimum
 * height by heightIn48. The TenantConfig extensions resolve role permissions, module switches and
 * display terms, each falling back to a default when the config has no entry.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.TenantConfig

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Loading, empty, error, and the role/module helpers. Shapes stay (never a
 * spinner) and the shimmer honours the reduce-motion preference.
 */

fun Modifier.shimmer(): Modifier =
    composed {
        // Because this runs inside composed, each modified element remembers its own transition
        // rather than sharing one.
        val infinite = rememberInfiniteTransition(label = "shimmer")
        // Alpha eases from 1 down to 0.5 over 900 ms, then reverses back, repeating forever;
        // StartOffset(0) means the cycle starts with no delay.
        val alpha by infinite.animateFloat(
            initialValue = 1f,
            targetValue = 0.5f,
            animationSpec =
                infiniteRepeatable(
                    tween(900, easing = FastOutSlowInEasing),
                    RepeatMode.Reverse,
                    StartOffset(0),
                ),
            label = "shimmerAlpha",
        )
        // When Motion.shouldReduce() returns true the layer stays fully opaque, though the
        // transition itself keeps running.
        this.graphicsLayer { this.alpha = if (Motion.shouldReduce()) 1f else alpha }
    }

@Composable
fun SkeletonLine(width: Dp? = null, height: Dp = 14.dp, modifier: Modifier = Modifier) {
    // A null width fills the parent's width; any given width is applied as a fixed width instead.
    Spacer(
        modifier
            .then(if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
            .height(height)
            .clip(RoundedCornerShape(6.dp))
            .shimmer(),
    )
}

@Composable
fun SkeletonCard(modifier: Modifier = Modifier, withButton: Boolean = true) {
    AquaCard(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The differing widths and heights give the placeholder a short label, a taller
            // heading and two body lines of uneven length.
            SkeletonLine(width = 120.dp, height = 10.dp)
            SkeletonLine(width = 220.dp, height = 22.dp)
            SkeletonLine()
            SkeletonLine(width = 180.dp)
            // The optional 48dp-tall line stands in for an action button.
            if (withButton) SkeletonLine(height = 48.dp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

@Composable
fun SkeletonList(count: Int = 3) {
    // A count of zero or less makes repeat run no times, which leaves an empty column.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { repeat(count) { SkeletonCard() } }
}

@Composable
fun EmptyState(
    title: String,
    hint: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    AquaCard(modifier) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                hint,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // The button appears only when both the label and the callback are supplied, so
            // passing just one of them shows no button.
            if (actionLabel != null && onAction != null) {
                SecondaryButton(
                    onAction,
                    modifier = Modifier.padding(top = 6.dp).heightIn48(),
                ) { Text(actionLabel) }
            }
        }
    }
}

@Composable
fun ErrorState(message: String, onRetry: (() -> Unit)?, modifier: Modifier = Modifier) {
    AquaCard(modifier, LocalAquaColors.current.dangerSoft) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "Could not load this",
                style = MaterialTheme.typography.titleMedium,
                color = LocalAquaColors.current.dangerText,
            )
            Text(
                message,
                style = MaterialTheme.typography.bodyMedium,
                color = LocalAquaColors.current.dangerText,
            )
            // With a null onRetry the card shows only the title and message, with no way to retry
            // from here.
            if (onRetry != null) {
                SecondaryButton(onRetry, modifier = Modifier.heightIn48()) { Text("Retry") }
            }
        }
    }
}

// ---- helpers ---------------------------------------------------------------

fun Modifier.heightIn48(): Modifier = this.defaultMinSize(minHeight = 48.dp)

/**
 * A permission is granted by a "*" entry, by an exact match, or by the "<prefix>:manage" entry for
 * its prefix. For example, "jobs:edit" is granted by "jobs:manage". A permission without a colon
 * uses the whole string as its prefix, so "jobs" checks "jobs:manage". A role with no matching key
 * gets an empty list, so the call returns false.
 */
fun TenantConfig.can(role: String, permission: String): Boolean {
    val perms = roles.firstOrNull { it.key == role }?.permissions.orEmpty()
    return perms.contains("*") || perms.contains(permission) ||
        perms.contains(permission.substringBefore(':') + ":manage")
}

/**
 * A missing key yields null, which is not false, so a module is on unless it is explicitly set to
 * false.
 */
fun TenantConfig.hasModule(key: String): Boolean = modules[key] != false

/**
 * The default fallback only capitalises the first letter, so "pump" becomes "Pump"; it is not
 * pluralised even when plural is true.
 */
fun TenantConfig.term(
    key: String,
    plural: Boolean = false,
    fallback: String = key.replaceFirstChar { it.uppercase() },
): String {
    val t = terminology[key]
    // A missing terminology entry, or a null form within it, leaves value null, which also leads
    // to the fallback.
    val value = if (plural) t?.plural else t?.singular
    // Blank terminology entries fall back as if missing
    return value?.takeIf { it.isNotBlank() } ?: fallback
}
