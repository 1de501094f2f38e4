/*
 * Drives one job status move from a tap to the view model. MoveFlow reads the prompt held in a
 * shared MutableState and picks the first step the move needs: a location check, a site warning, a
 * detail dialog or a confirm dialog. It ends by calling vm.perform. The helper functions decide
 * which reasons are offered, whether a tap must be confirmed, and what the confirm dialog says.
 * MoveDialog collects a reason, a note and an optional new time or return time, and passes them
 * back through onConfirm. Setting the prompt state to null closes the whole flow, both on cancel
 * and when perform calls back.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.JobReason
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.DayText
import africa.aquaops.tech.domain.Iso
import africa.aquaops.tech.domain.Move
import africa.aquaops.tech.domain.MoveKind
import africa.aquaops.tech.domain.MoveMode
import africa.aquaops.tech.domain.SiteCheck
import africa.aquaops.tech.domain.SiteState
import africa.aquaops.tech.domain.VisitText
import africa.aquaops.tech.tracking.ArrivalFound

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

/// A reason the lifecycle offers for this exact move that the tenant also
/// defined. An empty `reasons` block on the transition means any of them.
fun reasonsFor(cfg: TenantConfig, move: Move): List<JobReason> {
    // A null or empty reasons list on the transition returns every tenant reason. Otherwise tenant
    // reasons are filtered by key and keep the tenant's order, so accepted keys the tenant never
    // defined are dropped.
    val accepted = move.transition.reasons.orEmpty()
    val defined = cfg.jobReasons
    return if (accepted.isEmpty()) defined else defined.filter { it.key in accepted }
}

/// Whether a tap should be held for one confirm press before it fires.
/// Arrive, complete and submit always confirm, exceptions never; any other
/// move confirms when it leads into a terminal status.
fun needsConfirm(move: Move, cfg: TenantConfig): Boolean = when (move.kind) {
    MoveKind.ARRIVE, MoveKind.COMPLETE, MoveKind.SUBMIT -> true
    MoveKind.EXCEPTION -> false
    else -> cfg.jobStatuses.firstOrNull { it.key == move.to }?.terminal == true
}

/**
 * Uses the tenant label of the target status when it is present and not blank, otherwise the raw
 * key in move.to. For example, a key with no matching status shows as the key itself.
 */
fun stageWord(cfg: TenantConfig, move: Move): String =
    cfg.jobStatuses.firstOrNull { it.key == move.to }?.label?.takeIf { it.isNotBlank() } ?: move.to

fun confirmWords(
    cfg: TenantConfig,
    move: Move,
    job: JobDto,
): Triple<String, String, String> {
    // Returns title, body and button text. ARRIVE gets a fixed question with no job details, while
    // every other kind repeats the move's own text and names the job number and client.
    val to = stageWord(cfg, move)
    return when (move.kind) {
        MoveKind.ARRIVE -> Triple(
            "Confirm you have arrived?",
            "This will move the job to $to.",
            "Confirm",
        )
        else -> Triple(
            "${move.text}?",
            "${job.number} for ${job.clientName}. This will move the job to $to.",
            "Confirm",
        )
    }
}

/// The steps of one prompt, in the order they can come.
private enum class Stage { CHECK, SITE, DIALOG, CONFIRM }

