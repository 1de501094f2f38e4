/*
 * Builds the Compose screens for a job's checklist and its water-quality readings.
 * rememberChecklistState keeps one editable ChecklistState per job, seeded from a draft or from
 * the job. ChecklistSection renders each template item through ChecklistRow, attaches validation
 * problems by path, and offers a Save button that runs saveChecklist. ReadingsSection lists
 * readings for the job or its asset, then checks a parameter and a number before recordReading
 * stores them. Both save buttons set their saving flag before launching, and the suspend helpers
 * clear it in a finally block.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ChecklistDraft
import africa.aquaops.tech.data.ChecklistItem
import africa.aquaops.tech.data.ChecklistTemplate
import africa.aquaops.tech.data.JobBundle
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.QualityParam
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.recordReading
import africa.aquaops.tech.domain.Problem
import africa.aquaops.tech.domain.Quality

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Returns the editable checklist state for a job. The state is rebuilt from the base data when the
 * base changes, unless the user has unsaved edits.
 */
@Composable
fun rememberChecklistState(job: JobDto, draft: ChecklistDraft?): ChecklistState {
    // Each value falls back to the job's stored value on its own when the draft is absent or lacks
    // it. A draft can therefore supply the results while the job supplies signedBy.
    val baseResults = draft?.results ?: job.checklistResults
    val baseSignedBy = draft?.signedBy ?: job.signedBy
    // Keyed on job.id, so opening another job starts fresh state, while recompositions for the
    // same job keep the same holder.
    val holder = remember(job.id) { mutableStateOf(ChecklistState(baseResults, baseSignedBy)) }
    // Pick up fresh base data only while the user has no unsaved edits.
    val sig = baseResults.hashCode() * 31 + (baseSignedBy?.hashCode() ?: 0)
    // Starts at the signature seen at first composition, so no reset happens on the first pass.
    val last = remember(job.id) { mutableStateOf(sig) }
    // While dirty is set, last is left stale on purpose. Once dirty is cleared, the next
    // composition with a changed base reloads it. Writing holder here, during composition,
    // schedules a recomposition with the new state.
    if (sig != last.value && !holder.value.dirty) {
        holder.value = ChecklistState(baseResults, baseSignedBy)
        last.value = sig
    }
    return holder.value
}

/**
 * Renders the checklist card: a note when there is no template, otherwise one row per item. It
 * also shows a signer field for signature-only jobs and, while work is allowed, the save row.
 */
