/*
 * Login state whose defaults mean not busy, with no error and no challenge.
 */
package africa.aquaops.tech.ui

data class LoginUi(
    val busy: Boolean = false,
    val error: String? = null,
    val challenge: String? = null,
)
