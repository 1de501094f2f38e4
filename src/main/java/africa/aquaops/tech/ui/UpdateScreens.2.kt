package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.AppUpdates
import africa.aquaops.tech.domain.SoftUpdate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Card offering an optional update: the user can postpone it or open the store page.
@Composable
fun SoftUpdateCard(
    soft: SoftUpdate,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // LocalContext can only be read during composition, so it is captured here for the
    // non-composable click lambda below.
    val context = LocalContext.current
    // Insets the card above the system navigation bar, then adds a 12dp margin.
    Box(modifier = modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp)) {
        AquaCard(
            modifier =
                Modifier
                    .semantics { contentDescription = "A new version is ready" },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The version suffix appears only when set. For example, "2.4" gives "Update ·
                // 2.4" and null gives "Update".
                Eyebrow("Update" + (soft.version?.let { " · $it" } ?: ""))
                Text("A new version is ready", style = MaterialTheme.typography.titleMedium)
                Text(
                    soft.message ?: "It has the latest fixes. Update when it suits you.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // This line is drawn only when deadlineLine returns non-null text.
                AppUpdates.deadlineLine(soft.deadline)?.let { line ->
                    Text(line, style = MaterialTheme.typography.labelLarge, color = LocalAquaColors.current.warningText)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryButton(onClick = onLater, modifier = Modifier.weight(1f)) {
                        Text("Later")
                    }
                    // BigButton gets no weight of its own, so this Box carries it and the two
                    // buttons split the row in equal halves.
                    Box(modifier = Modifier.weight(1f)) {
                        BigButton("Update", onClick = { openAddress(context, soft.storeUrl) })
                    }
                }
            }
        }
    }
}
