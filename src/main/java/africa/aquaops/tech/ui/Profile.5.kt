package africa.aquaops.tech.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// ---- Password confirmation -----------

// Asks for the password and, optionally, an emailed code, then runs the given action.
@Composable
private fun PasswordConfirmDialog(
    vm: AppViewModel,
    title: String,
    body: String,
    action: String,
    onDismiss: () -> Unit,
    withCode: Boolean = false,
    run: (password: String, code: String, done: () -> Unit) -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Set only in the sendDeleteCode callback. It shows "Code sent" and relabels the button to
    // "Resend code".
    var sent by remember { mutableStateOf(false) }
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Outside taps and back presses are ignored while busy, and Cancel is disabled too, so the
    // dialog can't close while a request is in flight.
    AquaDialog(
        onDismiss = { if (!busy) onDismiss() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(body)
                AquaPasswordField(
                    value = password,
                    onValueChange = { password = it },
                    label = "Your password",
                    imeAction = if (withCode) ImeAction.Next else ImeAction.Done,
                )
                if (withCode) {
                    // Input is cut to 12 characters, so 6 to 12 characters can be submitted.
                    AquaField(
                        value = code,
                        onValueChange = { code = it.take(12) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Confirmation code") },
                        supportingText = { if (sent) Text("Code sent") },
                        singleLine = true,
                    )
                    AquaTextButton(
                        onClick = {
                            vm.sendDeleteCode { sent = true; Toasts.success("Code sent", "Check your email.") }
                        },
                        enabled = !busy,
                    ) {
                        Text(if (sent) "Resend code" else "Send code to my email")
                    }
                }
            }
        },
        confirm = {
            AquaTextButton(
                onClick = { run(password, code) { onDismiss() } },
                enabled = password.isNotEmpty() && (!withCode || code.length >= 6),
                loading = busy,
                destructive = true,
            ) {
                // The confirm button closes the dialog only when run calls done. It needs a
                // non-empty password and, with withCode, at least 6 code characters.
                Text(action)
            }
        },
        dismiss = { AquaTextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } },
    )
}
