/*
 * Holds a tenant's whole configuration as one serializable value, grouping branding, locale, job
 * workflow, tracking, approvals, roles, service types, checklists, evidence, water quality,
 * inventory and module switches.
 */
package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that leaves out any field still succeeds,
 * filling an empty list or map or a default-built section, and TenantConfig() alone gives a
 * complete configuration.
 */
@Serializable
data class TenantConfig(
    val branding: Branding = Branding(),
    val locale: LocaleCfg = LocaleCfg(),
    val terminology: Map<String, Term> = emptyMap(),
    val jobStatuses: List<JobStatusDef> = emptyList(),
    val jobTransitions: List<JobTransition> = emptyList(),
    val jobReasons: List<JobReason> = emptyList(),
    val jobs: JobsCfg = JobsCfg(),
    val tracking: TrackingCfg = TrackingCfg(),
    val approvals: List<ApprovalFlow> = emptyList(),
    val roles: List<RoleDef> = emptyList(),
    val serviceTypes: List<ServiceTypeDef> = emptyList(),
    val checklistTemplates: List<ChecklistTemplate> = emptyList(),
    val evidence: EvidenceCfg = EvidenceCfg(),
    val waterQuality: List<QualityParam> = emptyList(),
    val inventory: InventoryCfg = InventoryCfg(),
    val modules: Map<String, Boolean> = emptyMap(),
)
