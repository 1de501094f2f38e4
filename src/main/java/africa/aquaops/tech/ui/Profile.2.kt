package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ProfileView
import africa.aquaops.tech.data.Session
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reading value during composition subscribes the caller, so a later write through the matching
 * writer triggers recomposition.
 */
private fun readSession(session: State<Session>): Session = session.value

private fun readProfile(profile: State<ProfileView?>): ProfileView? = profile.value

private fun readBusy(busy: State<Boolean>): Boolean = busy.value

private fun readName(name: MutableState<String>): String = name.value

private fun writeName(name: MutableState<String>, value: String) {
    name.value = value
}

private fun readPhone(phone: MutableState<String>): String = phone.value

private fun writePhone(phone: MutableState<String>, value: String) {
    phone.value = value
}

private fun readSaved(saved: MutableState<Boolean>): Boolean = saved.value

private fun writeSaved(saved: MutableState<Boolean>, value: Boolean) {
    saved.value = value
}

private fun readPhotoMenu(photoMenu: MutableState<Boolean>): Boolean = photoMenu.value

private fun writePhotoMenu(photoMenu: MutableState<Boolean>, value: Boolean) {
    photoMenu.value = value
}

private fun readPasswordDialog(passwordDialog: MutableState<Boolean>): Boolean = passwordDialog.value

private fun writePasswordDialog(passwordDialog: MutableState<Boolean>, value: Boolean) {
    passwordDialog.value = value
}

private fun readLeaveDialog(leaveDialog: MutableState<Boolean>): Boolean = leaveDialog.value

private fun writeLeaveDialog(leaveDialog: MutableState<Boolean>, value: Boolean) {
    leaveDialog.value = value
}

private fun readDeleteDialog(deleteDialog: MutableState<Boolean>): Boolean = deleteDialog.value

private fun writeDeleteDialog(deleteDialog: MutableState<Boolean>, value: Boolean) {
    deleteDialog.value = value
}

private fun readCameraFile(cameraFile: MutableState<File?>): File? = cameraFile.value

private fun writeCameraFile(cameraFile: MutableState<File?>, value: File?) {
    cameraFile.value = value
}

// Turn the picture into a file, then hand that file to the view model.
private fun sendPicture(scope: CoroutineScope, vm: AppViewModel, uri: Uri): Job =
    scope.launch {
        // runCatching catches every Throwable from avatarFile, so a picture that cannot be read
        // becomes null here and does not fail the coroutine.
        val file = runCatching { Graph.work.avatarFile(uri) }.getOrNull()
        // On null the view model is never called, so there is no file to clean up.
        if (file == null) {
            Toasts.error("Could not read that picture", "Try another one.")
            // This ends only the launched coroutine, and the returned Job still completes
            // normally.
            return@launch
        }
        // The view model calls back to have the file deleted.
        vm.saveAvatar(file, "image/jpeg") { file.delete() }
    }

private fun readNameTouched(nameTouched: MutableState<Boolean>): Boolean = nameTouched.value

private fun writeNameTouched(nameTouched: MutableState<Boolean>, value: Boolean) {
    nameTouched.value = value
}

private fun readPhoneTouched(phoneTouched: MutableState<Boolean>): Boolean = phoneTouched.value

private fun writePhoneTouched(phoneTouched: MutableState<Boolean>, value: Boolean) {
    phoneTouched.value = value
}

private fun readTried(tried: MutableState<Boolean>): Boolean = tried.value

private fun writeTried(tried: MutableState<Boolean>, value: Boolean) {
    tried.value = value
}
