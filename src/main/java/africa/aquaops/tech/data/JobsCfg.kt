package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/** Jobs reference config — the job status→role gates + the per-priority
 *  display definitions, keyed by priority. */
@Serializable
data class JobsCfg(
    val statusRoles: StatusRoles = StatusRoles(),
    val priorities: Map<String, PriorityDef> = emptyMap(),
)
