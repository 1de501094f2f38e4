package africa.aquaops.tech.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun readPassword(password: MutableState<String>): String {
    return password.value
}

private fun writePassword(password: MutableState<String>, value: String) {
    password.value = value
}

private fun readCode(code: MutableState<String>): String {
    return code.value
}

private fun writeCode(code: MutableState<String>, value: String) {
    code.value = value
}

/**
 * Only this accessor is internal; the other helpers stay private to this file.
 */
internal fun readSent(sent: MutableState<Boolean>): Boolean {
    return sent.value
}

private fun writeSent(sent: MutableState<Boolean>, value: Boolean) {
    sent.value = value
}

/**
 * Takes read-only State, so this file can observe busy but never change it.
 */
private fun readBusy(busy: State<Boolean>): Boolean {
    return busy.value
}

// The dialog can only be dismissed while no request is in progress.
private fun dismissUnlessBusy(onDismiss: () -> Unit, busy: State<Boolean>) {
    // A dismiss request made while busy is dropped, not deferred; nothing here records it, so the
    // user must dismiss again once the request finishes.
    if (!readBusy(busy)) {
        onDismiss()
    }
}

// Recomposition restart entry for ChangePasswordDialog.
@Composable
private fun restartChangePasswordDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    ChangePasswordDialog(vm, onDismiss)
}

// Recomposition restart entry for PasswordConfirmDialog.
@Composable
private fun restartPasswordConfirmDialog(
    vm: AppViewModel,
    title: String,
    message: String,
    confirmText: String,
    onDismiss: () -> Unit,
    danger: Boolean,
    onConfirm: (String, String, String) -> Unit
) {
    PasswordConfirmDialog(vm, title, message, confirmText, onDismiss, danger, onConfirm)
}

// Recomposition restart entry for ProfileScreen.
@Composable
private fun restartProfileScreen(vm: AppViewModel, onSwitch: () -> Unit) {
    ProfileScreen(vm, onSwitch)
}
