/*
 * Shows the parts recorded on a job and lets a technician add or take off parts through two
 * dialogs. PartsSection lists the parts from the bundle, opens the removal dialog itself, and
 * opens PartPicker for adding. PartPicker looks up the user's van and runs a delayed stock search
 * scoped to it, then switches to a detail form for either a chosen stock item or a free-text line.
 * Both dialogs write through Graph.work, and both hold a busy flag that blocks dismissal until the
 * call returns.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ItemDto
import africa.aquaops.tech.data.JobBundle
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.LocationDto
import africa.aquaops.tech.data.PartDto
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.data.plainWords
import africa.aquaops.tech.domain.PartQty
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PartsSection(cfg: TenantConfig, job: JobDto, b: JobBundle?, canAdd: Boolean, userId: String) {
    // The scope is tied to this composable, so a removal still running is cancelled if the section
    // leaves composition.
    val scope = rememberCoroutineScope()
    var adding by remember { mutableStateOf(false) }
    // A non-null value both opens the removal dialog and names the part it acts on.
    var removing by remember { mutableStateOf<PartDto?>(null) }
    val parts = b?.parts.orEmpty()

    AquaCard {
        Eyebrow("Parts used")
        if (parts.isEmpty()) {
            Text("No parts used yet.", Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        parts.forEach { p ->
            val gone = p.removedAt != null
            val def = cfg.inventory.units.firstOrNull { it.key == p.unit }
            // If the part's unit is not found in the tenant's unit list, decimals are shown rather
            // than hidden.
            val allow = def?.allowDecimals ?: true
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${PartQty.format(p.quantityMilli, allow)} ${p.unitLabel ?: p.unit} \u00b7 ${p.description}",
                        style = MaterialTheme.typography.bodyLarge,
                        textDecoration = if (gone) TextDecoration.LineThrough else null)
                    // Nulls are dropped before joining, so a part with no code or location shows
                    // only what it has; "Taken off" wins over "Billed" when both apply.
                    Text(listOfNotNull(p.itemCode, p.locationName, if (gone) "Taken off" else if (p.billed) "Billed" else null).joinToString(" \u00b7 "),
                        color = LocalAquaColors.current.textSubtle, style = MaterialTheme.typography.bodySmall)
                }
                // Only parts that are still on the job and not yet billed can be removed, and only
                // when adding is allowed.
                if (!gone && !p.billed && canAdd) {
                    AquaTextButton({ removing = p }, Modifier.heightIn48()) { Text("Remove") }
                }
            }
        }
        if (canAdd) {
            SecondaryButton({ adding = true }, Modifier.fillMaxWidth().heightIn48().padding(top = 10.dp)) {
                Icon(Icons.Rounded.Add, null, Modifier.size(18.dp))
                Spacer(Modifier.size(6.dp)); Text("Add a part")
            }
        } else if (job.status !in cfg.inventory.partsStatuses) {
            val st = cfg.jobStatuses.firstOrNull { it.key == job.status }?.label?.lowercase() ?: job.status
            Text("Parts can not be added while the job is $st.", Modifier.padding(top = 6.dp),
                color = LocalAquaColors.current.textSubtle, style = MaterialTheme.typography.bodySmall)
        }
    }

    // The picker stays open until its onClose callback clears the flag.
    if (adding) PartPicker(cfg, job, userId) { adding = false }
    removing?.let { p ->
        var reason by remember { mutableStateOf("") }
        var tried by remember { mutableStateOf(false) }
        var busy by remember { mutableStateOf(false) }
        AquaDialog(
            onDismiss = { if (!busy) removing = null },
            title = { Text("Take off ${p.description}?") },
            text = {
                Column {
                    Text("It goes back to stock. Say why.")
                    // Input is cut to 300 characters as it is typed.
                    AquaField(reason, { reason = it.take(300) }, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Reason") },
                        error = if (tried && reason.trim().length < 3) "Say why, at least 3 letters" else null)
                }
            },
            confirm = {
                AquaTextButton({
                    // Marking the attempt lets the field show its error only after the first press
                    // of Confirm.
                    tried = true
                    if (reason.trim().length >= 3) {
                        busy = true
                        // The reason is captured before launching so the call uses the text as it
                        // was when Confirm was pressed.
                        val r = reason
                        scope.launch {
                            // When the call fails, the dialog stays open with the reason kept, and
                            // only busy is cleared so the user can try again.
                            runCatching { Graph.work.removePart(p, r) }
                                .onSuccess { removing = null }
                            busy = false
                        }
                    }
                }, loading = busy) { Text("Confirm") }
            },
            dismiss = { AquaTextButton({ removing = null }, enabled = !busy) { Text("Cancel") } },
        )
    }
}

/** Single-select picker: a stock item or a free-text line. */
@Composable
private fun PartPicker(cfg: TenantConfig, job: JobDto, userId: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var chosen by remember { mutableStateOf<ItemDto?>(null) }
    // True when the user writes a line that is not in stock, which bypasses the search list.
    var free by remember { mutableStateOf(false) }
    var qty by remember { mutableStateOf("1") }
    var desc by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Serves only as a key for the search below; raising it reruns a failed search.
    var retry by remember { mutableStateOf(0) }
    var tried by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // The value is null until the van lookup returns, and it is looked up again only when userId
    // changes.
    val van by produceState<LocationDto?>(null, userId) { value = Graph.work.myVan(userId) }
    // Any change of query, van or retry restarts this producer and cancels the one still running.
    // After the van loads, the search therefore runs again with its id.
    val search by produceState<Search>(Search.Loading, query, van, retry) {
        value = Search.Loading
        // Acts as a debounce: typing "pump" quickly restarts the wait on each key, so only "pump"
        // is searched, 300 ms after the last key.
        delay(300)
        value = Graph.work.searchItems(query, van?.id)
            .fold({ Search.Ready(it.first, it.second) }, {
                Search.Failed(
                    if (it is IOException)
                        "No signal, so the parts list can not be searched. You can still add something that is not in the list."
                    else it.plainWords(),
                )
            })
    }

    // The local copy lets the compiler smart-cast chosen to non-null below.
    val c = chosen
    // Free-text lines never allow decimals; a stock item allows them only when its allowDecimals
    // is true.
    val allow = !free && (c?.allowDecimals ?: false)
    val milli = PartQty.parse(qty, allow)
    // Saving needs a parsed quantity plus either a description of at least 2 trimmed characters or
    // a chosen item.
    val valid = milli != null && (if (free) desc.trim().length >= 2 else chosen != null)
    // It is launched only after valid is true, which guarantees that milli is non-null at the !!
    // below.
    suspend fun save() {
        runCatching {
            // Free-text lines are saved in the unit "each" with no item and no location. Stock
            // lines take the van's id and name as their location, or null when no van was found. A
            // blank note is saved as null.
            if (free || c == null) Graph.work.addPart(job.id, null, desc.trim(), "each", "each", milli!!, null, null, note.ifBlank { null })
            else Graph.work.addPart(job.id, c, c.name, c.unit, c.unitLabel ?: c.unit, milli!!, van?.id, van?.name, note.ifBlank { null })
        }.fold({ onClose() }, { saving = false; Toasts.failure(it, "save the part") })
    }

    AquaDialog(
        onDismiss = { if (!saving) onClose() },
        title = { Text(chosen?.name ?: "Add a part") },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The dialog shows the search list until an item is picked or free-text mode is
                // chosen, then the detail form.
                if (chosen == null && !free) {
                    AquaField(query, { query = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
                    when (val s = search) {
                        is Search.Loading -> repeat(3) { SkeletonLine(height = 44.dp) }
                        is Search.Failed -> ErrorState(s.message, { retry++ })
                        is Search.Ready -> {
                            // A cached page is still shown, with a warning that it may be out of
                            // date.
                            if (s.cached) Text("No signal: showing the last results.", color = LocalAquaColors.current.warningText,
                                style = MaterialTheme.typography.bodySmall)
                            // A blank query means the empty list covers the van and the shared
                            // stores, so it gets its own message.
                            if (s.page.items.isEmpty()) Text(
                                if (query.isBlank()) "Nothing in your van or the shared stores." else "No item matches \"${query}\".",
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            s.page.items.forEach {
                                // Picking an item resets the quantity to "1" so a value typed for
                                // an earlier choice is not reused.
                                Column(Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(10.dp))
                                    .pressable(onClick = { chosen = it; qty = "1" }, pressedScale = 0.985f)
                                    .padding(horizontal = 4.dp, vertical = 6.dp)) {
                                    Text(it.name, style = MaterialTheme.typography.bodyLarge)
                                    Text("${it.code} \u00b7 ${PartQty.format(it.onHandMilli.toInt())} ${it.unitLabel ?: it.unit} " +
                                        (if (van != null) "in your van" else "in stock"), color = LocalAquaColors.current.textSubtle,
                                        style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    AquaTextButton({ free = true; qty = "1" }, Modifier.heightIn48()) { Text("Not in the list") }
                } else {
                    if (free) AquaField(desc, { desc = it.take(200) }, Modifier.fillMaxWidth(),
                        label = { Text("Description") },
                        error = if (tried && desc.trim().length < 2) "Say what was used" else null,
                        singleLine = true)
                    if (c != null) Text("${c.code} \u00b7 ${PartQty.format(c.onHandMilli.toInt())} ${c.unitLabel ?: c.unit} " +
                        (if (van != null) "in your van" else "in stock"), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium)
                    // Only digits, '.' and ',' are kept, up to 10 characters, so "1a,5" becomes
                    // "1,5" before parsing.
                    AquaField(qty, { qty = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(10) },
                        Modifier.fillMaxWidth(), label = { Text("Quantity") },
                        trailing = { chosen?.let { Text(it.unitLabel ?: it.unit) } },
                        keyboardOptions = KeyboardOptions(keyboardType = if (allow) KeyboardType.Decimal else KeyboardType.Number),
                        error = when {
                            // A non-blank but unparsable entry reports the format rule at once. An
                            // empty entry is flagged only after Save has been tried.
                            qty.isNotBlank() && milli == null -> if (allow) "Enter a number, up to 3 decimals" else "Enter a whole number"
                            tried && milli == null -> "Enter how many"
                            else -> null
                        },
                        singleLine = true)
                    AquaField(note, { note = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("Note, optional") }, minLines = 1)
                    // Only the selection is cleared, so the earlier query, quantity, description
                    // and note are still there when the search list comes back.
                    AquaTextButton({ chosen = null; free = false }, Modifier.heightIn48()) { Text("Choose a different part") }
                }
            }
        },
        confirm = {
            if (chosen != null || free) {
                // Save appears only in the detail form, and an invalid form only turns on its
                // error messages.
                AquaTextButton({ tried = true; if (valid) { saving = true; scope.launch { save() } } }, loading = saving) { Text("Save") }
            }
        },
        dismiss = { AquaTextButton(onClose, enabled = !saving) { Text("Cancel") } },
    )
}
