package africa.aquaops.tech.domain

/** Device makers with their own background-app restrictions, each with a tip
 *  on the vendor setting the user must change for the app to keep running
 *  in the background. */
enum class Oem(val maker: String, val label: String, val tip: String) {
    /**
     * maker is lowercase; of() matches on its own brand list, not on maker.
     */
    XIAOMI("xiaomi", "Xiaomi", "Allow Autostart, and set Battery saver to No restrictions."),
    OPPO("oppo", "Oppo", "Allow Auto-launch, and allow background activity."),
    VIVO("vivo", "Vivo", "Allow Autostart, and allow high background power use."),
    HUAWEI("huawei", "Huawei", "Turn off automatic management, and allow Auto-launch and Run in background."),
    SAMSUNG("samsung", "Samsung", "Set Battery to Unrestricted, and take the app out of Sleeping apps."),
    OTHER("", "", "Set Battery to Unrestricted for this app.");

    /** The vendor screens that tune background behaviour, as (package, component)
     *  pairs, in order of preference. Empty for OTHER. */
    val screens: List<Pair<String, String>> get() = when (this) {
        XIAOMI -> listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        )
        // The same package appears twice with different components; each pair is a separate screen
        // to try.
        OPPO -> listOf(
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        )
        VIVO -> listOf(
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        )
        HUAWEI -> listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        )
        SAMSUNG -> listOf(
            "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
            "com.samsung.android.sm_cn" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        )
        OTHER -> emptyList()
    }

    /** Whether this OEM has a dedicated screen to open (vs. the stock battery list). */
    val hasOwnScreen: Boolean get() = this != OTHER

    companion object {
        fun of(manufacturer: String?): Oem {
            val m = (manufacturer ?: "").lowercase()
            // Substring match on the lowercased name; null or unknown gives OTHER. Checks run in
            // order, so the first brand found wins.
            return when {
                "xiaomi" in m || "redmi" in m || "poco" in m -> XIAOMI
                "oppo" in m || "realme" in m || "oneplus" in m -> OPPO
                "vivo" in m || "iqoo" in m -> VIVO
                "huawei" in m || "honor" in m -> HUAWEI
                "samsung" in m -> SAMSUNG
                else -> OTHER
            }
        }
    }
}
