/*
 * Renders one job's detail screen and the cards it is built from. JobDetailScreen collects config,
 * session, live status, the job view, the work bundle and the per-job loading and error state.
 * From these it works out the role, the allowed moves, the lock state, the evidence rules and the
 * checklist problems. It shows either the anchored Work sections or the Flow and notes tab. The
 * bottom bar sits outside the scroll area and reads the current move handler, moves and composer
 * target from state holders that the content rewrites on each composition. Complete and submit
 * moves are gated on the problems list, which shows a blockers dialog and scrolls to the "left"
 * anchor, while every other move goes straight to MoveFlow through the shared prompt state.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ApprovalView
import africa.aquaops.tech.data.ChecklistTemplate
import africa.aquaops.tech.data.EvidenceRuleView
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.JobView
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.ApprovalText
import africa.aquaops.tech.domain.Checklist
import africa.aquaops.tech.domain.DayText
import africa.aquaops.tech.domain.Evidence
import africa.aquaops.tech.domain.Lifecycle
import africa.aquaops.tech.domain.LiveStatus
import africa.aquaops.tech.domain.Move
import africa.aquaops.tech.domain.MoveKind
import africa.aquaops.tech.domain.MoveRules
import africa.aquaops.tech.domain.Moves
import africa.aquaops.tech.domain.Problem
import africa.aquaops.tech.domain.SiteHere
import africa.aquaops.tech.domain.Stage

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A job is locked when its status is terminal or is the tenant's review status.
 */
fun jobLocked(cfg: TenantConfig, status: String): Boolean =
    cfg.jobStatuses.firstOrNull { it.key == status }?.terminal == true ||
        status == cfg.jobs.statusRoles.review

