package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TenantConfig

/**
 * Maps the tenant's job statuses to lifecycle stages and builds the status step rail.
 * `status` is authoritative; `sentBack` is a separate "needs rework" flag.
 */
object Lifecycle {

    /** The stage a status belongs to. Role statuses map to fixed stages regardless of config order. */
    fun stageOf(cfg: TenantConfig, status: String): Stage {
        val roles = cfg.jobs.statusRoles
        val order = cfg.jobStatuses.map { it.key }
        val def = cfg.jobStatuses.firstOrNull { it.key == status }
        return when {
            // Branch order decides overlaps: a status listed in activeStatuses is On-the-way even
            // if it is also a role status.
            status in cfg.tracking.activeStatuses -> Stage.ON_THE_WAY
            status == roles.started -> Stage.WORKING // Arrived / on site
            roles.paused != null && status == roles.paused -> Stage.WORKING
            status == roles.review -> Stage.REVIEW
            // Checked before the Done rule, so a danger-toned terminal status placed after
            // completion counts as Cancelled.
            def != null && def.terminal && def.tone == "danger" -> Stage.CANCELLED
            // Any status at-or-beyond the completion role in config order is Done.
            order.indexOf(status) >= 0 && order.indexOf(roles.completed) >= 0 &&
                order.indexOf(status) >= order.indexOf(roles.completed) -> Stage.DONE
            else -> Stage.BOOKED // Scheduled + any other pre-work status
        }
    }

    /** Whether [status] is the tenant's paused status. */
    fun isPaused(cfg: TenantConfig, status: String): Boolean = cfg.jobs.statusRoles.paused?.let { it == status } == true

    /** Every status key belonging to a stage, in config order. */
    fun statusesOf(cfg: TenantConfig, stage: Stage): List<String> =
        cfg.jobStatuses.map { it.key }.filter { stageOf(cfg, it) == stage }

    /**
     * Build the Move-status step rail. When [status] is the paused status, a paused step is added
     * after the Working step.
     */
    fun steps(cfg: TenantConfig, serviceType: String, status: String? = null): List<Step> {
        val r = cfg.jobs.statusRoles
        // Falls back to the default label when the role is unset, missing from config, or has a
        // blank label.
        fun lbl(s: String?, f: String) = s?.let { k -> cfg.jobStatuses.firstOrNull { it.key == k }?.label?.takeIf { it.isNotBlank() } } ?: f
        val out = mutableListOf<Step>()
        out += Step(Stage.BOOKED, lbl(r.scheduled, "Booked"))
        // Only the first active status gets a step.
        cfg.tracking.activeStatuses.firstOrNull()?.let { out += Step(Stage.ON_THE_WAY, lbl(it, "On the way")) }
        out += Step(Stage.WORKING, lbl(r.started, "On site"))
        // The paused step appears only while the job is actually paused.
        r.paused?.let { if (status == it) out += Step(Stage.WORKING, lbl(it, "Paused"), paused = true) }
        // The Review step exists only for services with a flow.
        if (MoveRules.hasFlow(cfg, serviceType)) out += Step(Stage.REVIEW, lbl(r.review, "Review"))
        out += Step(Stage.DONE, lbl(r.completed, "Done"))
        return out
    }

    /**
     * Index of the current step inside the [steps] rail. Working highlights the paused step when
     * [paused]; Review without a Review step maps to Working. Cancelled → -1.
     */
    fun currentStep(steps: List<Step>, stage: Stage, paused: Boolean = false): Int {
        if (stage == Stage.CANCELLED) return -1
        if (stage == Stage.WORKING) {
            // Needs an exact paused match; if none is found, falls through to the first Working
            // step.
            val i = steps.indexOfFirst { it.stage == Stage.WORKING && it.paused == paused }
            if (i >= 0) return i
        }
        val s = steps.indexOfFirst { it.stage == stage }
        // Any other stage missing from the rail highlights the first step.
        return if (s >= 0) s
        else if (stage == Stage.REVIEW) steps.indexOfFirst { it.stage == Stage.WORKING }
        else 0
    }

    /** One-line "what's next" hint for the rail, keyed off the status's stage. */
    fun nextHint(stage: Stage, hasFlow: Boolean, paused: Boolean = false): String = when {
        // Paused is checked first, so it overrides the Working hint.
        paused -> "Next: tell the office you are on the way back"
        stage == Stage.BOOKED -> "Next: start your trip"
        stage == Stage.ON_THE_WAY -> "Next: tell the office you have arrived"
        stage == Stage.WORKING -> if (hasFlow) "Next: finish the work and submit it for approval"
            else "Next: finish the work and complete the job"
        stage == Stage.REVIEW -> "Waiting for a manager to approve"
        stage == Stage.DONE -> "Finished"
        else -> "Cancelled"
    }
}
