/*
 * Building blocks that the screens assemble: cards, dialogs, settings rows, badges, avatars, dates
 * and bars. Almost all of them are stateless and take values and callbacks from the caller. They
 * read colours from the app's colour composition local and from MaterialTheme at composition time.
 * SettingsGroup, SettingsRow and RowDivider are meant to be used together to build a settings
 * list. Badge, StatusDot and WaitingMark turn a tone string into colours. Avatar is the only one
 * that keeps its own state: it fetches and decodes a picture off the main thread and shows
 * initials until that succeeds.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.DayText
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Containers and text: the shared pieces the screens are built from. Colours, shapes and type
 * come from [AquaTheme].
 */

/** A surface card with the large radius. With [onClick] the whole card is tappable. */
@Composable
fun AquaCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters here. The caller's modifier comes first, so outer padding stays outside the
    // card. Clipping comes before the background and the click, so both the fill and the ripple
    // follow the rounded shape. Padding comes last, so the 16dp inset is inside the tappable area.
    Column(
        modifier
            .fillMaxWidth()
            .clip(lgShape())
            .background(containerColor)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        content = content,
    )
}

/** Alert dialog with the app's shape. [title] and [dismiss] are optional. */
@Composable
fun AquaDialog(
    onDismiss: () -> Unit,
    title: (@Composable () -> Unit)? = null,
    text: @Composable () -> Unit,
    confirm: @Composable () -> Unit,
    dismiss: (@Composable () -> Unit)? = null,
    icon: ImageVector? = null,
) {
    // A non-null ImageVector is wrapped in a composable lambda, and null leaves the icon slot
    // empty. AlertDialog's nullable title and dismiss slots take the caller's lambdas as they are.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm,
        dismissButton = dismiss,
        icon = icon?.let { { Icon(it, contentDescription = null) } },
        title = title,
        text = text,
        shape = lgShape(),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}

/** Small capitals above a block. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = LocalAquaColors.current.textSubtle) {
    // Kotlin's uppercase() with no locale uses the invariant locale, so the result does not change
    // with the phone's language.
    Text(text.uppercase(), modifier, color = color, style = MaterialTheme.typography.labelSmall)
}

/** One "label: value" line. */
@Composable
fun KeyValue(key: String, value: String) {
    // The key keeps its natural width, and the weighted value takes the rest of the row, aligned
    // right. A long value therefore wraps inside its own column rather than pushing the key out.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(key, color = LocalAquaColors.current.textMuted, style = MaterialTheme.typography.bodyMedium)
        Text(value, Modifier.weight(1f), textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A titled block of settings rows on one surface. */
@Composable
fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title sits outside the surface. The 8dp spacing separates it from the rows block.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Eyebrow(title, Modifier.padding(start = 4.dp))
        // The rows are not separated here. Callers place RowDivider between them, and the clip
        // keeps each row's ripple inside the rounded corners.
        Column(
            Modifier.fillMaxWidth().clip(lgShape()).background(MaterialTheme.colorScheme.surface),
            content = content,
        )
    }
}

/**
 * One tappable settings line. A [status] with a [statusTone] shows as a badge, without one as
 * plain text. Destructive rows are drawn in the danger colour.
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    status: String? = null,
    statusTone: String? = null,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = LocalAquaColors.current
    // The title and icon use the danger colour together. The subtitle and status text keep their
    // own colours even on destructive rows.
    val ink = if (destructive) colors.danger else MaterialTheme.colorScheme.onSurface
    // The click is applied before the padding, so the whole row of at least 56dp responds to taps,
    // not just its text.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(icon, contentDescription = null, tint = if (destructive) colors.danger else colors.textMuted)
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, color = colors.textSubtle, style = MaterialTheme.typography.bodySmall) }
        }
        // A status without a tone is plain single-line text that ends in an ellipsis. With a tone
        // it becomes a Badge. When status is null, the tone is ignored.
        if (status != null) {
            if (statusTone != null) Badge(status, statusTone)
            else Text(
                status, color = colors.textMuted, style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun RowDivider() {
    // The 16dp start inset matches SettingsRow's horizontal padding, so the line starts at the
    // rows' content edge.
    HorizontalDivider(Modifier.padding(start = 16.dp), color = LocalAquaColors.current.borderSoft)
}

/** A short word on its tone's soft colour pair (see [toneColors]). */
@Composable
fun Badge(text: String, tone: String, modifier: Modifier = Modifier) {
    // toneColors gives a pair that is destructured as background first, then text colour.
    // RoundedCornerShape(50) means 50 percent corners, which gives fully round ends at any text
    // width.
    val (bg, fg) = toneColors(tone)
    Text(
        text,
        modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg, style = MaterialTheme.typography.labelMedium, maxLines = 1,
    )
}

