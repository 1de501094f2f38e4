/*
 * Draws the app's update and notice surfaces in Compose: a blocking page for required upgrades or
 * maintenance, an optional-update card, policy notice cards, a severity pop-up, announcement
 * banners and an announcement modal. Severity strings from the domain objects become a badge word
 * through severityWord and a colour through Announcements.tone. Each action target is first turned
 * into a Cta. Outside links all go through openAddress, which accepts only https addresses and
 * otherwise opens the app's store page. In-app targets are passed on by writing an OpenRequest to
 * Graph.openRequest. Announcement screens report shown, dismissed and acknowledged state back to
 * Graph.announcements.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.BuildConfig
import africa.aquaops.tech.Graph
import africa.aquaops.tech.OpenRequest
import africa.aquaops.tech.domain.Announcement
import africa.aquaops.tech.domain.AnnouncementKind
import africa.aquaops.tech.domain.Announcements
import africa.aquaops.tech.domain.AppUpdates
import africa.aquaops.tech.domain.Cta
import africa.aquaops.tech.domain.MaintenanceBlock
import africa.aquaops.tech.domain.PlainText
import africa.aquaops.tech.domain.PolicyNotice
import africa.aquaops.tech.domain.SoftUpdate
import africa.aquaops.tech.domain.UpgradeBlock
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Full-screen holding page shown when the app needs an update or the service
// is under maintenance. Back is swallowed so the page cannot be left.
@Composable
fun BlockScreen(
    upgrade: UpgradeBlock?,
    maintenance: MaintenanceBlock?,
    checking: Boolean,
    onRetry: () -> Unit,
    signedIn: Boolean = false,
    unsentChanges: Int = 0,
    unsentUploads: Int = 0,
    unsentPositions: Int = 0,
    onSignOut: () -> Unit = {},
) {
    // The context is captured here so the click lambdas below can pass it to openAddress.
    val context = LocalContext.current
    val aquaColors = LocalAquaColors.current
    // Drives the sign-out confirmation dialog, which is drawn after the Column so it sits above
    // the page.
    var confirm by remember { mutableStateOf(false) }
    // The handler is enabled and its lambda is empty, so a back press is consumed and does
    // nothing.
    BackHandler(enabled = true) { }
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // A required upgrade wins over maintenance when both are present. When both are null, the
        // page shows only the sign-out button, and only if signedIn is true.
        if (upgrade != null) {
            Eyebrow("Update required")
            Spacer(Modifier.height(6.dp))
            Text("Please update the app", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(12.dp))
            Text(
                upgrade.message
                    ?: "This version of AquaOps is too old to work with the office. Update it to carry on.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(16.dp))
            AquaCard {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    KeyValue("Your version", BuildConfig.VERSION_NAME)
                    // The row for the needed version appears only when the server supplied one.
                    upgrade.minVersion?.let { KeyValue("Version needed", it) }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Nothing is lost. What you saved on this phone is kept and is sent to the office after the update.",
                color = aquaColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            // A null or non-https storeUrl still opens a page, because openAddress falls back to
            // the store listing.
            BigButton("Update", onClick = { openAddress(context, upgrade.storeUrl) })
        } else if (maintenance != null) {
            Eyebrow("Maintenance")
            Spacer(Modifier.height(6.dp))
            Text("We are doing maintenance", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(12.dp))
            Text(
                maintenance.message ?: "The service is being worked on and will be back soon.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            // untilLine may return null, and then neither the spacer nor the line is drawn.
            AppUpdates.untilLine(maintenance.until)?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Nothing is lost. What you saved on this phone is kept and is sent when the service is back. We try again by ourselves every minute.",
                color = aquaColors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            // The checking flag is passed as loading, so the button shows progress while a retry
            // is running.
            BigButton("Try again", onClick = onRetry, loading = checking)
        }
        // Signed-in users can still sign out from the holding pages.
        if (signedIn) {
            Spacer(Modifier.height(8.dp))
            AquaTextButton(onClick = { confirm = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Sign out", color = aquaColors.textMuted)
            }
        }
    }
    if (confirm) {
        // Both the confirm and dismiss buttons close the dialog. Confirm also calls onSignOut,
        // after the flag is cleared.
        AquaDialog(
            onDismiss = { confirm = false },
            title = { Text("Sign out?") },
            text = {
                Text(AppUpdates.signOutWords(unsentChanges, unsentUploads, unsentPositions))
            },
            confirm = {
                AquaTextButton(onClick = { confirm = false; onSignOut() }) { Text("Sign out") }
            },
            dismiss = { AquaTextButton(onClick = { confirm = false }) { Text("Not now") } },
        )
    }
}

/**
 * Shared by the blocking page, the soft-update card, notice cards, the pop-up and runCta.
 */
