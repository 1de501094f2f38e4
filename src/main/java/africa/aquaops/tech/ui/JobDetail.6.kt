package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobView
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

// Opens the job's site in a maps app, by coordinates when known, otherwise by address.
@Composable fun OpenInMaps(v: JobView, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val site = v.site ?: return
    // Nothing is shown when coordinates are missing and address, city and state are all null or
    // blank.
    val query = when {
        site.latitude != null && site.longitude != null -> "${site.latitude},${site.longitude}"
        else -> listOfNotNull(site.address, site.city, site.state).joinToString(", ").takeIf { it.isNotBlank() } ?: return
    }
    AquaTextButton(
        onClick = remember(site, query, ctx) {
            {
                // geo:0,0 with q searches by text. The coordinate form pins the site's name there.
                val uri = when {
                    site.latitude != null && site.longitude != null ->
                        Uri.parse("geo:${site.latitude},${site.longitude}?q=${site.latitude},${site.longitude}(${Uri.encode(site.name)})")
                    else ->
                        Uri.parse("geo:0,0?q=${Uri.encode(query)}")
                }
                // Any failure to start the activity, such as no app handling geo URIs, is caught,
                // so the tap does nothing. NEW_TASK lets a non-Activity context start it.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        },
        modifier = modifier.heightIn48(),
    ) {
        Text("Open in Maps")
    }
}
