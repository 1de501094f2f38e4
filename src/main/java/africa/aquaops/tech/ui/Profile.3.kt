package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.Check
import africa.aquaops.tech.domain.Rules
import africa.aquaops.tech.domain.getErrorOrNull
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Dialog for changing the account password. */
@Composable
private fun ChangePasswordDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Once set, the fields give way to a confirmation message and Cancel is hidden.
    var done by remember { mutableStateOf(false) }
    // Set on the first confirm press; until then empty fields show no error, so an untouched
    // dialog opens clean.
    var tried by remember { mutableStateOf(false) }
    val session by vm.session.collectAsStateWithLifecycle()

    // An empty confirmation is not a mismatch; it gets the "type again" prompt instead once tried
    // is set.
    val mismatch = again.isNotEmpty() && again != next
    val currentError = if (tried && current.isEmpty()) "Enter your current password" else null
    val nextError =
        if (next.isEmpty()) {
            if (tried) "Choose a new password" else null
        } else {
            // The account's email and name are handed to the password rules as well.
            val user = session?.user
            // A non-empty new password is checked on every keystroke, regardless of tried.
            getErrorOrNull(Rules.newPassword(next, user?.email, user?.fullName))
        }
    val againError =
        when {
            mismatch -> "The two new passwords are different."
            tried && again.isEmpty() -> "Type the new password again"
            else -> null
        }

    AquaDialog(
        // While a change is in flight the dialog cannot be backed out of.
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (done) "Password changed" else "Change password") },
        message = {
            if (done) {
                Text("Your other devices were signed out.")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AquaPasswordField(
                        value = current,
                        onValueChange = { current = it },
                        label = "Current password",
                        error = currentError,
                    )
                    AquaPasswordField(
                        value = next,
                        onValueChange = { next = it },
                        label = "New password",
                        error = nextError,
                    )
                    AquaPasswordField(
                        value = again,
                        onValueChange = { again = it },
                        label = "New password again",
                        error = againError,
                        imeAction = ImeAction.Done,
                    )
                }
            }
        },
        confirmButton = {
            if (done) {
                AquaTextButton(onClick = onDismiss) { Text("Done") }
            } else {
                AquaTextButton(
                    onClick = {
                        tried = true
                        if (current.isNotEmpty()) {
                            val user = session?.user
                            // The rules are re-run here rather than reading nextError, because
                            // nextError is null for an empty new password until tried is set.
                            val strengthOk =
                                Rules.newPassword(next, user?.email, user?.fullName) is Check.Ok
                            // Since mismatch is false only when again is empty or equal to next,
                            // requiring again to be non-empty here means the two new entries match
                            // exactly.
                            if (strengthOk && !mismatch && again.isNotEmpty()) {
                                vm.changePassword(current, next) {
                                    done = true
                                    Toasts.success("Password changed")
                                }
                            }
                        }
                    },
                    loading = busy,
                ) { Text("Change password") }
            }
        },
        dismissButton = {
            if (!done) {
                // Disabled while busy, matching the guard on onDismissRequest.
                AquaTextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
            }
        },
    )
}
