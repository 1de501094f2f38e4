package africa.aquaops.tech.ui

import africa.aquaops.tech.data.ChecklistTemplate
import africa.aquaops.tech.data.EvidenceRuleView
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.JobView
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.Problem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun DetailsCard(cfg: TenantConfig, v: JobView, job: JobDto) {
    AquaCard {
        Eyebrow("Details")
        job.assetName?.takeIf { it.isNotBlank() }?.let { KeyValue(cfg.term("asset"), it) }
        job.summary?.takeIf { it.isNotBlank() }?.let { KeyValue("What to do", it) }
        job.assigneeName?.let { KeyValue(cfg.term("technician"), it) }
        // Keeps the first 16 characters, minute precision for an ISO date-time, showing 'T' as a
        // space.
        job.completedAt?.let { KeyValue("Completed", it.take(16).replace('T', ' ')) }
        job.signedBy?.takeIf { it.isNotBlank() }?.let { KeyValue("Signed off by", it) }
    }
}

@Composable
private fun LazyRowSections(items: List<Pair<String, String>>, onJump: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size) { i ->
            val (id, label) = items[i]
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
    // Counts required template items plus one per evidence rule, plus one for the signature only
    // when the template lacks a required signature item, so it is not counted twice. Example: 3
    // required items, 2 rules, signature needed and not in the template gives 6.
    val required = (template?.items?.count { it.required } ?: 0) + rules.size +
        (if (needsSignature && template?.items?.any { it.type == "signature" && it.required } != true) 1 else 0)
    // With nothing required no card is shown, which also keeps the progress division below from
    // dividing by zero.
    if (required == 0) return
    // Problems can outnumber the required count, so they are capped to keep done from going
    // negative. Example: required 4, problems 6 gives remaining 4, done 0.
    val remaining = problems.size.coerceAtMost(required)
    val done = required - remaining
    val tone = if (remaining == 0) "success" else "warning"
    AquaCard(container = toneColors(tone).first) {
        Eyebrow(if (remaining == 0) "Ready to finish" else "Before you finish", color = toneColors(tone).second)
        Text(
            if (remaining == 0) "Everything needed is done." else "$done of $required done, $remaining to go",
            style = MaterialTheme.typography.titleMedium, color = toneColors(tone).second,
        )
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
