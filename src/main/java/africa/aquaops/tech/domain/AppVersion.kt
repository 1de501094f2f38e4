package africa.aquaops.tech.domain

import kotlin.comparisons.compareValuesBy

/**** An `x.y.z` version with a build tiebreaker. Ordering compares the triple
 * first and only then the build, so the build number never overrides a minor
 * version. ****/
data class AppVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val build: Int,
) : Comparable<AppVersion> {

    /**
     * The build compares last: 1.3.0 build 1 sorts above 1.2.9 build 500.
     */
    override fun compareTo(other: AppVersion): Int = compareValuesBy(this, other,
        { it.major }, { it.minor }, { it.patch }, { it.build })

    /**
     * The build is left out, so versions that differ only by build print alike.
     */
    val text: String get() = "$major.$minor.$patch"

    companion object {
        /** `x.y.z`, one to four digits each. */
        private val RE = Regex("""^(\d{1,4})\.(\d{1,4})\.(\d{1,4})$""")

        /**
         * Null when the version is unset or not in the `x.y.z` shape. The text is
         * trimmed first; a missing or negative build counts as 0.
         */
        fun parse(version: String?, build: Int? = null): AppVersion? {
            val m = RE.matchEntire(version?.trim().orEmpty()) ?: return null
            return AppVersion(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt(), build?.takeIf { it >= 0 } ?: 0)
        }
    }
}
