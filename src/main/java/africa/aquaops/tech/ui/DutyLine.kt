package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.SiteDto
import africa.aquaops.tech.data.TenantConfig
import africa.aquaops.tech.domain.Duty
import africa.aquaops.tech.domain.SiteState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The duty-schedule status line for the current time, or null (render
 * nothing) when there is no duty policy.
 */
@Composable
fun dutyLineText(): String? {
    // A null policy makes the function return null, so nothing is shown.
    val policy = Graph.tracking.duty.collectAsStateWithLifecycle().value
    val now = rememberNow()
    return policy?.let { Duty.statusLine(it, now) }
}

/** Render [dutyLineText] as a subtle line; nothing when it returns null. */
@Composable
fun DutyLine(modifier: Modifier = Modifier) {
    // The label comes from the duty policy and the current time.
    dutyLineText()?.let {
        Text(
            it,
            modifier = modifier,
            style = MaterialTheme.typography.bodySmall,
            color = LocalAquaColors.current.textSubtle,
        )
    }
}

/** "Almost at the site." line, shown only while [status] is one of the
 *  tenant's active statuses and the last fix is near the site. */
@Composable
fun AlmostThereLine(cfg: TenantConfig, status: String, site: SiteDto?, modifier: Modifier = Modifier) {
    // This returns before lastFix is collected, so statuses outside the active set never subscribe
    // to fixes.
    if (status !in cfg.tracking.activeStatuses) return
    val fix = Graph.lastFix.collectAsStateWithLifecycle().value
    val now = rememberNow()
    // A missing site passes null coordinates, and proximity decides what they mean.
    val state = Graph.arrival.proximity(fix, site?.latitude, site?.longitude, cfg, now)
    // Any state other than NEAR_SITE shows nothing.
    if (state == SiteState.NEAR_SITE) {
        Text(
            "Almost at the site.",
            modifier = modifier,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