/**
 * One job: its status, the work sections or the flow and notes tab, and the moves it can take.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JobDetailScreen(vm: AppViewModel, jobId: String, onBack: () -> Unit) {
    // cfg stays null until config arrives, and the content shows a skeleton until both cfg and
    // session are present.
    val config by vm.config.collectAsStateWithLifecycle()
    val cfg = config?.config
    // The flow is built once per jobId by remember(jobId) and starts at null, so v is null until
    // the first emission.
    val view by remember(jobId) { vm.jobView(jobId) }.collectAsStateWithLifecycle(null)
    val session by vm.session.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    // Keyed by jobId like the view. b?.full being non-null is what this screen treats as "full
    // detail is on hand" for refresh, errors and photo loading.
    val bundle by remember(jobId) { Graph.work.bundle(jobId) }.collectAsStateWithLifecycle(null)
    // A set of job ids. loading below is true while this job's id is in it.
    val loadingSet by Graph.work.detailLoading.collectAsState()
    // Errors keyed by job id; read as detailErrors[jobId] further down.
    val detailErrors by Graph.work.detailError.collectAsState()
    // A local copy is needed because a delegated `by` property cannot be smart-cast after the null
    // check below.
    val v = view

    // Shared with MoveFlow, which is drawn after the layout. Setting it to a MovePrompt starts the
    // confirmation for that move.
    val prompt = remember { mutableStateOf<MovePrompt?>(null) }
    // A non-empty list opens the "Not ready yet" dialog. Emptying it closes the dialog.
    var blockers by remember { mutableStateOf(emptyList<Problem>()) }
    // It is only ever set to true, so after the first blocked finish attempt ChecklistSection
    // keeps showing errors for the rest of this composition.
    var showErrors by remember { mutableStateOf(false) }
    val now = rememberNow()
    val scope = rememberCoroutineScope()
    val loading = jobId in loadingSet

    // The bottom bar sits outside the scrolling content, so the latest move
    // handler and moves are handed to it through state.
    val tryMoveHolder = remember { mutableStateOf<((Move) -> Unit)?>(null) }
    // Null means no moves bar. The null-view branch resets it so a job that left does not keep its
    // buttons.
    val movesHolder = remember { mutableStateOf<Moves?>(null) }

    // Keyed by jobId, so opening another job starts again on the Work tab.
    var tab by remember(jobId) { mutableStateOf(JobTab.WORK) }
    // Chat state is per job, and both FlowAndNotesTab and ChatComposer share this one instance.
    val chat = remember(jobId) { ChatState() }
    // Holds the job and the user's full name for the composer. Null hides the composer and makes
    // the bottom bar fall back to moves.
    val chatHolder = remember { mutableStateOf<Pair<JobDto, String>?>(null) }

    // Mark the job as open and load its full detail.
    LaunchedEffect(jobId) {
        // The open job is marked before loadDetail is awaited, so it is already set while the load
        // runs.
        Graph.openJobId.value = jobId
        Graph.work.loadDetail(jobId)
    }
    // Disposal clears the open job only if it still points at this job, so an id set by a newer
    // screen is left alone.
    DisposableEffect(jobId) {
        onDispose {
            if (Graph.openJobId.value == jobId) Graph.openJobId.value = null
        }
    }

    // This one scroll state is used by the scrolling column, by jumpToAnchor and by the flow tab's
    // scroll-to-top.
    val scroll = rememberScrollState()
    // Section key to y offset within the scrolling column. Entries are written during layout by
    // Modifier.anchor, so a key is absent until its section has been placed.
    val anchors = remember { mutableStateMapOf<String, Int>() }

    // imePadding lifts the whole column, bottom bar and composer included, above the keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        // The weight gives the scroll area whatever height the bottom bar leaves.
        Box(Modifier.weight(1f)) {
        // The refresh spinner shows only when a full detail is already present. The first load is
        // shown through the content itself, for example PhotosSection's loading flag.
        PullToRefreshBox(
            isRefreshing = loading && bundle?.full != null,
            onRefresh = { launchReloadDetail(scope, jobId, vm) },
            modifier = Modifier.fillMaxSize(),
        ) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AquaTextButton(onBack, Modifier.heightIn48().weight(1f)) {
                    Text("←")
                }
                LiveDot(live)
            }

            // Nothing job-specific is drawn until both config and session exist, and until then
            // SkeletonList is shown.
            if (cfg != null && session != null) {
            if (v == null) {
                // The bottom bar must not keep the moves or composer of the job that left.
                movesHolder.value = null
                chatHolder.value = null
                EmptyState(
                    "This job is not on your list any more",
                    "It may have been reassigned or finished. Go back and pull down to refresh.",
                    "Back to my day",
                    onBack,
                )
            } else {
            // With no tenant the role is an empty string, and it is still passed to the permission
            // checks below.
            val role = session?.tenant?.role.orEmpty()
            val b = bundle
            val job = v.job
            // If the status key is not in config, this is null, and the badge falls back to the
            // raw key with a "neutral" tone.
            val status = cfg.jobStatuses.firstOrNull { it.key == job.status }
            val service = cfg.serviceTypes.firstOrNull { it.key == job.serviceType }
            val flow = MoveRules.hasFlow(cfg, job.serviceType)
            // Moves depend on config, role, current status and whether the service type has an
            // approval flow.
            val moves = MoveRules.movesFor(cfg, role, job.status, flow)
            val locked = jobLocked(cfg, job.status)
            // Both conditions must hold. A user with jobs:update on a terminal or review-status
            // job still gets false.
            val canWork = cfg.can(role, "jobs:update") && !locked

            val template = cfg.checklistTemplates.firstOrNull { it.key == service?.checklistTemplateKey }
            // The checklist state is built from the job and the bundle's draft, if any.
            val checklist = rememberChecklistState(job, b?.draft)
            // Photos counted per category are stored files plus pending uploads of kind "photo".
            // For example, 2 files and 1 photo upload in one category give 3.
            val photoCount = { cat: String ->
                (b?.files?.count { it.category == cat } ?: 0) +
                    (b?.uploads?.count { it.kind == "photo" && it.category == cat } ?: 0)
            }
            // Unknown category keys are shown as the key itself.
            val categoryLabel = { key: String -> cfg.evidence.categories.firstOrNull { it.key == key }?.label ?: key }
            val rules = Evidence.rules(service?.evidence.orEmpty(), photoCount, categoryLabel)
            val stage = Lifecycle.stageOf(cfg, job.status)
            // A blank signer name is passed as null. Checklist problems and evidence-rule problems
            // are joined into one list that gates finishing.
            val problems = Checklist.problems(
                template, checklist.results, checklist.signedBy.takeIf { it.isNotBlank() },
                service?.requiresSignature == true, photoCount, categoryLabel,
            ) + Evidence.problems(rules)
            // Only COMPLETE and SUBMIT are gated. With problems, the move is blocked: the dialog
            // opens, errors show and the view scrolls to "left". Otherwise the checklist is
            // submitted first, and only after that suspend call returns is the prompt opened. All
            // other kinds open the prompt at once.
            val tryMove: (Move) -> Unit = { m: Move ->
                if (m.kind == MoveKind.COMPLETE || m.kind == MoveKind.SUBMIT) {
                    if (problems.isNotEmpty()) {
                        blockers = problems
                        showErrors = true
                        jumpToAnchor(anchors, scope, scroll, "left")
                    } else scope.launch {
                        checklist.submit(job, m)
                        prompt.value = MovePrompt(v.job, m)
                    }
                } else prompt.value = MovePrompt(v.job, m)
            }
            // Rewritten on every composition so the bottom bar always invokes a handler that
            // captured the current problems and job.
            tryMoveHolder.value = tryMove
            movesHolder.value = moves

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Eyebrow(
                        "${job.number} · ${service?.label ?: job.serviceType}",
                        modifier = Modifier.weight(1f),
                    )
                    // A status missing from config gives a neutral tone.
                    val statusTone = status?.tone ?: "neutral"
                    Badge(status?.label ?: job.status, statusTone)
                }
                Text(job.clientName, style = MaterialTheme.typography.headlineMedium)
                // Nothing is shown when DayText.booked returns null.
                DayText.booked(job.scheduledAt, now, cfg.locale.timezone, cfg.locale.dateFormat)?.let {
                    Text(it, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The urgent badge needs both an "urgent" priority on the job and an "urgent"
                    // entry in config priorities.
                    if (job.priority == "urgent") cfg.jobs.priorities["urgent"]?.let { Badge(it.label, it.tone) }
                    if (v.sentBack) Badge("Sent back", "danger")
                    if (v.waiting) Badge("Waiting to sync", "warning")
                }
                LifecycleStepper(cfg, job.serviceType, job.status)
                PausedLine(job, cfg)
                // The hint takes the stage, whether there is a flow, and whether the status counts
                // as paused.
                Text(Lifecycle.nextHint(stage, flow, Lifecycle.isPaused(cfg, job.status)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                AlmostThereLine(cfg, job.status, v.site)
                // An error without full detail replaces the content with a retry. An error after
                // full detail was loaded only adds a note that local data is shown.
                val err = detailErrors[jobId]
                if (err != null && b?.full == null) {
                    ErrorState(err, { launchReloadDetail(scope, jobId, vm) })
                } else if (err != null) {
                    Text("Could not refresh: showing what is on this phone.", style = MaterialTheme.typography.bodySmall, color = LocalAquaColors.current.textSubtle)
                }

            // The first element of each pair must match a JobTab constant name, because
            // JobTab.valueOf throws on any other string.
            val tabs = listOf("WORK" to "Work", "FLOW" to "Flow and notes")
            AquaSegmented(
                tabs,
                tab.name,
                { tab = JobTab.valueOf(it) },
                Modifier.padding(top = 4.dp),
            )

            // The ids must match the keys given to Modifier.anchor below. A jump to a section that
            // was never placed does nothing.
            if (tab == JobTab.WORK) {
                LazyRowSections(
                    listOf("To do" to "left", "Where" to "where", "Checklist" to "checklist", "Readings" to "readings", "Parts" to "parts", "Photos" to "photos", "Signature" to "signature"),
                    { jumpToAnchor(anchors, scope, scroll, it) },
                )

                // Shown above the sections, keyed by this job id.
                RefusedForJob(jobId, cfg)

                // Shown only when the full detail carries a pending request.
                b?.full?.pendingRequest?.let { PendingRequestCard(it.note) }
                ApprovalCard(b?.full?.approval, flow, job.status, cfg, v.sentBack)
                // The "left" box is left out for done, review, cancelled, booked and on-the-way
                // stages, so this box records no "left" offset in those stages.
                if (stage != Stage.DONE && stage != Stage.REVIEW && stage != Stage.CANCELLED && stage != Stage.BOOKED && stage != Stage.ON_THE_WAY) {
                    Box(Modifier.anchor(anchors, "left")) {
                        WhatsLeft(
                            template, service?.requiresSignature == true, rules, problems,
                            checklist, photoCount, categoryLabel,
                        )
                    }
                }

                // SiteHere.allowed is given a permission check bound to the current role.
                Box(Modifier.anchor(anchors, "where")) { GettingInCard(v, SiteHere.allowed { cfg.can(role, it) }, cfg.locale.timezone, cfg.locale.dateFormat) }
                Box(Modifier.anchor(anchors, "checklist")) {
                    ChecklistSection(
                        cfg, template, service?.requiresSignature == true, checklist, canWork,
                        showErrors, problems, photoCount, categoryLabel, job,
                    )
                }
                Box(Modifier.anchor(anchors, "readings")) {
                    ReadingsSection(cfg, job, b, canWork && cfg.can(role, "readings:create"))
                }
                // The section appears with either permission. Editing also needs canWork,
                // jobs:parts and a status listed in partsStatuses.
                if (cfg.hasModule("inventory") && (cfg.can(role, "jobs:parts") || cfg.can(role, "inventory:read"))) {
                    Box(Modifier.anchor(anchors, "parts")) {
                        PartsSection(
                            cfg, job, b, canWork && cfg.can(role, "jobs:parts") && job.status in cfg.inventory.partsStatuses,
                            session?.user?.id.orEmpty(),
                        )
                    }
                }
                Box(Modifier.anchor(anchors, "photos")) {
                    // Whether photos can be added comes from the status lists and the create and
                    // amend permissions. The last argument is true only while loading with no full
                    // detail yet.
                    PhotosSection(
                        cfg, job, b, rules,
                        Evidence.canAdd(
                            job.status, cfg.evidence.openStatuses, cfg.evidence.afterWorkStatuses,
                            cfg.can(role, "files:create"), cfg.can(role, "files:amend"),
                        ),
                        loading && b?.full == null,
                    )
                }
                Box(Modifier.anchor(anchors, "signature")) {
                    // Signing is editable only when the job can be worked and has a startedAt
                    // time.
                    SignatureSection(cfg, job, b, canWork && job.startedAt != null, checklist)
                }
                VisitsCard(b?.visits, cfg)
                // The bundle's full job is preferred, with the list job as a fallback.
                DetailsCard(cfg, v, b?.full?.job ?: job)
                // On the Work tab no composer is offered, so the bottom bar shows moves.
                chatHolder.value = null
            } else {
                // Because canWork already means jobs:update and not locked, this amounts to: not
                // locked and has jobs:update.
                val canNote = canWork || (!locked && cfg.can(role, "jobs:update"))
                val me = session?.user?.fullName.orEmpty()
                // Setting this is what makes the bottom bar show ChatComposer on this tab. A null
                // value lets the moves bar show again.
                chatHolder.value = if (canNote) job to me else null
                // The trailing lambda scrolls the shared column back to the top.
                FlowAndNotesTab(job, b, chat, canNote, me, b?.full?.pendingRequest?.note) {
                    scope.launch { scroll.scrollTo(0) }
                }
            }
            Spacer(Modifier.height(8.dp))
            }
            } else {
                SkeletonList(2)
            }
        }
        }
        }

        // Bottom bar: the flow tab shows its composer, otherwise the moves.
        val chatFor = chatHolder.value
        // The composer shows only on the Flow tab with a composer target. Otherwise the bar shows
        // moves, when there are any.
        if (tab == JobTab.FLOW && chatFor != null) {
            ChatComposer(chatFor.first, chat, chatFor.second)
        } else {
        val m = movesHolder.value
        // The first primary move becomes the big button, and the remaining primaries followed by
        // the "more" moves go in MoreButton. For example, primary [A, B] with more [C] gives
        // button A and a menu of B, C.
        val primary = m?.primary?.firstOrNull()
        if (primary != null) {
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Goes through the holder so the latest handler is used. Nothing happens while
                    // the holder is null.
                    BigButton(primary.text, { tryMoveHolder.value?.invoke(primary) })
                    MoreButton(m.primary.drop(1) + m.more, { tryMoveHolder.value?.invoke(it) })
                }
            }
        }
        }
    }

    // Drawn outside the column so the prompt flow is not clipped by the scroll area. It needs
    // config to run.
    cfg?.let { MoveFlow(prompt, it, vm) }

    // Each blocker message is listed, and either dismiss path clears the list.
    if (blockers.isNotEmpty()) {
        AquaDialog(
            { blockers = emptyList() },
            { Text("Not ready yet") },
            {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    blockers.forEach { Text("• ${it.message}") }
                }
            },
            {
                AquaTextButton({ blockers = emptyList() }) { Text("Got it") }
            },
        )
    }
}

/** Records this element's vertical offset within its parent under [key]. */
private fun Modifier.anchor(anchors: SnapshotStateMap<String, Int>, key: String): Modifier =
    onGloballyPositioned { anchors[key] = it.positionInParent().y.toInt() }

