package africa.aquaops.tech.ui

import africa.aquaops.tech.data.Session
import africa.aquaops.tech.data.TenantInfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Renders the signed-in body. All navigation happens by writing the shared state holders passed
 * in, so no screen here keeps its own back stack.
 */
internal class SignedInShellContent(
    private val outbox: MutableState<Boolean>,
    private val openJob: MutableState<String?>,
    private val inbox: MutableState<Boolean>,
    private val chooser: MutableState<Boolean>,
    private val model: AppViewModel,
    private val dest: MutableState<Dest>,
    private val companies: List<TenantInfo>,
    private val session: State<Session?>,
    private val battery: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Opening the outbox from the sync pill also clears the job, inbox and chooser flags.
            // Closing the outbox then lands on the selected destination rather than on whatever
            // was open beneath it.
            val onSyncDismiss = remember(outbox, openJob, inbox, chooser) {
                {
                    outbox.value = true
                    openJob.value = null
                    inbox.value = false
                    chooser.value = false
                }
            }
            SyncPill(onDismiss = onSyncDismiss)
            // weight(1f) gives this area all the height left under the sync pill.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Read into a local so the null check below smart-casts, since a State's value
                // getter can't be smart-cast.
                val jobId = openJob.value
                // Overlay screens take priority over the selected destination.
                when {
                    outbox.value -> {
                        val onClose = remember(outbox) { { outbox.value = false } }
                        OutboxScreen(onClose = onClose)
                    }
                    // This ranks below the outbox, so a job opened elsewhere stays set underneath
                    // it and reappears once the outbox closes, unless the sync pill cleared it.
                    jobId != null -> {
                        val onBack = remember(openJob) { { openJob.value = null } }
                        JobDetailScreen(model = model, jobId = jobId, onBack = onBack)
                    }
                    inbox.value -> {
                        val onBack = remember(inbox) { { inbox.value = false } }
                        // The inbox is cleared before the job opens, so backing out of job detail
                        // returns to the destination, not to the inbox.
                        val onSearch = remember(inbox, openJob) {
                            { id: String ->
                                inbox.value = false
                                openJob.value = id
                            }
                        }
                        val onOpenProfile = remember(inbox, dest) {
                            {
                                inbox.value = false
                                dest.value = Dest.PROFILE
                            }
                        }
                        InboxScreen(
                            onBack = onBack,
                            onSearch = onSearch,
                            onOpenProfile = onOpenProfile,
                        )
                    }
                    chooser.value -> {
                        val currentSession = session.value
                        // This is null when there is no session or it has no tenant, and the
                        // chooser then marks no company as active.
                        val tenantId = currentSession?.tenant?.id
                        val onBack = remember(chooser) { { chooser.value = false } }
                        // Picking a company always returns to the overview, whatever destination
                        // was selected before.
                        val onPick = remember(chooser, dest) {
                            {
                                chooser.value = false
                                dest.value = Dest.OVERVIEW
                            }
                        }
                        CompanyChooser(
                            model = model,
                            companies = companies,
                            activeTenantId = tenantId,
                            onBack = onBack,
                            onPick = onPick,
                        )
                    }
                    else -> when (dest.value) {
                        Dest.OVERVIEW -> {
                            val onOpenJob = remember(openJob) { { id: String -> openJob.value = id } }
                            val onOpenJobs = remember(dest) { { dest.value = Dest.JOBS } }
                            val onOpenProfile = remember(dest) { { dest.value = Dest.PROFILE } }
                            OverviewScreen(
                                model = model,
                                onOpenJob = onOpenJob,
                                onOpenJobs = onOpenJobs,
                                onOpenProfile = onOpenProfile,
                            )
                        }
                        Dest.JOBS -> {
                            val onOpenJob = remember(openJob) { { id: String -> openJob.value = id } }
                            JobsScreen(model = model, onOpenJob = onOpenJob)
                        }
                        Dest.PROFILE -> {
                            val onOpenChooser = remember(chooser) { { chooser.value = true } }
                            ProfileScreen(model = model, onOpenChooser = onOpenChooser)
                        }
                        Dest.SETTINGS -> {
                            val onOpenProfile = remember(dest) { { dest.value = Dest.PROFILE } }
                            val onOpenChooser = remember(chooser) { { chooser.value = true } }
                            val onOpenOutbox = remember(outbox) { { outbox.value = true } }
                            val onOpenBattery = remember { { battery.value = true } }
                            SettingsScreen(
                                model = model,
                                onOpenProfile = onOpenProfile,
                                onOpenChooser = onOpenChooser,
                                onOpenOutbox = onOpenOutbox,
                                onOpenBattery = onOpenBattery,
                            )
                        }
                    }
                }
            }
        }
    }
}
