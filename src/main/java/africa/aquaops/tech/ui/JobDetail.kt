package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.Checklist
import africa.aquaops.tech.domain.DayText
import africa.aquaops.tech.domain.Evidence
import africa.aquaops.tech.domain.Lifecycle
import africa.aquaops.tech.domain.Move
import africa.aquaops.tech.domain.MoveKind
import africa.aquaops.tech.domain.MoveRules
import africa.aquaops.tech.domain.Moves
import africa.aquaops.tech.domain.Problem
import africa.aquaops.tech.domain.SiteHere
import africa.aquaops.tech.domain.Stage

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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
    val config by vm.config.collectAsStateWithLifecycle()
    val cfg = config?.config
    val view by remember(jobId) { vm.jobView(jobId) }.collectAsStateWithLifecycle(null)
    val session by vm.session.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    val bundle by remember(jobId) { Graph.work.bundle(jobId) }.collectAsStateWithLifecycle(null)
    val loadingSet by Graph.work.detailLoading.collectAsState()
    val detailErrors by Graph.work.detailError.collectAsState()
    val v = view

    val prompt = remember { mutableStateOf<MovePrompt?>(null) }
    var blockers by remember { mutableStateOf(emptyList<Problem>()) }
    var showErrors by remember { mutableStateOf(false) }
    val now = rememberNow()
    val scope = rememberCoroutineScope()
    val loading = jobId in loadingSet

    // The bottom bar sits outside the scrolling content, so the latest move
    // handler and moves are handed to it through state.
    val tryMoveHolder = remember { mutableStateOf<((Move) -> Unit)?>(null) }
    val movesHolder = remember { mutableStateOf<Moves?>(null) }

    // The tab resets to work for each job id, and chat state is kept per job.
    var tab by remember(jobId) { mutableStateOf(JobTab.WORK) }
    val chat = remember(jobId) { ChatState() }
    val chatHolder = remember { mutableStateOf<Pair<JobDto, String>?>(null) }

    // Mark the job as open and load its full detail.
    LaunchedEffect(jobId) {
        Graph.openJobId.value = jobId
        Graph.work.loadDetail(jobId)
    }
    DisposableEffect(jobId) {
        onDispose {
            // Only clear the open id if it still names this job. Another job screen may already
            // have set its own id, and this must not wipe it.
            if (Graph.openJobId.value == jobId) Graph.openJobId.value = null
        }
    }

    val scroll = rememberScrollState()
    val anchors = remember { mutableStateMapOf<String, Int>() }

    // Records where a section sits in the scrolling column.
    fun Modifier.anchor(key: String): Modifier =
        onGloballyPositioned { anchors[key] = it.positionInParent().y.toInt() }

    // Scrolls to a recorded section.
    fun jump(key: String) {
        // Scrolling only happens if the key has a recorded position. A section that has not been
        // laid out yet has no entry.
        scope.launch { anchors[key]?.let { scroll.animateScrollTo(it) } }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        Box(Modifier.weight(1f)) {
        PullToRefreshBox(
            isRefreshing = loading && bundle?.full != null,
            onRefresh = { scope.launch { Graph.work.loadDetail(jobId, force = true) } },
            modifier = Modifier.fillMaxSize(),
        ) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AquaTextButton(onBack, Modifier.heightIn48().weight(1f)) {
                    Text("←")
                }
                LiveDot(live)
            }

            // A skeleton shows until both config and session are available.
            if (cfg != null && session != null) {
            // A missing view means the job is not in the local list, so a way back is offered
            // instead.
            if (v == null) {
                EmptyState(
                    "This job is not on your list any more",
                    "It may have been reassigned or finished. Go back and pull down to refresh.",
                    "Back to my day",
                    onBack,
                )
            } else {
            val role = session?.tenant?.role.orEmpty()
            val b = bundle
            val job = v.job
            val status = cfg.jobStatuses.firstOrNull { it.key == job.status }
            val service = cfg.serviceTypes.firstOrNull { it.key == job.serviceType }
            val flow = MoveRules.hasFlow(cfg, job.serviceType)
            val moves = MoveRules.movesFor(cfg, role, job.status, flow)
            // Review counts as locked as well as terminal statuses, so no checklist, reading, part
            // or signature edits are allowed there.
            val locked = jobLocked(cfg, job.status)
            val canWork = can(cfg, role, "jobs:update") && !locked

            val template = cfg.checklistTemplates.firstOrNull { it.key == service?.checklistTemplateKey }
            val checklist = rememberChecklistState(job, b?.draft)
            // Counts files already attached in the category plus queued photo uploads in it. For
            // example, 2 files and 1 queued photo gives 3.
            val photoCount = { cat: String ->
                (b?.files?.count { it.category == cat } ?: 0) +
                    (b?.uploads?.count { it.kind == "photo" && it.category == cat } ?: 0)
            }
            // Falls back to the raw key when the category has no label.
            val categoryLabel = { key: String -> cfg.evidence.categories.firstOrNull { it.key == key }?.label ?: key }
            val rules = Evidence.rules(service?.evidence.orEmpty(), photoCount, categoryLabel)
            val stage = Lifecycle.stageOf(cfg, job.status)
            val problems = Checklist.problems(
                template, checklist.results, checklist.signedBy.takeIf { it.isNotBlank() },
                service?.requiresSignature == true, photoCount, categoryLabel,
            ) + Evidence.problems(rules)
            // Complete and submit are checked against the open problems first. Any other move goes
            // straight to the prompt.
            val onHere = { m: Move ->
                if (m.kind == MoveKind.COMPLETE || m.kind == MoveKind.SUBMIT) {
                    // When blocked, the problems are copied into the dialog, field errors turn on
                    // and stay on, and the view scrolls to the to-do card. If that card was never
                    // placed for this stage, the jump does nothing.
                    if (problems.isNotEmpty()) {
                        blockers = problems
                        showErrors = true
                        jump("left")
                    } else scope.launch {
                        checklist.submit(job, m)
                        prompt.value = MovePrompt(v.job, m)
                    }
                } else prompt.value = MovePrompt(v.job, m)
            }
            // These are reassigned on every composition so the bottom bar always calls the handler
            // that holds the current problems and checklist.
            tryMoveHolder.value = onHere
            movesHolder.value = moves

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Eyebrow(
                        "${job.number} · ${service?.label ?: job.serviceType}",
                        modifier = Modifier.weight(1f),
                    )
                    // Unknown statuses show their raw key with a neutral tone.
                    val statusTone = status?.tone ?: "neutral"
                    Badge(status?.label ?: job.status, statusTone)
                }
                Text(job.clientName, style = MaterialTheme.typography.headlineMedium)
                DayText.booked(job.scheduledAt, now, cfg.locale.timezone, cfg.locale.dateFormat)?.let {
                    Text(it, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    if (job.priority == "urgent") cfg.jobs.priorities["urgent"]?.let { Badge(it.label, it.tone) }
                    if (v.sentBack) Badge("Sent back", "danger")
                    if (v.waiting) Badge("Waiting to sync", "warning")
                }
                LifecycleStepper(cfg, job.serviceType, job.status)
                PausedLine(job, cfg)
                Text(Lifecycle.nextHint(stage, flow, Lifecycle.isPaused(cfg, job.status)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                AlmostThereLine(cfg, job.status, v.site)
                val err = detailErrors[jobId]
                // With no full detail cached, a load error replaces the content with a retry. With
                // cached detail, a short notice is shown instead and the cached data stays.
                if (err != null && b?.full == null) {
                    ErrorState(err, { scope.launch { Graph.work.loadDetail(jobId, force = true) } })
                } else if (err != null) {
                    Text("Could not refresh: showing what is on this phone.", style = MaterialTheme.typography.bodySmall, color = LocalAquaColors.current.textSubtle)
                }

            val tabs = listOf("WORK" to "Work", "FLOW" to "Flow and notes")
            AquaSegmented(
                tabs,
                tab.name,
                { tab = JobTab.valueOf(it) },
                Modifier.padding(top = 4.dp),
            )

            if (tab == JobTab.WORK) {
                LazyRowSections(
                    listOf("To do" to "left", "Where" to "where", "Checklist" to "checklist", "Readings" to "readings", "Parts" to "parts", "Photos" to "photos", "Signature" to "signature"),
                    ::jump,
                )

                RefusedForJob(jobId, cfg)

                b?.full?.pendingRequest?.let { PendingRequestCard(it.note) }
                ApprovalCard(b?.full?.approval, flow, job.status, cfg, v.sentBack)
                // The to-do card only appears while work is underway. It is hidden before the
                // visit starts and once the job is in review, done or cancelled.
                if (stage != Stage.DONE && stage != Stage.REVIEW && stage != Stage.CANCELLED && stage != Stage.BOOKED && stage != Stage.ON_THE_WAY) {
                    Box(Modifier.anchor("left")) {
                        WhatsLeft(
                            template, service?.requiresSignature == true, rules, problems,
                            checklist, photoCount, categoryLabel,
                        )
                    }
                }

                Box(Modifier.anchor("where")) { GettingInCard(v, SiteHere.allowed { can(cfg, role, it) }, cfg.locale.timezone, cfg.locale.dateFormat) }
                Box(Modifier.anchor("checklist")) {
                    ChecklistSection(
                        cfg, template, service?.requiresSignature == true, checklist, canWork,
                        showErrors, problems, photoCount, categoryLabel, job,
                    )
                }
                Box(Modifier.anchor("readings")) {
                    ReadingsSection(cfg, job, b, canWork && can(cfg, role, "readings:create"))
                }
                // The section is visible with either the parts or inventory read permission.
                // Editing needs the parts permission, a workable job, and a status listed in
                // partsStatuses.
                if (hasModule(cfg, "inventory") && (can(cfg, role, "jobs:parts") || can(cfg, role, "inventory:read"))) {
                    Box(Modifier.anchor("parts")) {
                        PartsSection(
                            cfg, job, b, canWork && can(cfg, role, "jobs:parts") && job.status in cfg.inventory.partsStatuses,
                            session?.user?.id.orEmpty(),
                        )
                    }
                }
                Box(Modifier.anchor("photos")) {
                    PhotosSection(
                        cfg, job, b, rules,
                        Evidence.canAdd(
                            job.status, cfg.evidence.openStatuses, cfg.evidence.afterWorkStatuses,
                            can(cfg, role, "files:create"), can(cfg, role, "files:amend"),
                        ),
                        loading && b?.full == null,
                    )
                }
                Box(Modifier.anchor("signature")) {
                    // Signing needs a started job as well as work rights.
                    SignatureSection(cfg, job, b, canWork && job.startedAt != null, checklist)
                }
                VisitsCard(b?.visits, cfg)
                DetailsCard(cfg, v, b?.full?.job ?: job)
                // Clearing this on the work tab makes the bottom bar show moves instead of the
                // composer.
                chatHolder.value = null
            } else {
                val canNote = canWork || (!locked && can(cfg, role, "jobs:update"))
                val me = session?.user?.fullName.orEmpty()
                // Without note rights the flow tab also falls back to the moves bar.
                chatHolder.value = if (canNote) job to me else null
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
        // The composer replaces the moves only on the flow tab, and only when notes are allowed.
        if (tab == JobTab.FLOW && chatFor != null) {
            ChatComposer(chatFor.first, chat, chatFor.second)
        } else {
        val m = movesHolder.value
        // The bar appears only when there is at least one primary move. The first is the big
        // button, and any further primary moves are listed ahead of the rest under More.
        val primary = m?.primary?.firstOrNull()
        if (primary != null) {
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    BigButton(primary.text, { tryMoveHolder.value?.invoke(primary) })
                    MoreButton(m.primary.drop(1) + m.more, { tryMoveHolder.value?.invoke(it) })
                }
            }
        }
        }
    }

    // Kept outside the column so the move prompt can open from either tab and from the bottom bar.
    cfg?.let { MoveFlow(prompt, it, vm) }

    // The dialog lists the problems as they stood at the tap. Both dismissing and Got it clear the
    // list.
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