@Composable
fun ChecklistSection(
    cfg: TenantConfig,
    template: ChecklistTemplate?,
    requiresSignature: Boolean,
    st: ChecklistState,
    canWork: Boolean,
    showErrors: Boolean,
    problems: List<Problem>,
    photoCount: (String) -> Int,
    categoryLabel: (String) -> String,
    job: JobDto,
) {
    // This scope is tied to the composition, so a save in flight is cancelled if the section
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val saving = remember { mutableStateOf(false) }
    // A signature item's problems arrive under this path, not under "checklist.<key>".
    val signedByPath = "signedBy"
    AquaCard {
        Eyebrow("Checklist")
        Text(template?.label ?: "Checklist", style = MaterialTheme.typography.titleMedium)

        if (template == null) {
            // Services without a checklist get a short note instead of an empty card.
            Text(
                if (requiresSignature) {
                    "This service has no checklist. It needs the client's sign-off before it can be finished."
                } else {
                    "Nothing to fill in for this service. Do the work, add photos if they are needed, and finish the job."
                },
                Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Counts every problem passed in, not only the ones matched to a row. With n = 1 the
            // text reads "1 required item is missing."
            if (showErrors && problems.isNotEmpty()) {
                val n = problems.size
                val word = if (n == 1) "item is" else "items are"
                Text(
                    "$n required $word missing.",
                    Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                template.items.forEach { item ->
                    val chkPath = "checklist." + item.key
                    // Takes the first problem whose path is "checklist." plus the item key, for
                    // example "checklist.ph" for key "ph". Signature items also accept the
                    // signedBy path. Only that problem's message reaches the row.
                    val err = if (showErrors) {
                        problems
                            .firstOrNull {
                                val p = it.path
                                p == chkPath || (item.type == "signature" && p == signedByPath)
                            }
                            ?.message
                    } else {
                        null
                    }
                    ChecklistRow(cfg, item, st, canWork, err, photoCount, categoryLabel)
                }
            }
        }

        // Jobs that need a sign-off but have no checklist record the signer here.
        if (template == null && requiresSignature) {
            // Without a template, only a signedBy problem affects this field, and the field shows
            // a fixed message instead of the problem's own text.
            val err = if (showErrors && problems.any { it.path == signedByPath }) {
                "Enter who signed this off"
            } else {
                null
            }
            // Writes signedBy directly instead of through set, so it must mark the state dirty
            // itself. The name is capped at 200 characters.
            AquaField(
                value = st.signedBy,
                onValueChange = { v: String ->
                    st.signedBy = v.take(200)
                    st.dirty = true
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = canWork,
                label = { Text("Signed by *") },
                error = err,
                singleLine = true,
            )
        }

        // The save row appears only when there is something to edit: template items, or the signer
        // field.
        if (canWork && (template != null || requiresSignature)) {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (st.dirty) "You have unsaved changes." else "All changes saved.",
                    Modifier.weight(1f),
                    color = LocalAquaColors.current.textSubtle,
                    style = MaterialTheme.typography.bodySmall,
                )
                // saving is set before the coroutine starts, so the button disables on the same
                // frame and a second tap cannot start a parallel save. Enabling also needs dirty,
                // so an unchanged checklist cannot be saved.
                SecondaryButton(
                    onClick = {
                        saving.value = true
                        scope.launch { saveChecklist(st, job, saving) }
                    },
                    modifier = Modifier.heightIn48(),
                    enabled = st.dirty && !saving.value,
                    loading = saving.value,
                ) { Text("Save") }
            }
        }
    }
}

/** Runs after Save has set saving; clears it whatever happens. A failure keeps the edits unsaved. */
private suspend fun saveChecklist(st: ChecklistState, job: JobDto, saving: MutableState<Boolean>) {
    try {
        st.save(job.id)
    } catch (e: Exception) {
        Toasts.failure(e, "save the checklist")
    } finally {
        saving.value = false
    }
}

/** Strip everything but digits and a single decimal separator, capped at 12 characters. */
private fun keepNumber(text: String): String {
    // Worked example: "1,5.3a" becomes "1.5.3a"; the first dot is kept, the second dot and the
    // letter are dropped, giving "1.53". A minus sign is dropped too, so only non-negative values
    // can be typed. The 12-character cap applies after filtering.
    val sb = StringBuilder()
    var dot = false
    text.replace(',', '.').forEach {
        val keep = if (it.isDigit()) {
            true
        } else if (it == '.' && !dot) {
            dot = true
            true
        } else {
            false
        }
        if (keep) {
            sb.append(it)
        }
    }
    return sb.toString().take(12)
}

/**
 * Picks an editor by item.type. Any type not listed falls through to a free-text field stored as a
 * string.
 */
@Composable
private fun ChecklistRow(
    cfg: TenantConfig,
    item: ChecklistItem,
    st: ChecklistState,
    canWork: Boolean,
    error: String?,
    photoCount: (String) -> Int,
    categoryLabel: (String) -> String,
) {
    // Required items get " *" appended to the label shown in every branch.
    val req = if (item.required) " *" else ""
    val label = item.label + req
    when (item.type) {
        "choice" -> Column {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null options list shows no chips. Tapping the selected chip sets the same
                // value again, so a choice cannot be cleared.
                for (opt in item.options ?: emptyList<String>()) {
                    // Matching compares the primitive's text content, so a stored number or string
                    // equal to the option text both select it. Taps are ignored when canWork is
                    // false, but the chips still look active.
                    val cur = st.results[item.key] as? JsonPrimitive
                    AquaChip(
                        selected = cur != null && cur.content == opt,
                        onClick = { if (canWork) st.set(item.key, JsonPrimitive(opt)) },
                        modifier = Modifier.heightIn(min = 48.dp),
                        label = { Text(opt) },
                    )
                }
            }
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        "number" -> {
            // Null when the item names no quality parameter, or when the tenant config has no
            // parameter with that key. In either case no rating or ideal band is shown.
            val param = item.qualityParameter?.let { p -> cfg.waterQuality.firstOrNull { it.key == p } }
            // The raw typed text lives in st.texts, apart from results, so the field shows exactly
            // what was typed even when results holds the parsed number or nothing.
            val text = st.texts.getOrElse(item.key) { "" }
            val value = Quality.parseNumber(text)
            val status = if (param != null && value != null) Quality.classify(param, value) else null
            // Each edit filters the text, stores it, then passes set the parsed number, or null
            // when the text does not parse.
            AquaField(
                value = text,
                onValueChange = { t: String ->
                    val f = keepNumber(t)
                    st.texts[item.key] = f
                    val num = Quality.parseNumber(f)
                    st.set(item.key, num?.let { JsonPrimitive(it) })
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canWork,
                label = {
                    val unit = item.unit?.takeIf { it.isNotBlank() }
                    val after = if (unit == null) "" else " ($unit)"
                    Text(label + after)
                },
                error = error,
                supporting = {
                    var ideal: String? = null
                    val band = param?.excellent
                    if (param != null && band != null) {
                        // Example: a band of 6.0 to 8.5 with unit "mg/L" gives "Ideal 6 to 8.5
                        // mg/L", because trimNum drops the ".0". A null or blank unit adds
                        // nothing.
                        val u = param.unit
                        val after = if (u == null || u.isBlank()) "" else " $u"
                        ideal = "Ideal " + band.min.trimNum() + " to " + band.max.trimNum() + after
                    }
                    val word = status?.let { qualityWord(it) }
                    Text(listOfNotNull(word, ideal).joinToString(" \u00b7 "))
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        }
        "check" -> Column {
            val cur = st.results[item.key] as? JsonPrimitive
            // Only a value that reads as boolean true counts as checked. A missing key, a number
            // or other text shows unchecked.
            val on = cur?.booleanOrNull == true
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(10.dp))
                    .pressable(
                        {
                            // Reads the current value at tap time instead of the on value captured
                            // at composition. A missing or non-boolean entry becomes true, and
                            // true becomes false.
                            val now = (st.results[item.key] as? JsonPrimitive)?.booleanOrNull
                            st.set(item.key, JsonPrimitive(now != true))
                        },
                        canWork,
                        Role.Checkbox,
                        0.985f,
                    )
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onCheckedChange null the checkbox takes no taps of its own, so only the
                // row's pressable toggles and one tap cannot toggle twice.
                AquaCheckbox(checked = on, onCheckedChange = null, enabled = canWork)
                Text(label, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyLarge)
            }
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        "photo" -> {
            // Items without an evidence category count photos under "after". A photo item writes
            // nothing to results; its state comes only from photoCount.
            val cat = item.evidenceCategory ?: "after"
            val have = photoCount(cat)
            Column {
                Text(label, style = MaterialTheme.typography.bodyLarge)
                // With have = 2 the message reads 2 photos under the category label followed by a
                // check mark. With 0 it points to the Photos section.
                val msg = if (have > 0) {
                    val word = if (have == 1) "photo" else "photos"
                    "$have $word under \"${categoryLabel(cat)}\" \u2713"
                } else {
                    "Add a photo under \"${categoryLabel(cat)}\" (Photos section below)"
                }
                val color = if (have > 0) {
                    LocalAquaColors.current.success
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                Text(msg, color = color, style = MaterialTheme.typography.bodySmall)
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        "signature" -> {
            Column {
                // Shares st.signedBy with the signer field used when there is no template, rather
                // than storing a value under the item key.
                AquaField(
                    value = st.signedBy,
                    onValueChange = { v: String ->
                        st.signedBy = v.take(200)
                        st.dirty = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canWork,
                    label = { Text(label) },
                    supporting = { Text("Name of the person signing off") },
                    error = error,
                    singleLine = true,
                )
            }
        }
        else -> {
            // A non-primitive or missing result shows as empty text. Input is stored as a string
            // capped at 2000 characters.
            val txt = (st.results[item.key] as? JsonPrimitive)?.content.orEmpty()
            AquaField(
                value = txt,
                onValueChange = { value: String -> st.set(item.key, JsonPrimitive(value.take(2000))) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canWork,
                label = { Text(label) },
                error = error,
                minLines = 2,
            )
        }
    }
}

/**
 * Lists readings for this visit, marks those still waiting to upload, and, when allowed and the
 * job has an asset, offers a form to record a new reading.
 */
@Composable
fun ReadingsSection(cfg: TenantConfig, job: JobDto, b: JobBundle?, canAdd: Boolean) {
    val scope = rememberCoroutineScope()
    // Keeps readings made for this job, plus readings of the job's asset taken at or after the
    // start. takenAt is compared as a string, so the order depends on the text format. With no
    // start time the bound is "9", which sorts after any takenAt beginning with a digit 0 to 8, so
    // such asset readings are left out. The newest sort first by the same string order.
    val list = (b?.readings ?: emptyList())
        .filter {
            it.jobId == job.id ||
                (job.assetId != null && it.assetId == job.assetId && it.takenAt >= (job.startedAt ?: "9"))
        }
        .sortedByDescending { it.takenAt }

    // Form state survives recomposition. tried stays false until the first press, so no errors
    // show on an untouched form.
    val param = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    val tried = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Ids of readings still pending upload, flagged with a waiting mark in the list.
    val waitingIds = Graph.repo.pendingIds.collectAsStateWithLifecycle(initialValue = emptySet()).value

    // Null until a parameter is picked, or when the picked key is no longer in the tenant config.
    val chosen = cfg.waterQuality.firstOrNull { it.key == param.value }
    val value = Quality.parseNumber(text.value)

    AquaCard {
        Eyebrow(cfg.term("asset") + " readings")
        if (list.isEmpty()) {
            Text(
                "No readings from this visit yet.",
                Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        for (r in list) {
            val p = cfg.waterQuality.firstOrNull { it.key == r.parameter }
            // Decimals come from the reading first, then the parameter, then 0. With 2 decimals,
            // 7.456 formats as "7.46".
            val dec = r.decimals ?: p?.decimals ?: 0
            // A status stored on the reading wins; only when it has none is the value classified
            // against the parameter.
            val status = r.status ?: p?.let { Quality.classify(it, r.value) }
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val rowLabel = r.label ?: p?.label ?: r.parameter
                val num = String.format("%." + dec + "f", r.value)
                val u = r.unit ?: p?.unit ?: ""
                Text(
                    (rowLabel + ": " + num + " " + u).trim(),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (r.id in waitingIds) {
                    WaitingMark(modifier = Modifier.padding(end = 6.dp))
                }
                if (status != null) {
                    val word = qualityWord(status)
                    // Any status other than the three listed, including "poor", gets the danger
                    // tone, matching the "Poor" fallback in qualityWord.
                    val tone = when (status) {
                        "fair" -> "warning"
                        "good" -> "success"
                        "excellent" -> "success"
                        else -> "danger"
                    }
                    Badge(word, tone)
                }
            }
        }
        if (canAdd) {
            // Readings are tied to an asset, so a job without one shows this note instead of the
            // form.
            if (job.assetId == null) {
                val assetWord = cfg.term("asset").lowercase()
                val message = "This job has no $assetWord, so a reading can not be added to it."
                Text(
                    message,
                    Modifier.padding(top = 8.dp),
                    color = LocalAquaColors.current.textSubtle,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Options pair each parameter key with its label plus a unit in brackets when the
                // unit is not blank.
                val choices = cfg.waterQuality.map {
                    val u = it.unit?.takeIf { unit -> unit.isNotBlank() }
                    val suffix = if (u != null) " ($u)" else ""
                    Pair(it.key, it.label + suffix)
                }
                AquaSelect(
                    label = "What did you measure?",
                    value = chosen?.label,
                    options = choices,
                    selectedKey = param.value,
                    onKey = { param.value = it },
                    modifier = Modifier.padding(top = 10.dp),
                    error = if (tried.value && chosen == null) "Choose what you measured" else null,
                    placeholder = "Measured",
                )
                AquaField(
                    value = text.value,
                    onValueChange = { text.value = keepNumber(it) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { readingsLabel(chosen) },
                    supporting = { readingsSupporting(chosen, value) },
                    error = if (tried.value && value == null) "Enter a number" else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // tried is set first so both field errors can appear. The save starts only when a
                // parameter key and a parsed number are both present.
                SecondaryButton(
                    onClick = {
                        tried.value = true
                        val pk = param.value
                        val v = value
                        if (pk != null && v != null) {
                            saving.value = true
                            // chosen is passed as the matched parameter, which can be null if its
                            // key is no longer in the tenant config.
                            scope.launch { saveReading(job, pk, v, chosen, text, tried, saving) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = !saving.value,
                    loading = saving.value,
                ) { Text("Add reading") }
            }
        }
    }
}

/** Runs after Add reading has set saving. On success the value field empties for the next one. */
private suspend fun saveReading(
    job: JobDto,
    parameter: String,
    value: Double,
    param: QualityParam?,
    text: MutableState<String>,
    tried: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        Graph.work.recordReading(job, parameter, value, param)
        // Only the value is cleared. The parameter stays selected, so a second reading of the same
        // kind needs only a new number.
        text.value = ""
        tried.value = false
    } catch (e: Exception) {
        Toasts.failure(e, "save the reading")
    } finally {
        saving.value = false
    }
}

/** The value field's label: the chosen parameter with its unit, or a plain word before one is chosen. */
@Composable
private fun readingsLabel(p: QualityParam?) {
    // A blank unit is treated like no unit, so no empty brackets appear.
    val unit = p?.unit?.takeIf { it.isNotBlank() }
    Text((p?.label ?: "Value") + if (unit == null) "" else " ($unit)")
}

/** Under the value field: how the typed value rates and the ideal band, as far as they are known. */
@Composable
private fun readingsSupporting(p: QualityParam?, value: Double?) {
    val band = p?.excellent
    // Unlike the checklist row, this reads p.unit without a null check before testing it for
    // blank.
    val ideal = if (p != null && band != null) {
        "Ideal " + band.min.trimNum() + " to " + band.max.trimNum() + if (p.unit.isBlank()) "" else " ${p.unit}"
    } else null
    // The rating word is shown only when both a parameter and a parsed value exist; classify may
    // still return no status.
    val word = if (p != null && value != null) Quality.classify(p, value)?.let { qualityWord(it) } else null
    Text(listOfNotNull(word, ideal).joinToString(" \u00b7 "))
}

/**
 * Whole numbers drop their fraction, so 7.0 gives "7", while 7.25 stays "7.25".
 */
private fun Double.trimNum(): String = if (this % 1.0 == 0.0) this.toLong().toString() else this.toString()

/**
 * Any status not listed, including an unknown one, reads as "Poor".
 */
fun qualityWord(status: String): String = when (status) {
    "excellent" -> "Excellent"
    "good" -> "Good"
    "fair" -> "Fair"
    else -> "Poor"
}