/** Animates [scroll] to a little above the offset recorded for [key], if there is one. */
internal fun jumpToAnchor(
    anchors: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
    scroll: ScrollState,
    key: String,
) {
    // The target is 8 px above the recorded offset, clamped at 0. For example, y=300 scrolls to
    // 292 and y=5 scrolls to 0. An unknown key does nothing.
    anchors[key]?.let { y -> scope.launch { scroll.animateScrollTo(max(y - 8, 0)) } }
}

/**
 * Used by both pull-to-refresh and the ErrorState retry, and runs in the screen's coroutine scope.
 */
private fun launchReloadDetail(scope: CoroutineScope, jobId: String, vm: AppViewModel) {
    scope.launch { reloadDetail(jobId, vm) }
}

/** Pull to refresh and Retry: fetches the job's full detail again, with the loading state shown. */
private suspend fun reloadDetail(jobId: String, vm: AppViewModel) {
    // Waits on Graph.work.loadDetail for this job id.
    Graph.work.loadDetail(jobId)
}

/** The live connection as a dot: green when live, amber while connecting, grey when off. */
@Composable
private fun LiveDot(live: LiveStatus) {
    StatusDot(
        tone = when (live) {
            LiveStatus.LIVE -> "success"
            LiveStatus.CONNECTING, LiveStatus.RECONNECTING -> "warning"
            LiveStatus.OFF -> "neutral"
        },
    )
}

