package africa.aquaops.tech.domain

import africa.aquaops.tech.data.TenantConfig

/**
 * The Done tile shows doneRecent rather than a sum over DONE statuses, so its count can differ
 * from the other tiles' basis.
 */
object Summary {

    /**
     * Statuses missing from countsByStatus add 0, so a stage with no configured or counted
     * statuses yields 0.
     */
    private fun stageCount(cfg: TenantConfig, countsByStatus: Map<String, Int>, stage: Stage): Int =
        Lifecycle.statusesOf(cfg, stage).sumOf { countsByStatus[it] ?: 0 }

    /**
     * The first configured step of the stage wins; with none, the default label is shown.
     */
    private fun stageLabel(cfg: TenantConfig, stage: Stage, fallback: String): String =
        Lifecycle.steps(cfg, "").firstOrNull { it.stage == stage }?.label ?: fallback

    /**
     * The four summary tiles (To do / On the way / On site / Done). The stage ->
     * tone mapping is fixed (info / accent / primary / success); counts sum
     * [countsByStatus] over the statuses of the matching stage; the On-the-way / On-site
     * labels come from the configured lifecycle steps, falling back to defaults.
     */
    fun tiles(
        cfg: TenantConfig,
        countsByStatus: Map<String, Int>,
        @Suppress("UNUSED_PARAMETER") overdue: Int,
        doneRecent: Int,
    ): List<Tile> = listOf(
        Tile(Stage.BOOKED,      "To do",                                              stageCount(cfg, countsByStatus, Stage.BOOKED),      tone = "info"),
        Tile(Stage.ON_THE_WAY,  stageLabel(cfg, Stage.ON_THE_WAY, "On the way"),      stageCount(cfg, countsByStatus, Stage.ON_THE_WAY),  tone = "accent"),
        Tile(Stage.WORKING,     stageLabel(cfg, Stage.WORKING, "On site"),            stageCount(cfg, countsByStatus, Stage.WORKING),     tone = "primary"),
        Tile(Stage.DONE,        "Done",                                   doneRecent,                                                              tone = "success"),
    )
}
