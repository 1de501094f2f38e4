package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobBundle
import africa.aquaops.tech.data.JobView
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.LiveStatus
import africa.aquaops.tech.domain.Problem
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

private fun currentJobView(view: State<JobView?>): JobView? = view.value

private fun currentSession(session: State<Session?>): Session? = session.value

private fun currentLiveStatus(live: State<LiveStatus>): LiveStatus = live.value

private fun currentJobBundle(bundle: State<JobBundle?>): JobBundle? = bundle.value

private fun currentLoadingSet(loadingSet: State<Set<String>>): Set<String> = loadingSet.value

private fun currentErrors(errors: State<Map<String, String>>): Map<String, String> = errors.value

private fun blockers(blockers: MutableState<List<Problem>>): List<Problem> = blockers.value

/**
 * Assigning a new list replaces the state value, so anything reading blockers is notified.
 */
private fun setBlockers(blockers: MutableState<List<Problem>>, list: List<Problem>) { blockers.value = list }

private fun showErrors(showErrors: MutableState<Boolean>): Boolean = showErrors.value

private fun setShowErrors(showErrors: MutableState<Boolean>, z: Boolean) { showErrors.value = z }

private fun currentTab(tab: MutableState<JobTab>): JobTab = tab.value

private fun setTab(tab: MutableState<JobTab>, value: JobTab) { tab.value = value }

/** Records this element's vertical offset within its parent under [key]. */
private fun Modifier.anchor(anchors: SnapshotStateMap<String, Int>, key: String): Modifier =
    onGloballyPositioned { anchors[key] = it.positionInParent().y.toInt() }

/** Animates [scroll] to a little above the offset recorded for [key], if there is one. */
internal fun jumpToAnchor(
    anchors: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
    scroll: ScrollState,
    key: String,
) {
    // Keeps 8 pixels of the previous content above the target, clamped at 0 so an anchor near the
    // top never asks for a negative scroll. For example, y = 120 scrolls to 112, and y = 5 scrolls
    // to 0. A key with no recorded offset does nothing.
    anchors[key]?.let { y -> scope.launch { scroll.animateScrollTo(max(y - 8, 0)) } }
}

private fun launchJobDetailAction(scope: CoroutineScope, jobId: String, vm: AppViewModel) {
    // Fire-and-forget: the caller does not wait for the action, and it is cancelled along with
    // scope.
    scope.launch { jobDetailScreenAction(jobId, vm) }
}

/** Tells the user their request is waiting for a manager, with an optional note. */
@Composable
fun PendingRequestCard(note: String?) {
    AquaCard(container = LocalAquaColors.current.warningSoft) {
        Text(
            "Your request is waiting for a manager",
            color = LocalAquaColors.current.warningText,
            style = MaterialTheme.typography.titleMedium,
        )
        // A null, empty or whitespace-only note shows only the title.
        if (!note.isNullOrBlank()) {
            Text(note, color = LocalAquaColors.current.warningText, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
