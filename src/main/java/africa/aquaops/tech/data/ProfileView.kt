package africa.aquaops.tech.data

import kotlinx.serialization.Serializable

/**
 * User profile as reported to the app. `missing` lists field keys that still need a value.
 */
@Serializable
data class ProfileView(
    val id: String = "",
    val email: String = "",
    val fullName: String = "",
    val phone: String? = null,
    val avatarUrl: String? = null,
    val emailVerified: Boolean = false,
    val missing: List<String> = emptyList(),
    /**
     * Completeness flag as delivered with the profile. Defaults to `true` when absent.
     */
    val complete: Boolean = true,
    /**
     * This account's email-delivery status, or null when none was provided.
     */
    val emailStatus: EmailStatus? = null,
) {
    /**
     * True when the profile banner should show: any key is listed in `missing`, or the
     * name, phone or avatar is null/blank.
     */
    val incomplete: Boolean
        get() {
            // Computed from the fields alone; the delivered `complete` flag and email verification
            // are not read. A default-constructed profile counts as incomplete, since its fullName
            // is empty and phone and avatar are null.
            return !(
                missing.isEmpty() &&
                    fullName.isNotBlank() &&
                    !phone.isNullOrBlank() &&
                    !avatarUrl.isNullOrBlank()
                )
        }
}