private fun openAddress(context: Context, address: String?) {
    // Only https addresses are opened; anything else falls back to the
    // Play Store page of this app.
    val url = address?.takeIf { it.startsWith("https://") }
        ?: "https://play.google.com/store/apps/details?id=${context.packageName}"
    // Tell the person if nothing could open.
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an
        // Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // This catch covers the case where no installed app handles the view intent, for example
        // when there is no browser.
        Toasts.show(ToastKind.WARNING, "Could not open the link",
            "Open the Play Store and update AquaOps there.")
    }
}

// Card offering an optional update: the user can postpone it or open the store page.
@Composable
fun SoftUpdateCard(
    soft: SoftUpdate,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is read during composition, because the Update button's click lambda cannot read
    // it later.
    val context = LocalContext.current
    Box(modifier = modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp)) {
        AquaCard(
            modifier =
                Modifier
                    .semantics { contentDescription = "A new version is ready" },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With version "2.4" the label reads "Update · 2.4". With a null version it is
                // just "Update".
                Eyebrow("Update" + (soft.version?.let { " · $it" } ?: ""))
                Text("A new version is ready", style = MaterialTheme.typography.titleMedium)
                Text(
                    soft.message ?: "It has the latest fixes. Update when it suits you.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The deadline line is shown in the warning colour, and only when deadlineLine
                // returns text for soft.deadline.
                AppUpdates.deadlineLine(soft.deadline)?.let { line ->
                    Text(line, style = MaterialTheme.typography.labelLarge, color = LocalAquaColors.current.warningText)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons get weight 1f, so they split the row evenly. BigButton is
                    // wrapped in a Box so the weight can apply to it.
                    SecondaryButton(onClick = onLater, modifier = Modifier.weight(1f)) {
                        Text("Later")
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        BigButton("Update", onClick = { openAddress(context, soft.storeUrl) })
                    }
                }
            }
        }
    }
}

/**
 * Shows a PolicyNotice through MessageCard. The close button appears only when the notice is
 * dismissible.
 */
@Composable
fun NoticeCard(n: PolicyNotice, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Cta.of turns the raw target into a typed action. When it yields Cta.None, MessageCard hides
    // the button.
    val cta = Cta.of(n.ctaTarget)
    MessageCard(
        title = n.title,
        body = n.body,
        severity = n.severity,
        closable = n.dismissible,
        ctaLabel = n.ctaLabel,
        cta = cta,
        onClose = onClose,
        // Only browser targets are acted on; other targets are ignored.
        onCta = { action -> if (action is Cta.Browser) openAddress(ctx, action.url) },
    )
}

/**
 * A common card layout for policy notices and announcement banners. The caller decides what
 * closing and the action button do.
 */
@Composable
private fun MessageCard(
    title: String,
    body: String,
    severity: String,
    closable: Boolean,
    ctaLabel: String?,
    cta: Cta,
    onClose: () -> Unit,
    onCta: (Cta) -> Unit,
) {
    val tone = Announcements.tone(severity)
    // The solid tone colour is used only for the border of the action button.
    val solid = toneSolid(tone)
    AquaCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Badge(severityWord(severity), tone)
                Spacer(Modifier.weight(1f))
                // The spacer with weight 1f pushes the close button to the right edge of the row.
                if (closable) CloseX(onClose)
            }
            Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
            PlainBody(body)
            // The button needs both a label and a real target. A label with a None target draws
            // nothing.
            if (ctaLabel != null && cta != Cta.None) {
                SecondaryButton(
                    onClick = { onCta(cta) },
                    border = BorderStroke(1.dp, solid),
                ) { Text(ctaLabel) }
            }
        }
    }
}

// Where an update is shown: the pop-up or the folder.
enum class UpdateRoute { Popup, Hub }

