package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobDto
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SignatureSectionContent(
    job: JobDto,
    pad: SignatureState,
    scope: CoroutineScope,
    checklist: ChecklistState,
    name: MutableState<String>,
    tried: MutableState<Boolean>,
    role: MutableState<String>,
    saving: MutableState<Boolean>,
    open: MutableState<Boolean>,
) {
    // Scrolls so the fields and buttons stay reachable when the content is taller than the screen.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Eyebrow(job.number)
        Text("Client signature", style = MaterialTheme.typography.headlineMedium)
        Text("Hand the phone to the client. They sign in the box.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        SignaturePad(pad)
        // Clearing empties the pad, which disables Save until the client signs again.
        SecondaryButton(onClick = { pad.clear() }, modifier = Modifier.heightIn48()) { Text("Clear") }
        // Input is cut to 200 characters as typed. The name is trimmed only on save, and a blank
        // name never reaches the submit.
        AquaField(name.value, { name.value = it.take(200) }, modifier = Modifier.fillMaxWidth(), label = { Text("Print name on the checklist") }, error = if (tried.value && name.value.isBlank()) "Enter the signer's name" else null, singleLine = true)
        // Role is optional and capped at 100 characters. It is passed on untrimmed.
        AquaField(role.value, { role.value = it.take(100) }, modifier = Modifier.fillMaxWidth(), label = { Text("Role / authorised on site") }, singleLine = true)
        // A signer's name is required; the error above only shows after the first save attempt.
        BigButton("Save signature", onClick = { tried.value = true; if (name.value.isNotBlank()) { val png = pad.toPng(); val n = name.value.trim(); val r = role.value; saving.value = true; scope.launch { submitSignature(job, png, n, r, checklist, open, saving) } } }, enabled = !saving.value && !pad.isEmpty, loading = saving.value)
        AquaTextButton(onClick = { open.value = false }, modifier = Modifier.fillMaxWidth().heightIn48()) { Text("Cancel") }
    }
}

/**
 * Runs after the button has set saving to true. The finally block always clears it, so the button
 * unlocks after success or failure. The sheet closes only when sign returns without throwing, and
 * a failure shows its message or a fallback text.
 */
private suspend fun submitSignature(job: JobDto, png: ByteArray, name: String, role: String, checklist: ChecklistState, open: MutableState<Boolean>, saving: MutableState<Boolean>) {
    try {
        checklist.sign(job, png, name, role)
        open.value = false
        showAquaToast("Job signed and closed.")
    } catch (e: Exception) { showAquaToast(e.message ?: "Could not save signature.") } finally { saving.value = false }
}
