/*
 * Shows a warning card built from the profile's email status and a dialog for moving the account
 * to a new address. The card reads the profile and busy flows from AppViewModel and maps the
 * status through EmailNotice.of. "Send the link" calls verifyEmail, which can open the dialog
 * through its onMustChange callback. The dialog checks the address and password locally, then
 * calls changeEmail. Server field errors replace the local email error until the next edit. The
 * shared busy flag disables the buttons and blocks dismissal while a request runs.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.Check
import africa.aquaops.tech.domain.EmailNotice
import africa.aquaops.tech.domain.Rules
import africa.aquaops.tech.domain.errorOrNull
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Warning card for the account's email status, with buttons to send
 * the verification link again or to change the address.
 *
 * Renders nothing when the status has no notice, so it is safe to
 * place unconditionally at the top.
 */
@Composable
fun EmailBanner(vm: AppViewModel) {
    val profile by vm.profile.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val notice = EmailNotice.of(profile?.emailStatus) ?: return

    // Either the "Change it" button or verifyEmail's onMustChange callback can set this, so the
    // dialog can open even when notice.canChange is false.
    var changing by remember { mutableStateOf(false) }
    // Set on the first press and never cleared here, so it limits the loading spinner to the case
    // where this button has been pressed. Another operation that makes the view model busy earlier
    // does not show a spinner here.
    var mailed by remember { mutableStateOf(false) }

    val colors = LocalAquaColors.current

    AquaCard(containerColor = colors.warningSoft) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                notice.title,
                style = MaterialTheme.typography.titleMedium,
                color = colors.warningText,
            )
            Text(
                notice.body,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.warningText,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                if (notice.canChange) {
                    AquaTextButton(
                        enabled = !busy,
                        modifier = Modifier.heightIn48(),
                        onClick = { changing = true },
                    ) { Text("Change it") }
                }
                AquaTextButton(
                    enabled = !busy,
                    loading = mailed && busy,
                    modifier = Modifier.heightIn48(),
                    onClick = {
                        mailed = true
                        vm.verifyEmail(
                            onDone = { Toasts.success("We sent a link to your email", "Open it to finish.") },
                            onMustChange = { changing = true },
                        )
                    },
                ) { Text("Send the link") }
            }
        }
    }

    // Placed outside the card so it shows over the screen. Its dismiss callback resets changing,
    // which is the only way it closes.
    if (changing) {
        ChangeEmailDialog(vm) { changing = false }
    }
}

/**
 * Moves the sign in address to a new one. The current password is
 * asked again before the change is sent.
 */
@Composable
private fun ChangeEmailDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // tried turns true on the first confirm press and touched on the first blur of the email
    // field. Until one of them does, a fresh empty form shows no errors.
    var tried by remember { mutableStateOf(false) }
    var touched by remember { mutableStateOf(false) }
    var serverError by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }

    val busy by vm.busy.collectAsStateWithLifecycle()

    // A server error wins over the local check. For example, an address the server rejects keeps
    // its message even though Rules.email accepts it, until the field is edited.
    val emailError = serverError ?: if (touched || tried) Rules.email(email).errorOrNull else null
    // Only emptiness is checked here. A wrong password can only come back from changeEmail.
    val passwordError = if (tried && password.isEmpty()) "Enter your password" else null

    // Taps outside are ignored while busy, so the dialog stays open until changeEmail reports
    // back.
    AquaDialog(
        onDismiss = { if (!busy) onDismiss() },
        title = { Text(if (done) "Check your new email" else "Change my email") },
        text = {
            if (done) {
                // Shows the trimmed typed text rather than the value Rules.email returned.
                Text(
                    "We sent a link to ${email.trim()}. Open it to finish. " +
                        "When the change is done you will have to sign in again with the new address.",
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Use an address you can open. We will send a link to it.")
                    // Input is capped at 254 characters. Each edit clears serverError, so the
                    // message falls back to the local check.
                    AquaField(
                        value = email,
                        onValueChange = { email = it.take(254); serverError = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("New email address") },
                        error = emailError,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                        onBlur = { touched = true },
                    )
                    AquaPasswordField(
                        value = password,
                        onValueChange = { password = it },
                        label = "Your password",
                        error = passwordError,
                        imeAction = ImeAction.Done,
                    )
                }
            }
        },
        confirm = {
            if (done) {
                // After success there is only "Done", and the dismiss slot below is empty.
                AquaTextButton(onClick = onDismiss) { Text("Done") }
            } else {
                // Setting tried first makes both field errors visible even when the press stops
                // early. Both checks are repeated here, so changeEmail is only called with a
                // Check.Ok value and a non-empty password. The address sent is v.value, not the
                // raw field text.
                AquaTextButton(
                    loading = busy,
                    onClick = {
                        tried = true
                        val v = Rules.email(email) as? Check.Ok ?: return@AquaTextButton
                        if (password.isEmpty()) return@AquaTextButton
                        vm.changeEmail(
                            newEmail = v.value,
                            password = password,
                            onDone = { done = true },
                            onFieldError = { serverError = it },
                        )
                    },
                ) { Text("Send the change") }
            }
        },
        dismiss = {
            if (!done) AquaTextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
        },
    )
}