/// Walks the prompted move through its site check, dialog and confirm steps,
/// then performs it.
@Composable
fun MoveFlow(
    state: MutableState<MovePrompt?>,
    cfg: TenantConfig,
    vm: AppViewModel,
) {
    // A null prompt renders nothing, so the flow exists only while the shared state holds a
    // prompt.
    val request = state.value ?: return
    val job = request.job; val move = request.move
    // sending, verified and stage are keyed on request, so a new prompt starts fresh. sending
    // blocks dismissal and shows loading while perform is in flight.
    var sending by remember(request) { mutableStateOf(false) }
    // The location check runs only for DIRECT moves whose transition SiteCheck.asks wants checked.
    // REQUEST moves go straight to the dialog or confirm step.
    val prove = move.mode == MoveMode.DIRECT && SiteCheck.asks(cfg, move.transition)
    // Holds the location result once the check finishes. Its position is handed to perform and
    // stays null when no check ran.
    var verified by remember(request) { mutableStateOf<ArrivalFound?>(null) }
    // Script: site check -> dialog -> confirm -> act.
    var stage by remember(request) {
        // Starts at the first step that applies, in the order check, dialog, confirm. null means
        // nothing needs asking.
        mutableStateOf(
            when {
                prove -> Stage.CHECK
                move.needsDialog -> Stage.DIALOG
                needsConfirm(move, cfg) -> Stage.CONFIRM
                else -> null
            },
        )
    }
    // The callback given to perform clears sending and nulls the prompt, which is what closes the
    // flow after the call. Note the argument order: the callback sits between at and until, and
    // the position comes last.
    val go = { reason: String?, note: String?, at: String?, until: String? ->
        sending = true
        vm.perform(job, move, reason, note, at, { sending = false; state.value = null }, until, verified?.position)
    }
    // Each branch renders one dialog. Changing stage from a button or from the check effect
    // recomposes into the next branch.
    when (stage) {
        // With no step left, the move is sent straight away.
        null -> LaunchedEffect(request) { go(null, null, null, null) }
        Stage.CHECK -> {
            // Runs once per request while the checking dialog stays on screen. Any result other
            // than AT_SITE routes to SITE first. Otherwise the stage is chosen in the same order
            // as the initial one.
            LaunchedEffect(request) {
                val found = vm.checkArrival(job, cfg)
                verified = found
                stage = when {
                    found.result.state != SiteState.AT_SITE -> Stage.SITE
                    move.needsDialog -> Stage.DIALOG
                    needsConfirm(move, cfg) -> Stage.CONFIRM
                    else -> null
                }
            }
            // The confirm slot is empty, so Cancel is the only action. Nulling the prompt makes
            // MoveFlow return early, which removes the LaunchedEffect from composition and cancels
            // the pending check.
            AquaDialog(
                onDismiss = { state.value = null },
                title = { Text("Checking your location") },
                text = { Text("Making sure you are at the site.") },
                confirm = {},
                dismiss = {
                    AquaTextButton(onClick = { state.value = null }) { Text("Cancel") }
                },
            )
        }
        Stage.SITE -> {
            // Falls back to a generic title with an empty body when no result was stored.
            val (title, body) = verified?.result?.let { SiteCheck.warning(it) }
                ?: ("Mark as arrived?" to "")
            // "Arrived anyway" overrides the warning. A move that needs details goes to DIALOG.
            // Otherwise it is sent at once, skipping CONFIRM even when needsConfirm would ask, and
            // the button shows loading.
            AquaDialog(
                onDismiss = { if (!sending) state.value = null },
                title = { Text(title) },
                text = { Text(body) },
                confirm = {
                    AquaTextButton(
                        onClick = { if (move.needsDialog) stage = Stage.DIALOG else go(null, null, null, null) },
                        loading = sending && !move.needsDialog,
                    ) { Text("Arrived anyway") }
                },
                dismiss = {
                    AquaTextButton(
                        onClick = { state.value = null },
                        enabled = !sending,
                    ) { Text("Not yet") }
                },
                icon = AquaIcons.pin,
            )
        }
        Stage.CONFIRM -> {
            // Destructures the title, body and button text built by confirmWords.
            val (title, body, action) = confirmWords(cfg, move, job)
            // Dismissing does nothing while sending, so the dialog stays until perform's callback
            // clears the prompt.
            AquaDialog(
                onDismiss = { if (!sending) state.value = null },
                title = { Text(title) },
                text = { Text(body) },
                confirm = {
                    AquaTextButton(
                        onClick = { go(null, null, null, null) },
                        loading = sending,
                    ) { Text(action) }
                },
                dismiss = {
                    AquaTextButton(
                        onClick = { state.value = null },
                        enabled = !sending,
                    ) { Text("Cancel") }
                },
                icon = if (move.kind == MoveKind.ARRIVE) AquaIcons.pin else null,
            )
        }
        Stage.DIALOG -> {
            // Whatever the dialog collects goes straight to go, so the values reach perform
            // unchanged. The dismiss callback is likewise ignored while sending.
            MoveDialog(
                request = request,
                cfg = cfg,
                sending = sending,
                onDismiss = { if (!sending) state.value = null },
                onConfirm = { reason, note, at, until -> go(reason, note, at, until) },
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MoveDialog(
    request: MovePrompt,
    cfg: TenantConfig,
    sending: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (reason: String?, note: String?, at: String?, until: String?) -> Unit,
) {
    // t is the transition whose settings decide which inputs the dialog shows.
    val move = request.move; val t = move.transition
    // Reasons are shown only when the transition's reason setting is present and not "none", since
    // a null setting counts as "none". For example, setting "optional", tenant reasons A and B,
    // and transition reasons [A] give [A].
    val offered = reasonsFor(cfg, move)
        .takeIf { (t.reason ?: "none") != "none" }.orEmpty()
    // Only "required" blocks confirming without a choice. Any other setting leaves the reason
    // optional.
    val reasonRequired = t.reason == "required"
    // A null reschedule flag counts as false.
    val askAt = t.reschedule == true
    // A return time is offered only for PAUSE moves whose transition marks returnAt as "optional".
    // The reschedule and return inputs share one date and time state.
    val askUntil = move.kind == MoveKind.PAUSE && t.returnAt == "optional"

    // These remember calls carry no key, so the state lasts as long as this dialog stays composed.
    var reason by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    var willBeBack by remember { mutableStateOf(false) }
    var showDate by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }

    // Defaults depend on the shape of the move: an expected return starts an
    // hour from now, anything else at nine tomorrow.
    val zone = DayText.zone(cfg.locale.timezone)
    // Computed once and truncated to the minute. For example, 14:37:52 gives 15:37:00, and a time
    // late in the evening rolls the date to the next day.
    val soon = remember { ZonedDateTime.now(zone).plusHours(1).withSecond(0).withNano(0) }
    // Pauses start on soon's date. Every other move starts on tomorrow in the tenant zone.
    var date by remember {
        mutableStateOf(
            if (askUntil) soon.toLocalDate() else LocalDate.now(zone).plusDays(1),
        )
    }
    var time by remember {
        // Pauses start at soon's time. Every other move starts at 09:00.
        mutableStateOf(if (askUntil) soon.toLocalTime() else LocalTime.of(9, 0))
    }

    // Date and time are read as wall-clock values in the tenant zone and turned into one instant.
    // It is recomputed on every recomposition.
    val instant = LocalDateTime.of(date, time).atZone(zone).toInstant()
    // Checked only while a return time is being given. The window is rebuilt from the current
    // clock on each recomposition, so a time that was accepted can fall outside it if the dialog
    // stays open.
    val outsideReturnWindow = askUntil && willBeBack &&
        instant.toEpochMilli() !in VisitText.returnWindow(System.currentTimeMillis())

    // Invalid when a required reason is unset, when the reason key is "other" and the note is
    // blank, or when the return time is outside the window. For example, reason "other" with a
    // note of spaces disables confirm.
    val valid = !(
        (reasonRequired && reason == null) ||
            (reason == "other" && note.isBlank()) ||
            outsideReturnWindow
    )

    // On confirm, the instant is formatted by Iso.format. at is sent only when rescheduling, until
    // only when the return switch is on, and a blank note becomes null. The button stays disabled
    // until valid.
    AquaDialog(
        onDismiss = onDismiss,
        title = { Text(move.text) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Header line naming the job number and client so the worker can see which job the
                // move applies to.
                Text("${request.job.number} · ${request.job.clientName}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // REQUEST moves explain that the job stays unchanged until a manager decides.
                if (move.mode == MoveMode.REQUEST) {
                    Text(
                        "A manager has to approve this. It is sent as a request and the job stays as it is until they decide.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Tapping the row or the radio sets the key. Nothing here clears a choice once one
                // is made.
                if (offered.isNotEmpty()) {
                    Eyebrow(if (reasonRequired) "Reason (required)" else "Reason")
                    offered.forEach { r ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { reason = r.key }
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            AquaRadio(selected = reason == r.key, onClick = { reason = r.key })
                            Text(r.label, color = MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
                // Each button opens its picker and shows the current value of date or time.
                if (askAt) {
                    Eyebrow("New day and time")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        SecondaryButton(
                            onClick = { showDate = true },
                            Modifier.weight(1f),
                        ) { Text(date.toString()) }
                        SecondaryButton(
                            onClick = { showTime = true },
                            Modifier.weight(1f),
                        ) { Text(time.toString()) }
                    }
                }
                // The pickers appear only while the switch is on. Turning it off keeps the chosen
                // date and time, but until is then not sent.
                if (askUntil) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Will be back", style = MaterialTheme.typography.bodyLarge)
                            Text(
                                if (willBeBack) "The office sees when you expect to return." else "Optional. Tell the office when you expect to return.",
                                style = MaterialTheme.typography.bodySmall,
                                color = LocalAquaColors.current.textSubtle,
                            )
                        }
                        AquaSwitch(checked = willBeBack, onCheckedChange = { willBeBack = it })
                    }
                    if (willBeBack) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            SecondaryButton(
                                onClick = { showDate = true },
                                Modifier.weight(1f),
                            ) { Text(date.toString()) }
                            SecondaryButton(
                                onClick = { showTime = true },
                                Modifier.weight(1f),
                            ) { Text(time.toString()) }
                        }
                        // Shown under the pickers while the chosen return time fails the window
                        // check, alongside the disabled confirm button.
                        if (outsideReturnWindow) {
                            Text(
                                "Choose a time from now to 14 days ahead.",
                                style = MaterialTheme.typography.bodySmall,
                                color = LocalAquaColors.current.danger,
                            )
                        }
                    }
                }
                // Each edit is cut to 500 characters, so pasting longer text keeps only the first
                // 500.
                AquaField(
                    value = note,
                    onValueChange = { note = it.take(500) },
                    Modifier.fillMaxWidth(),
                    label = { Text(if (reason == "other") "Note (required)" else "Note (optional)") },
                    minLines = 2,
                )
            }
        },
        confirm = {
            AquaTextButton(
                onClick = {
                    val at = if (askAt) Iso.format(instant.toEpochMilli()) else null
                    val until = if (askUntil && willBeBack) Iso.format(instant.toEpochMilli()) else null
                    onConfirm(reason, note.takeIf { it.isNotBlank() }, at, until)
                },
                enabled = valid,
                loading = sending,
            ) { Text(move.text) }
        },
        dismiss = {
            AquaTextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )

    // The picker works in UTC milliseconds. The date goes in as UTC midnight and is read back in
    // UTC, so the chosen calendar day round-trips whatever the tenant zone is.
    if (showDate) {
        // The picker state is dropped when showDate turns false, so each reopening starts from the
        // current date.
        val ds = rememberDatePickerState(initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                AquaTextButton(onClick = {
                    ds.selectedDateMillis?.let { date = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    showDate = false
                }) { Text("OK") }
            },
            dismissButton = { AquaTextButton(onClick = { showDate = false }) { Text("Cancel") } },
        ) { DatePicker(ds) }
    }
    // A 24-hour picker starting from the current time. Only hour and minute are kept, so seconds
    // are always zero.
    if (showTime) {
        val ts = rememberTimePickerState(initialHour = time.hour, initialMinute = time.minute, is24Hour = true)
        AquaDialog(
            onDismiss = { showTime = false },
            text = { TimePicker(ts) },
            confirm = {
                AquaTextButton(onClick = {
                    time = LocalTime.of(ts.hour, ts.minute)
                    showTime = false
                }) { Text("OK") }
            },
            dismiss = { AquaTextButton(onClick = { showTime = false }) { Text("Cancel") } },
        )
    }
}