/**
 * For example, "critical" gives "Important" and "warning" gives "Heads up". Any other value,
 * including unknown or mis-cased strings, gives "Notice".
 */
private fun severityWord(s: String): String = when (s) {
    "critical" -> "Important"
    "warning" -> "Heads up"
    else -> "Notice"
}

/** Severity-aware pop-up with a repeat-view subhead, a primary CTA and a
 *  secondary "no thanks". A horizontal swipe, the close button or "no thanks"
 *  dismisses it. */
@Composable
fun UpdatePopup(notice: Notice, seen: Int, onDismiss: () -> Unit, onOpenFolder: () -> Unit) {
    // The context is captured for the primary button's openAddress call.
    val context = LocalContext.current
    val critical = notice.severity == "critical"
    val shape = RoundedCornerShape(24.dp)
    // The pointerInput key is Unit, so the gesture block is set up once and keeps running across
    // recompositions.
    val swipe = Modifier.pointerInput(Unit) {
        // The drag deltas are summed from the start of each gesture. A dismiss needs the
        // horizontal total to beat both the vertical total and 80 px. For example, dx = 120 and dy
        // = 40 dismisses, while dx = 60 does not.
        var dx = 0f; var dy = 0f
        detectDragGestures(
            onDragStart = { dx = 0f; dy = 0f },
            onDragEnd = { if (abs(dx) > abs(dy) && abs(dx) > 80f) onDismiss() },
            onDragCancel = { dx = 0f; dy = 0f },
        ) { change, drag -> change.consume(); dx += drag.x; dy += drag.y }
    }
    Box(Modifier.fillMaxSize()) {
        // The scrim is drawn first so the card sits above it. onDismiss is handed to the scrim.
        Scrim(alpha = 0.56f, onDismiss = onDismiss)
        Box(Modifier.fillMaxSize().padding(18.dp), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .fillMaxWidth().then(swipe)
                    .shadow(18.dp, shape)
                    .clip(shape).background(MaterialTheme.colorScheme.surface).padding(start = 16.dp, end = 10.dp, top = 10.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A critical notice gets the Action colour and every other severity gets
                    // Success, while the word still comes from severityWord.
                    Pill(severityWord(notice.severity), if (critical) Palette.Action else Palette.Success)
                    DateText(notice.postedAt)
                    Spacer(Modifier.weight(1f))
                    CloseX(onDismiss)
                }
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        notice.title.uppercase(),
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold, fontFamily = MaterialTheme.typography.labelSmall.fontFamily),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    PlainBody(notice.body)
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "The Rivermark team wanted to share this with you.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The repeat line appears only from the second viewing, when seen is 2 or
                        // more.
                        if (seen >= 2) Text(
                            "This is your ${seen}\u1d49\u1d57 time seeing this update.",
                            style = MaterialTheme.typography.labelSmall,
                            color = Palette.Bad,
                        )
                    }
                    // A browser target opens outside the app first. onOpenFolder is then called
                    // whatever the target kind is.
                    PrimaryPillButton(
                        if (critical) "Open the full update" else "Tell me more",
                        onClick = {
                            if (notice.cta.kind == "browser") openAddress(context, notice.cta.url)
                            onOpenFolder()
                        },
                        deep = true, fill = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                    TextButton(onClick = { onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                        Text("no thanks", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/**
 * The box keeps a 40 dp touch target and carries the "Close" description itself. The icon's
 * description is null so the control is not announced twice.
 */
@Composable
private fun CloseX(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp).width(40.dp)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Close" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Renders the body's [PlainText] blocks, one text per block. Bullets get a
 *  marker; bold spans render bold. */
@Composable
fun PlainBody(body: String, modifier: Modifier = Modifier) {
    // Keying remember on body means the text is parsed again only when the body string changes.
    val blocks = remember(body) { PlainText.parse(body) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        blocks.forEach { b ->
            val text = buildAnnotatedString {
                // A bullet block gets a dot and two spaces in front of its spans. Blocks without a
                // bullet start straight with their text.
                if (b.bullet) append("•  ")
                b.spans.forEach { s ->
                    if (s.bold) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(s.text) } else append(s.text)
                }
            }
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** One uniform CTA contract: `browser` → open in the device browser; everything
 *  else navigates directly. */
private fun runCta(context: Context, cta: Cta) {
    // The in-app targets only set Graph.openRequest. Each one sets a single field of OpenRequest:
    // a job id or one of the jobs, inbox or profile flags.
    when (cta) {
        is Cta.Browser -> openAddress(context, cta.url)
        is Cta.Job -> Graph.openRequest.value = OpenRequest(jobId = cta.id)
        Cta.Jobs -> Graph.openRequest.value = OpenRequest(jobs = true)
        Cta.Inbox -> Graph.openRequest.value = OpenRequest(inbox = true)
        Cta.Profile -> Graph.openRequest.value = OpenRequest(profile = true)
        // Cta.None is matched so the when stays exhaustive, and it does nothing.
        Cta.None -> Unit
    }
}

/**
 * Draws the pending announcements as a stack of banners under the status bar.
 */
@Composable
fun AnnouncementBanners(items: List<Announcement>) {
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the first two items in the list are drawn, and anything after them is ignored here.
        items.take(2).forEach { a ->
            // Record that this announcement was shown.
            LaunchedEffect(a.id) { Graph.announcements.shown(a.id) }

            // Each banner works out its own Cta. The action goes through runCta, so in-app targets
            // can navigate as well as browser targets.
            val cta = Cta.of(a.ctaTarget)
            // The close button appears only for the BANNER_DISMISSIBLE kind. Closing passes the
            // whole announcement to dismiss.
            MessageCard(
                title = a.title,
                body = a.body,
                severity = a.severity,
                closable = Announcements.kindOf(a) == AnnouncementKind.BANNER_DISMISSIBLE,
                ctaLabel = a.ctaLabel,
                cta = cta,
                onClose = { Graph.announcements.dismiss(a) },
                onCta = { runCta(context, it) },
            )
        }
    }
}

// Full-screen overlay that shows one announcement as a card with its severity badge,
// title, body and action buttons. Announcements that require acknowledgement cannot
// be dismissed by back press or the close button.
@Composable
fun AnnouncementModal(a: Announcement) {
    // requireAcknowledge controls every exit path below: back press, close button, action button
    // and the main button.
    val context = LocalContext.current
    val must = a.requireAcknowledge
    val cta = Cta.of(a.ctaTarget)

    // Keyed on the id, so shown is recorded once for each announcement while the modal stays
    // composed.
    LaunchedEffect(a.id) { Graph.announcements.shown(a.id) }

    // When acknowledgement is required, back is consumed without doing anything, so the modal
    // stays open.
    BackHandler(enabled = true) { if (!must) Graph.announcements.dismiss(a) }

    // The dimmed backdrop fills the screen behind the card. Its clickable is disabled and has an
    // empty handler, so tapping it closes nothing.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(enabled = false, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().navigationBarsPadding().padding(20.dp), contentAlignment = Alignment.TopStart) {
            AquaCard(Modifier.semantics { contentDescription = "Announcement: ${a.title}" }) {
                // The card is capped at 520 dp. The body gets weight with fill = false and its own
                // scroll, so a long body scrolls while the buttons below stay in view.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.heightIn(max = 520.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Badge(severityWord(a.severity), Announcements.tone(a.severity))
                        Spacer(Modifier.weight(1f))
                        if (!must) CloseX { Graph.announcements.dismiss(a) }
                    }
                    Text(a.title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
                    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) { PlainBody(a.body) }
                    if (cta != Cta.None && a.ctaLabel != null) {
                        // The action runs first. The modal is then dismissed only for
                        // announcements that do not need acknowledgement, so those can leave only
                        // through acknowledge.
                        SecondaryButton(onClick = { runCta(context, cta); if (!must) Graph.announcements.dismiss(a) }, modifier = Modifier.fillMaxWidth()) {
                            Text(a.ctaLabel.orEmpty())
                        }
                    }
                    // The main button acknowledges by id when acknowledgement is required, and
                    // otherwise dismisses the whole announcement.
                    BigButton(
                        text = if (must) "I have read this" else "Got it",
                        onClick = { if (must) Graph.announcements.acknowledge(a.id) else Graph.announcements.dismiss(a) },
                    )
                }
            }
        }
    }
}
