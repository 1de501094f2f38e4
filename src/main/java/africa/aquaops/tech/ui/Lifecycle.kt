/*
 * Two composables draw a request's progress through its lifecycle steps: a compact segmented bar
 * with optional labels, and a stepper with connected nodes. Both get the step list, the stage and
 * the current step index from `Lifecycle`, using the tenant config, service type and status. Each
 * step's colours then come from comparing its zero-based index with that current index. The
 * stepper reads its available width and switches to fixed-width, horizontally scrolling columns
 * when equal shares would fall below `COLUMN_MIN`. The stepper's scroll state is the only state
 * either one holds.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.Lifecycle
import africa.aquaops.tech.domain.Stage
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

/**
 * Narrowest column the stepper gives a step; if equal shares of the width would be narrower, the
 * stepper scrolls instead.
 */
private val COLUMN_MIN = 76.dp

@Composable
fun LifecycleBar(
    cfg: TenantConfig,
    serviceType: String,
    status: String,
    labels: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The steps can depend on the status as well as the service type, so the number of segments
    // may change as the status changes.
    val steps = Lifecycle.steps(cfg, serviceType, status)
    val stage = Lifecycle.stageOf(cfg, status)
    // The pause flag goes into `currentStep`, so the index used below is whatever `Lifecycle`
    // picks for a paused status; every colour rule compares step indexes against this value.
    val current = Lifecycle.currentStep(steps, stage, Lifecycle.isPaused(cfg, status))
    val colors = LocalAquaColors.current
    // Colour for reached segments: danger when cancelled, success when done, otherwise the theme
    // primary.
    val barFill =
        when (stage) {
            Stage.CANCELLED -> colors.danger
            Stage.DONE -> colors.success
            else -> MaterialTheme.colorScheme.primary
        }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            steps.forEachIndexed { i, s ->
                val segColor =
                    when {
                        // A cancelled stage overrides everything, so every segment becomes
                        // `dangerSoft` whatever the current index.
                        stage == Stage.CANCELLED -> colors.dangerSoft
                        // This case comes before `i <= current`, which would otherwise paint a
                        // paused current segment with `barFill`. For example, with `current` 2 on
                        // a paused step, segments 0 and 1 get `barFill`, segment 2 gets warning,
                        // and 3 onward get `surfaceVariant`.
                        s.paused && i == current -> colors.warning
                        i <= current -> barFill
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }
                // Equal weights give each segment the same share of the row width, after the 4.dp
                // gaps.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(segColor),
                )
            }
        }
        if (labels) {
            // The labels row uses the same spacing and `weight(1f)` as the segment row, so each
            // label sits centred under its own segment.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                steps.forEachIndexed { i, s ->
                    Text(
                        text = s.label,
                        style = MaterialTheme.typography.bodySmall,
                        color =
                            when {
                                // Only the current step's label is highlighted, in `warningText`
                                // if that step is paused; every other label uses `textSubtle`.
                                i == current ->
                                    if (s.paused) {
                                        colors.warningText
                                    } else {
                                        MaterialTheme.colorScheme.onSurface
                                    }
                                else -> colors.textSubtle
                            },
                        fontWeight = if (i == current) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
fun LifecycleStepper(
    cfg: TenantConfig,
    serviceType: String,
    status: String,
    modifier: Modifier = Modifier,
) {
    val steps = Lifecycle.steps(cfg, serviceType, status)
    val stage = Lifecycle.stageOf(cfg, status)
    val currentStep = Lifecycle.currentStep(steps, stage, Lifecycle.isPaused(cfg, status))
    val isCancelled = stage == Stage.CANCELLED
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
    val surface = MaterialTheme.colorScheme.surface
    val colors = LocalAquaColors.current

    // `BoxWithConstraints` supplies `maxWidth` for the layout choice below. A cancelled lifecycle
    // dims the whole stepper to 45% opacity instead of using its own colours.
    BoxWithConstraints(modifier = modifier.fillMaxWidth().alpha(if (isCancelled) 0.45f else 1f)) {
        // `coerceAtLeast(1)` keeps an empty step list from dividing by zero. For example, 5 steps
        // in 300.dp give 60.dp, which is raised to 76.dp; 5 × 76 = 380 > 300, so the row scrolls.
        // 4 steps in 400.dp give 100.dp, and 400 is not greater than 400, so the row does not
        // scroll.
        val colWidth = maxOf(COLUMN_MIN, maxWidth / steps.size.coerceAtLeast(1))
        val needsScroll = steps.size * colWidth > maxWidth
        val rowModifier =
            if (needsScroll) {
                // In the scrolling case the row's content is as wide as all the columns together,
                // and each column uses the fixed `colWidth` below instead of a weight.
                Modifier.horizontalScroll(rememberScrollState())
            } else {
                Modifier.fillMaxWidth()
            }

        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            steps.forEachIndexed { i, s ->
                val isPast = i < currentStep
                val isNow = i == currentStep
                val pauseColor = colors.warning
                // Connector colour for reached segments: warning on a paused step, primary
                // otherwise.
                val activeColor = if (s.paused) pauseColor else primary
                val colMod =
                    if (needsScroll) {
                        Modifier.width(colWidth)
                    } else {
                        Modifier.weight(1f)
                    }
                Column(
                    modifier = colMod,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each column's top row is a left connector, the node and a right connector.
                    // The connectors of neighbouring columns meet, so together they form one
                    // continuous line through the nodes.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .height(2.dp)
                                    .background(
                                        when {
                                            // The first step has no line before it, so its left
                                            // connector is transparent. Steps up to and including
                                            // the current one get a coloured left connector, so
                                            // the line reaches the current node.
                                            i == 0 -> Color.Transparent
                                            i <= currentStep -> activeColor
                                            else -> outline
                                        },
                                    ),
                        )
                        // A completed step is filled primary unless it is paused. A paused current
                        // step gets a soft warning fill, and everything else shows the surface
                        // colour.
                        val nodeBg =
                            when {
                                isPast && !s.paused -> primary
                                s.paused && isNow -> colors.warningSoft
                                else -> surface
                            }
                        // The current node gets a 5.dp ring against 1.5.dp for the others, which
                        // marks it even when its colours match a neighbour's.
                        val ringW = if (isNow) 5.dp else 1.5.dp
                        // A paused step's ring is warning only while it is current. Reached steps
                        // get a primary ring, except in a cancelled lifecycle, where every ring
                        // falls back to `outline`.
                        val ringC =
                            when {
                                s.paused && isNow -> colors.warning
                                s.paused -> outline
                                i <= currentStep && !isCancelled -> primary
                                else -> outline
                            }
                        Box(
                            modifier =
                                Modifier
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .background(nodeBg)
                                    .border(ringW, ringC, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The node shows two small vertical bars for a paused current step, a
                            // check for steps before the current one, and nothing for the current
                            // and later steps.
                            when {
                                s.paused && isNow ->
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(1.5.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        Box(
                                            modifier =
                                                Modifier
                                                    .width(2.dp)
                                                    .height(8.dp)
                                                    .background(colors.warning),
                                        )
                                        Box(
                                            modifier =
                                                Modifier
                                                    .width(2.dp)
                                                    .height(8.dp)
                                                    .background(colors.warning),
                                        )
                                    }
                                isPast ->
                                    Icon(
                                        Icons.Default.Check,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onPrimary,
                                        modifier = Modifier.size(12.dp),
                                    )
                            }
                        }
                        Box(
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .height(2.dp)
                                    .background(
                                        when {
                                            // The last step has no line after it. Its right
                                            // connector is coloured only for steps before the
                                            // current one, so with `currentStep` 2, step 2's left
                                            // half is coloured but its right half is `outline`.
                                            i == steps.lastIndex -> Color.Transparent
                                            i < currentStep -> activeColor
                                            else -> outline
                                        },
                                    ),
                        )
                    }
                    // Labels are held to two lines with small side padding, so long labels wrap
                    // inside narrow columns. The current label is semibold, in `warningText` if
                    // paused and primary otherwise; earlier labels use `onSurfaceVariant` and
                    // later ones `textSubtle`.
                    Text(
                        text = s.label,
                        style =
                            MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp,
                                fontWeight = if (isNow) FontWeight.SemiBold else FontWeight.Normal,
                                lineHeight = 15.sp,
                            ),
                        color =
                            when {
                                isNow -> if (s.paused) colors.warningText else primary
                                isPast -> MaterialTheme.colorScheme.onSurfaceVariant
                                else -> colors.textSubtle
                            },
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        modifier = Modifier.padding(horizontal = 2.dp),
                    )
                }
            }
        }
    }
}