/** Tells the user their request is waiting for a manager, with an optional note. */
@Composable
fun PendingRequestCard(note: String?) {
    AquaCard(containerColor = LocalAquaColors.current.warningSoft) {
        Text(
            "Your request is waiting for a manager",
            color = LocalAquaColors.current.warningText,
            style = MaterialTheme.typography.titleMedium,
        )
        if (!note.isNullOrBlank()) {
            Text(note, color = LocalAquaColors.current.warningText, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Shows approval state in one of three forms: nothing, a one-line row when a flow exists but
 * nothing was submitted, or a tinted card with a headline, the sent-back text and one line per
 * step.
 */
@Composable
private fun ApprovalCard(
    view: ApprovalView?,
    hasFlow: Boolean,
    status: String?,
    config: TenantConfig,
    sentBackFlag: Boolean,
) {
    // Because && binds tighter than ||, this returns when there is no view, or when there is
    // neither a flow nor a submission.
    if (view == null || view.flow == null && view.status == "none") return

    // A flow exists but nothing was submitted yet: show a compact one-line row.
    if (view.status == "none") {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StatusDot(tone = "neutral")
            Eyebrow("Approval")
            Text(
                ApprovalText.headline(view),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
        }
        return
    }

    // Read once and used only when the status is "sent_back". Without a comment, a fixed
    // instruction is shown instead.
    val sentBack = ApprovalText.sentBackComment(view)
    // Any status other than the three listed gets the neutral tone.
    val tone = when (view.status) {
        "approved" -> "success"
        "sent_back" -> "danger"
        "pending" -> "info"
        else -> "neutral"
    }
    // toneColors gives a pair: first is the background, second is the text color used for every
    // line in the card.
    val bg = toneColors(tone).first

    AquaCard(containerColor = bg) {
        Eyebrow("Approval", color = toneColors(tone).second)
        Text(
            text = ApprovalText.headline(view),
            style = MaterialTheme.typography.titleMedium,
            color = toneColors(tone).second,
        )
        if (view.status == "sent_back") {
            Text(
                text = if (sentBack != null) "Manager's comment: $sentBack"
                else "A manager sent this back. Do the work again and submit it.",
                style = MaterialTheme.typography.bodyMedium,
                color = toneColors(tone).second,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Unknown step statuses read as "Waiting". For example, label "Inspection", status
        // "skipped", no decider, comment "n/a" renders as "Inspection: Skipped (“n/a”)".
        view.steps.forEach { s ->
            val word = when (s.status) {
                "approved" -> "Approved"
                "rejected" -> "Sent back"
                "skipped" -> "Skipped"
                else -> "Waiting"
            }
            // Empty when no decider name is set.
            val who = s.decidedByName?.let { " by $it" }.orEmpty()
            // Comments on rejected steps are shown as the manager's comment above, not per step.
            val cmt = s.comment?.takeIf { it.isNotBlank() && s.status != "rejected" }
                ?.let { " (“$it”)" }.orEmpty()
            Text(
                "${s.label}: $word$who$cmt",
                style = MaterialTheme.typography.bodySmall,
                color = toneColors(tone).second,
                modifier = Modifier.padding(top = 2.dp),
            )
        }

    }
}

/** "Where / Getting in" — site address, access notes, and call the site/client. */
@Composable
private fun GettingInCard(
    v: JobView,
    canLocate: Boolean,
    timezone: String,
    dateFormat: String,
) {
    // Both the site and client call buttons use this one remembered dial lambda.
    val context = LocalContext.current
    // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
    // runCatching swallows a failed start, such as no dialer app, and the trailing Unit keeps the
    // lambda's type as (String) -> Unit instead of Result.
    val call = remember(context) {
        { number: String ->
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            Unit
        }
    }
    val site = v.site
    AquaCard {
        Eyebrow("Where")
        Text(site?.name ?: v.job.siteName, style = MaterialTheme.typography.titleMedium)
        // Joins only non-null parts. For example, only a city gives that city alone, and all parts
        // null give a blank string, which becomes null so no line is drawn.
        val addr = site?.let {
            listOfNotNull(it.address, it.city, it.state).joinToString(", ")
        }?.takeIf { it.isNotBlank() }
        if (addr != null) {
            Text(addr, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Site location note, shown whether or not locating is allowed.
        SiteHere.noteLine(site?.locationNote, timezone, dateFormat)?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // OpenInMaps draws nothing when there is no site, or no coordinates and no address.
        OpenInMaps(v)
        // "I'm here" check-in — only offered when locating is allowed and the job has a site.
        if (canLocate && site != null) {
            SiteHereButton(site)
        }
        // The "Getting in" block appears only when the site has access notes or a contact phone.
        if (site != null && (!site.accessNotes.isNullOrBlank() || !site.contactPhone.isNullOrBlank())) {
            Spacer(Modifier.height(8.dp))
            Eyebrow("Getting in")
            if (!site.accessNotes.isNullOrBlank()) {
                Text(
                    site.accessNotes!!,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            if (!site.contactPhone.isNullOrBlank()) {
                // The click lambda is remembered per dial function and site, so it is rebuilt when
                // either changes.
                SecondaryButton(
                    onClick = remember(call, site) { { call(site.contactPhone!!) } },
                    modifier = Modifier.fillMaxWidth().heightIn48().padding(top = 6.dp),
                ) { Text("Call site ${site.contactPhone}") }
            }
        }
        // The client call button does not depend on having a site and is skipped when the client
        // phone is blank.
        v.client?.phone?.takeIf { it.isNotBlank() }?.let { clientPhone ->
            SecondaryButton(
                onClick = remember(call, clientPhone) { { call(clientPhone) } },
                modifier = Modifier.fillMaxWidth().heightIn48().padding(top = 6.dp),
            ) { Text("Call ${v.client?.name ?: "client"} $clientPhone") }
        }
    }
}

/**
 * Each row shows only when its value is present, and asset, summary and signer must also be
 * non-blank.
 */
@Composable
private fun DetailsCard(cfg: TenantConfig, v: JobView, job: JobDto) {
    AquaCard {
        Eyebrow("Details")
        job.assetName?.takeIf { it.isNotBlank() }?.let { KeyValue(cfg.term("asset"), it) }
        job.summary?.takeIf { it.isNotBlank() }?.let { KeyValue("What to do", it) }
        job.assigneeName?.let { KeyValue(cfg.term("technician"), it) }
        // The timestamp is cut to its first 16 characters, which is minute precision for an
        // ISO-style value, and the 'T' separator becomes a space.
        job.completedAt?.let { KeyValue("Completed", it.take(16).replace('T', ' ')) }
        job.signedBy?.takeIf { it.isNotBlank() }?.let { KeyValue("Signed off by", it) }
    }
}

/**
 * One text button per (label, id) pair, and clicking one passes the id to onJump.
 */
@Composable
private fun LazyRowSections(items: List<Pair<String, String>>, onJump: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size) { i ->
            val (label, id) = items[i]
            TextButton(onClick = { onJump(id) }) {
                Text(label, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Work summary ("what's left") — a gauge plus a plain count of what stands between
 * the tech and finishing, with the actual problems listed.
 */
@Composable
private fun WhatsLeft(
    template: ChecklistTemplate?,
    needsSignature: Boolean,
    rules: List<EvidenceRuleView>,
    problems: List<Problem>,
    st: ChecklistState,
    photos: (String) -> Int,
    label: (String) -> String,
) {
    // Counts required checklist items plus one per evidence rule, plus one for a signature only
    // when the service needs one and the template has no required signature item, so the signature
    // is not counted twice. For example, 4 required items, 2 rules and a needed signature not in
    // the template give 7.
    val required = (template?.items?.count { it.required } ?: 0) + rules.size +
        (if (needsSignature && template?.items?.any { it.type == "signature" && it.required } != true) 1 else 0)
    // With nothing required the card is not drawn, which also keeps the division below from using
    // zero.
    if (required == 0) return
    // Problems can outnumber the required count, so the count is capped. For example, 7 required
    // with 9 problems gives 7 remaining and 0 done, while every problem is still listed below.
    val remaining = problems.size.coerceAtMost(required)
    val done = required - remaining
    val tone = if (remaining == 0) "success" else "warning"
    AquaCard(containerColor = toneColors(tone).first) {
        Eyebrow(if (remaining == 0) "Ready to finish" else "Before you finish", color = toneColors(tone).second)
        Text(
            if (remaining == 0) "Everything needed is done." else "$done of $required done, $remaining to go",
            style = MaterialTheme.typography.titleMedium, color = toneColors(tone).second,
        )
        // The gauge is done divided by required, from 0 to 1.
        LinearProgressIndicator(
            progress = { done.toFloat() / required },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            color = if (remaining == 0) LocalAquaColors.current.success else MaterialTheme.colorScheme.primary,
        )
        // The actual problems, not just the count.
        problems.forEach {
            Text("☐  ${it.message}", Modifier.padding(top = 2.dp), toneColors(tone).second, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// Opens the job's site in a maps app, by coordinates when known, otherwise by address.
@Composable fun OpenInMaps(v: JobView, modifier: Modifier = Modifier) {
    // Nothing is drawn without a site.
    val ctx = LocalContext.current
    val site = v.site ?: return
    // Coordinates are used when both are known. Otherwise the joined address is used, and a blank
    // address returns before drawing the button.
    val query = when {
        site.latitude != null && site.longitude != null -> "${site.latitude},${site.longitude}"
        else -> listOfNotNull(site.address, site.city, site.state).joinToString(", ").takeIf { it.isNotBlank() } ?: return
    }
    AquaTextButton(
        onClick = remember(site, query, ctx) {
            {
                // With coordinates the geo URI centres there and labels the pin with the site
                // name. Otherwise it searches the encoded address from a 0,0 centre.
                val uri = when {
                    site.latitude != null && site.longitude != null ->
                        Uri.parse("geo:${site.latitude},${site.longitude}?q=${site.latitude},${site.longitude}(${Uri.encode(site.name)})")
                    else ->
                        Uri.parse("geo:0,0?q=${Uri.encode(query)}")
                }
                // A failed start, such as no maps app, is swallowed by runCatching.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        },
        modifier = modifier.heightIn48(),
    ) {
        Text("Open in Maps")
    }
}