@Composable
fun StatusDot(tone: String) {
    // The fill comes from toneSolid, so a tone it does not know draws a muted dot.
    Box(Modifier.size(10.dp).clip(CircleShape).background(toneSolid(tone)))
}

/** A short word on a solid colour. */
@Composable
fun Pill(text: String, color: Color) {
    // The text always uses onPrimary, whatever background colour is passed in.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(color).padding(horizontal = 10.dp, vertical = 3.dp),
        color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium, maxLines = 1,
    )
}

/** Dims everything behind; a tap on it calls [onDismiss]. */
@Composable
fun Scrim(alpha: Float, onDismiss: () -> Unit) {
    // indication = null removes the ripple on tap. The remembered interaction source keeps the
    // same instance across recompositions.
    Box(
        Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = alpha))
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
    )
}

@Composable
fun Spinner(
    size: Dp = 20.dp,
    color: Color = MaterialTheme.colorScheme.primary,
    strokeWidth: Dp = 2.dp,
) {
    CircularProgressIndicator(Modifier.size(size), color = color, strokeWidth = strokeWidth)
}

/** Marks something saved on the phone and not yet sent. */
@Composable
fun WaitingMark(modifier: Modifier = Modifier) {
    // WaitingMark always uses the "warning" tone.
    Badge("Waiting", "warning", modifier)
}

/** Round picture, or the name's initials while there is none (or it can't be loaded). */
@Composable
fun Avatar(name: String, imageUrl: String?, size: Dp) {
    // The state starts at null and reloads whenever imageUrl changes. A null or blank URL ends the
    // producer at once, so the initials stay. runCatching turns URL and network exceptions into
    // null, and decodeStream gives null for data it can't decode. Either way the state becomes
    // Error.
    val image by produceState<ImageLoadState?>(null, imageUrl) {
        if (imageUrl.isNullOrBlank()) return@produceState
        value = ImageLoadState.Loading
        val bmp = withContext(Dispatchers.IO) {
            runCatching { URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
        value = if (bmp != null) ImageLoadState.Success(bmp) else ImageLoadState.Error
    }
    val colors = LocalAquaColors.current
    Box(
        Modifier.size(size).clip(CircleShape).background(colors.primarySoft),
        contentAlignment = Alignment.Center,
    ) {
        // Loading, Error and null all fall through to the initials. Only Success shows the
        // picture, cropped to fill the circle.
        val loaded = image as? ImageLoadState.Success
        if (loaded != null) {
            Image(
                loaded.bitmap.asImageBitmap(), contentDescription = name,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        } else {
            // Splitting on single spaces gives empty pieces for runs of spaces, and the filter
            // drops them. For example, "amina  k  otieno" becomes "AK", and an empty name shows
            // nothing. The font size is 38 percent of the avatar size, so 40dp gives 15.2sp.
            val initials = name.split(' ').filter { it.isNotBlank() }.take(2)
                .joinToString("") { it.first().uppercase() }
            Text(
                initials, color = colors.primarySoftText,
                style = MaterialTheme.typography.titleMedium.copy(fontSize = (size.value * 0.38f).sp),
            )
        }
    }
}

/** The date part of an ISO instant, in the phone's zone. */
@Composable
fun DateText(iso: String) {
    // The zone ID is read from the phone on each composition, so a change of time zone shows up
    // the next time this recomposes.
    Text(
        DayText.dateOnly(iso, ZoneId.systemDefault().id, "dd MMM yyyy"),
        Modifier.padding(start = 8.dp),
        color = LocalAquaColors.current.textSubtle, style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * TopAppBar is marked experimental in Material3, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(title: String, onBack: () -> Unit) {
    // A long title is cut to one line with an ellipsis, so it doesn't push the bar taller.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.Default.ChevronLeft, contentDescription = "Back") }
        },
    )
}

/** One drawer destination; only the selected row is tinted. */
@Composable
fun DrawerItem(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // The unselected container is transparent so the drawer's own background shows through.
    // Selected rows use the primaryContainer pair for the fill, icon and text.
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null) },
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
            selectedTextColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
    )
}
