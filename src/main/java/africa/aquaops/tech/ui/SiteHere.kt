/*
 * A button that finds this device's best location fix, checks that it is accurate enough, and
 * posts it to the server as the site's position. The first request goes out without
 * confirmReplace. If SiteHere.step turns the reply into AskReplace, the distance and fix are held
 * in state, and a dialog asks before the request is sent again with confirm set. A Done step
 * applies the returned site to the repository and shows a toast. API and connection failures clear
 * any pending question and show a warning. busy stops a second start while one is running, and
 * replacing keeps the dialog from being dismissed during its request.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ApiException
import africa.aquaops.tech.data.SiteDto
import africa.aquaops.tech.data.SitePositionBody
import africa.aquaops.tech.domain.CheckFix
import africa.aquaops.tech.domain.HereStep
import africa.aquaops.tech.domain.SiteHere
import africa.aquaops.tech.tracking.FreshFix

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.io.IOException
import java.time.Instant

import kotlinx.coroutines.launch

/**
 * “We are here” on a site: saves this device's current fix as the site position, once it is
 * accurate enough. When the server reports that the site already has a position, the operator
 * is asked before it is replaced.
 */
@Composable
fun SiteHereButton(site: SiteDto, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Set before the coroutine starts and cleared in its finally block, so every exit path resets
    // the button.
    var busy by remember { mutableStateOf(false) }
    // Null means the button shows its default text.
    var label by remember { mutableStateOf<String?>(null) }
    // When the server already holds a position for the site, the fix waits here while we ask.
    var ask by remember { mutableStateOf<Pair<Int, CheckFix>?>(null) }
    // True while the confirmed request runs. Both dismiss handlers check it before closing the
    // dialog.
    var replacing by remember { mutableStateOf(false) }
    // Remembered so recompositions keep the same finder.
    val finder = remember { FreshFix(Graph.app) }

    suspend fun send(fix: CheckFix, confirm: Boolean) {
        // A missing accuracy is sent as 0, and 4.6 m rounds to 5. recordedAt is the fix time as an
        // ISO-8601 UTC instant. confirmReplace is true only on the confirmed resend and null
        // otherwise.
        val body = SitePositionBody(
            latitude = fix.latitude,
            longitude = fix.longitude,
            accuracyM = Math.round(fix.accuracyM ?: 0.0).toInt(),
            recordedAt = Instant.ofEpochMilli(fix.atMs).toString(),
            confirmReplace = if (confirm) true else null,
        )
        try {
            val reply = Graph.api.positionFromDevice(site.id, body)
            // AskReplace keeps the fix alongside the server's distance so the dialog can resend
            // that same fix.
            when (val step = SiteHere.step(reply, confirm)) {
                is HereStep.AskReplace -> ask = step.distanceM to fix
                is HereStep.Done -> {
                    // The repository is updated only on Done, using the site the server returned.
                    Graph.repo.applySite(reply.site)
                    ask = null
                    Toasts.success(step.title, step.text)
                }
            }
        } catch (e: ApiException) {
            // Clearing ask also closes the dialog when the failure came from a confirmed resend.
            ask = null
            // Accuracy and timestamp refusals show the server's own detail; anything else
            // goes through the generic failure toast.
            val refusal = if (e.status == 400) {
                // Only the first detail on either field is used for the warning.
                e.details.firstOrNull { it.path == "accuracyM" || it.path == "recordedAt" }
            } else {
                null
            }
            if (refusal != null) Toasts.show(ToastKind.WARNING, "Not exact enough yet", refusal.message)
            else Toasts.failure(e, "save the location")
        } catch (e: IOException) {
            ask = null
            Toasts.show(
                ToastKind.WARNING,
                "You need a connection to save the location",
                "Move to where you have signal and try again.",
            )
        }
    }

    fun start() {
        if (busy) return
        // Connectivity is checked before any location search starts.
        if (!Graph.online.value) {
            Toasts.show(
                ToastKind.WARNING,
                "You need a connection to save the location",
                "Move to where you have signal and try again.",
            )
            return
        }
        busy = true
        // Shows the searching label before any progress arrives; onProgress then updates it.
        label = SiteHere.lookingLabel(null)
        scope.launch {
            try {
                val fix = finder.best(onProgress = { label = SiteHere.lookingLabel(it) })
                // Null means the finder produced no fix at all.
                if (fix == null) {
                    Toasts.show(
                        ToastKind.WARNING,
                        "No location yet",
                        "Check that location is on, move to an open area and try again.",
                    )
                    // Returning from the launch still runs the finally block, so busy and label
                    // are reset.
                    return@launch
                }
                if (!SiteHere.accurateEnough(fix.accuracyM)) {
                    Toasts.show(ToastKind.WARNING, "Not exact enough yet", SiteHere.tooVagueText(fix.accuracyM))
                    return@launch
                }
                label = "Saving\u2026"
                // send runs inside the try, so busy stays true until the reply is handled. If a
                // question is raised, the dialog takes over with its own replacing flag.
                send(fix, confirm = false)
            } finally {
                busy = false
                label = null
            }
        }
    }

    SecondaryButton(
        onClick = ::start,
        modifier = modifier.fillMaxWidth().heightIn48().padding(top = 6.dp),
        loading = busy,
    ) { Text(label ?: "We are here: save this location for the site") }

    // The dialog exists only while ask holds a distance and fix.
    ask?.let { (residentM, fix) ->
        AquaDialog(
            onDismiss = { if (!replacing) ask = null },
            title = { Text(SiteHere.REPLACE_TITLE) },
            text = {
                Text(SiteHere.replaceQuestion(residentM), color = MaterialTheme.colorScheme.onSurfaceVariant)
            },
            confirm = {
                AquaTextButton(
                    onClick = {
                        replacing = true
                        scope.launch {
                            try {
                                // A fix held while the dialog was open may be stale: look for a
                                // fresh, accurate one before confirming.
                                val use = if (SiteHere.isStale(fix.atMs, System.currentTimeMillis())) {
                                    // A stale fix is swapped for a fresh search, and that result
                                    // is dropped unless it passes the accuracy check.
                                    finder.best(onProgress = {})?.takeIf { SiteHere.accurateEnough(it.accuracyM) }
                                } else {
                                    fix
                                }
                                if (use == null) {
                                    ask = null
                                    Toasts.show(ToastKind.WARNING, "Not exact enough yet", SiteHere.tooVagueText(null))
                                    return@launch
                                }
                                send(use, confirm = true)
                            } finally {
                                // Runs even if the search or the send throws, so the dialog never
                                // stays locked.
                                replacing = false
                            }
                        }
                    },
                    loading = replacing,
                ) { Text(SiteHere.REPLACE_OK) }
            },
            dismiss = {
                AquaTextButton(onClick = { if (!replacing) ask = null }) { Text("No, keep it") }
            },
        )
    }
}
