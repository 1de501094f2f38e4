package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobView
import africa.aquaops.tech.domain.SiteHere
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** "Where / Getting in" — site address, access notes, and call the site/client. */
@Composable
private fun GettingInCard(
    v: JobView,
    canLocate: Boolean,
    timezone: String,
    dateFormat: String,
) {
    val context = LocalContext.current
    // Remembering on context keeps call stable across recompositions, so the click lambdas keyed
    // on it are reused.
    val call = remember(context) {
        { number: String ->
            runCatching {
                // runCatching swallows the failure when no app can handle the dial intent, so a
                // tap does nothing instead of crashing. ACTION_DIAL only opens the dialer with the
                // number filled in, so no call permission is needed.
                context.startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            // Yielding Unit makes the lambda's type (String) -> Unit, so the Result from
            // runCatching is discarded.
            Unit
        }
    }
    val site = v.site
    AquaCard {
        Eyebrow("Where")
        Text(site?.name ?: v.job.siteName, style = MaterialTheme.typography.titleMedium)
        val addr = site?.let {
            // listOfNotNull drops missing parts; if nothing is left, the blank result becomes null
            // and no address line is shown.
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
        OpenInMaps(v)
        // "I'm here" check-in — only offered when locating is allowed and the job has a site.
        if (canLocate && site != null) {
            SiteHereButton(site)
        }
        // The "Getting in" header appears only when there are access notes or a contact phone to
        // show under it.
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
                SecondaryButton(
                    onClick = remember(call, site) { { call(site.contactPhone!!) } },
                    modifier = Modifier.fillMaxWidth().heightIn48().padding(top = 6.dp),
                ) { Text("Call site ${site.contactPhone}") }
            }
        }
        v.client?.phone?.takeIf { it.isNotBlank() }?.let { clientPhone ->
            SecondaryButton(
                onClick = remember(call, clientPhone) { { call(clientPhone) } },
                modifier = Modifier.fillMaxWidth().heightIn48().padding(top = 6.dp),
            ) { Text("Call ${v.client?.name ?: "client"} $clientPhone") }
        }
    }
}
