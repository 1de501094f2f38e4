/*
 * Builds the profile and settings screen, where the user can see their avatar, email and tenant
 * name, edit their name and phone, change their photo by camera or gallery, change their password,
 * leave the current company, or delete the account. The screen reads the session, profile and busy
 * flows from the view model and asks it to load the profile once when the screen enters
 * composition. Edits are held in local Compose state that resets whenever the stored profile
 * values change. Each dialog is shown by a boolean flag and closes through a callback that the
 * view model runs on success. Picked photos go through sendPicture, which turns a Uri into a file
 * in a coroutine and hands that file to the view model.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.Graph
import africa.aquaops.tech.data.ProfileView
import africa.aquaops.tech.data.Session
import africa.aquaops.tech.domain.Check
import africa.aquaops.tech.domain.Rules
import africa.aquaops.tech.domain.errorOrNull
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// ── Profile / settings ───────────────────────────────────────

@Composable
internal fun ProfileScreen(vm: AppViewModel, onSwitch: () -> Unit) {
    // Each flow is collected only while the lifecycle is at least STARTED, so these values update
    // the screen only while it is visible.
    val session by vm.session.collectAsStateWithLifecycle()
    val profile by vm.profile.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition, so the profile is reloaded on each visit.
    LaunchedEffect(Unit) { vm.loadProfile() }

    // Prefers the loaded profile's name, then the session user's name, then empty; for example,
    // with no profile yet and a session user named "Ann Lee", this gives "Ann Lee".
    val savedName = profile?.fullName ?: session?.user?.fullName.orEmpty()
    // Keyed on the profile's name, so a newly loaded or saved name replaces any local edit. While
    // the profile is null the key stays null, so a session name that arrives later does not reset
    // the field.
    var name by remember(profile?.fullName) { mutableStateOf(savedName) }
    // Works the same way as the name field, keyed on the stored phone, with blank when the profile
    // has none.
    var phone by remember(profile?.phone) { mutableStateOf(profile?.phone ?: "") }
    // Becomes true after a successful save and goes back to false on any keystroke, which drives
    // the "Saved" label.
    var saved by remember { mutableStateOf(false) }
    var photoMenu by remember { mutableStateOf(false) }
    var passwordDialog by remember { mutableStateOf(false) }
    var leaveDialog by remember { mutableStateOf(false) }
    var deleteDialog by remember { mutableStateOf(false) }
    // Saveable, so a picture taken while the activity is made anew (rotation, reclaim) still lands.
    var cameraFile by rememberSaveable { mutableStateOf<File?>(null) }
    // With no session this is empty, so the company group shows only the leave row.
    val companies = session?.workCompanies ?: emptyList()

    // Avatar pickers — camera (FileProvider) and gallery (Photo Picker).
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile; cameraFile = null
        if (ok && f != null) sendPicture(scope, vm, Uri.fromFile(f))
    }
    // The photo picker returns null when the user backs out, and nothing is sent in that case.
    val pickGallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) sendPicture(scope, vm, uri)
    }

    // These three flags hold errors back until a field has lost focus once or Save has been
    // pressed once.
    var nameTouched by remember { mutableStateOf(false) }
    var phoneTouched by remember { mutableStateOf(false) }
    var tried by remember { mutableStateOf(false) }
    // Length is measured after trimming, so "A " trims to "A" with length 1 and shows the error.
    val nameErr = if ((nameTouched || tried) && name.trim().length < 2) "Enter your full name" else null
    // Phone is optional — only validate the format when a number was actually
    // entered. Blank clears it; a filled-but-wrong number is flagged before Save.
    val phoneErr = if ((phoneTouched || tried) && phone.isNotBlank())
        // Only the error text of the phone check is used here; the Ok value is what Save stores.
        Rules.phone(phone).errorOrNull else null
    // Both inputs are trimmed before comparing, so typing " Ann " when "Ann" is saved counts as no
    // change and leaves Save disabled.
    val changed = name.trim() != savedName || phone.trim() != (profile?.phone ?: "")

    // Only this column scrolls; the dialogs below are drawn outside it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Hero: tap the avatar to change the photo
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The clickable area covers both the avatar and the camera badge, and opens the photo
            // source menu.
            Box(Modifier.clickable { photoMenu = true }) {
                // Passes the name being typed, so the avatar follows unsaved edits and falls back
                // to the email when the name is blank.
                Avatar(name.ifBlank { session?.user?.email.orEmpty() }, profile?.avatarUrl, size = 96.dp)
                // A small circular badge is pinned to the avatar's bottom-right corner.
                Box(
                    Modifier.align(Alignment.BottomEnd).size(30.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(AquaIcons.camera, "Change photo", Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onPrimary)
                }
            }
            Text(session?.user?.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            // Shows empty text when there is no session or tenant.
            Text(session?.tenant?.name.orEmpty(), color = LocalAquaColors.current.textSubtle,
                style = MaterialTheme.typography.bodySmall)
        }

        EmailBanner(vm)

        SettingsGroup("About you") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Input is cut at 120 characters, and any edit clears saved so the button label
                // returns to "Save".
                AquaField(
                    name, { name = it.take(120); saved = false }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Full name") }, error = nameErr,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    onBlur = { nameTouched = true },
                )
                // Phone input is cut at 30 characters and uses the phone keyboard; Done is its IME
                // action because it is the last field.
                AquaField(
                    phone, { phone = it.take(30); saved = false }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone") }, placeholder = { Text("0712 345 678 · optional") },
                    error = phoneErr,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                    onBlur = { phoneTouched = true },
                )
                // The button reads "Saved" only right after a save with nothing edited since, and
                // it is enabled only when something changed and no request is running.
                BigButton(
                    if (saved && !changed) "Saved" else "Save", {
                        // Setting tried makes both errors visible even for fields the user never
                        // focused.
                        tried = true
                        // Blank phone clears it; otherwise it must be a valid number.
                        val phoneOk = if (phone.isBlank()) Check.Ok("") else Rules.phone(phone)
                        // The request is sent only when the trimmed name has at least two
                        // characters and the phone check passed; otherwise the errors shown above
                        // are the only result. A blank phone passes as Ok(""), which clears the
                        // stored number.
                        if (name.trim().length >= 2 && phoneOk is Check.Ok) vm.saveProfile(
                            name.trim(), phoneOk.value) {
                                // On success the phone field takes the checked value, so it shows
                                // exactly what was stored.
                                saved = true; phone = phoneOk.value; Toasts.success("Profile saved")
                            }
                    }, enabled = changed && !busy, loading = busy,
                )
            }
        }

        SettingsGroup("Security") {
            // Opens ChangePasswordDialog, drawn after the column.
            SettingsRow(Icons.Default.Lock, "Change password", onClick = { passwordDialog = true })
        }

        SettingsGroup("Company") {
            // first records whether a row has already been drawn, so a divider goes only between
            // rows; with a single company only the leave row appears and there is no divider.
            var first = true
            if (companies.size > 1) {
                // The switch row appears only with more than one company and shows the current
                // tenant name beside it.
                SettingsRow(AquaIcons.swap, "Switch company", null, session?.tenant?.name, onClick = onSwitch)
                first = false
            }
            val companyName = session?.tenant?.name.orEmpty()
            if (!first) RowDivider()
            // A blank tenant name gives "Leave company".
            SettingsRow(AquaIcons.logout, "Leave ${companyName.ifBlank { "company" }}",
                destructive = true, onClick = { leaveDialog = true })
        }

        SettingsGroup("Danger zone") {
            SettingsRow(Icons.Default.Delete, "Delete account", destructive = true,
                onClick = { deleteDialog = true })
        }
        // Adds room below the last group at the end of the scroll.
        Spacer(Modifier.height(8.dp))
    }

    // Avatar source picker
    if (photoMenu) {
        // Offers camera or gallery; each choice closes the menu before launching its picker.
        AquaDialog(
            onDismiss = { photoMenu = false }, { Text("Profile photo") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    BigButton("Take a photo", {
                        photoMenu = false
                        // Photos go into a "camera" folder in the app cache; mkdirs runs on each
                        // tap and leaves an existing folder in place.
                        val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
                        // A millisecond timestamp keeps each capture's file name distinct.
                        val f = File(dir, "avatar-${System.currentTimeMillis()}.jpg")
                        // The file is stored before launch so the result callback can find it,
                        // even after the activity is recreated.
                        cameraFile = f
                        // FileProvider.getUriForFile needs a provider registered with this
                        // authority whose paths include this folder; otherwise it throws
                        // IllegalArgumentException.
                        takePicture.launch(
                            FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f))
                    })
                    SecondaryButton({
                        photoMenu = false
                        // ImageOnly limits the system photo picker to images.
                        pickGallery.launch(PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }, Modifier.fillMaxWidth().heightIn48()) {
                        Text("Choose from gallery")
                    }
                }
            },
            confirm = {
                AquaTextButton({ photoMenu = false }) { Text("Cancel") }
            },
        )
    }

    // The dialog closes only through its dismiss callback, which clears the flag.
    if (passwordDialog) ChangePasswordDialog(vm) { passwordDialog = false }
    // Leaving does not use the code argument, and done is the dialog's own dismiss, so the dialog
    // closes when the view model reports success.
    if (leaveDialog) PasswordConfirmDialog(
        vm, "Leave ${session?.tenant?.name.orEmpty()}?",
        "You lose access to this company's jobs right away. Your account stays.",
        "Leave", { leaveDialog = false },
    ) { pw, _, done -> vm.leaveCompany(pw, done) }
    // withCode adds the emailed confirmation field, and its value is passed to deleteAccount.
    if (deleteDialog) PasswordConfirmDialog(
        vm, "Delete your account?",
        "Your account is removed and you are signed out everywhere. This cannot be undone here.",
        "Delete account", { deleteDialog = false }, withCode = true,
    ) { pw, code, done -> vm.deleteAccount(pw, code, done) }
}

/**
 * This helper and the read/write helpers below each unwrap or set the value of one state holder
 * and add nothing more.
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
        // Any exception from reading the picture becomes null and leads to the error toast. The
        // coroutine belongs to the screen's scope, so it is cancelled when the screen leaves
        // composition.
        val file = runCatching { Graph.work.avatarFile(uri) }.getOrNull()
        if (file == null) {
            Toasts.error("Could not read that picture", "Try another one.")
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

/** Dialog for changing the account password. */
@Composable
private fun ChangePasswordDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // Plain remember, so all three fields start empty each time the dialog opens and are lost on
    // activity recreation.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    val busy by vm.busy.collectAsStateWithLifecycle()
    // Once true, the dialog swaps its fields for a success message and a single Done button.
    var done by remember { mutableStateOf(false) }
    var tried by remember { mutableStateOf(false) }
    val session by vm.session.collectAsStateWithLifecycle()

    // A mismatch counts only after the repeat field has text; for example, new "abc" and repeat
    // "ab" is a mismatch, while an empty repeat is not.
    val mismatch = again.isNotEmpty() && again != next
    val currentError = if (tried && current.isEmpty()) "Enter your current password" else null
    val nextError =
        if (next.isEmpty()) {
            // An empty new password is flagged only after a confirm attempt, while a non-empty one
            // is checked live on every keystroke.
            if (tried) "Choose a new password" else null
        } else {
            // The account's email and name are handed to the password rules as well.
            val user = session?.user
            Rules.newPassword(next, user?.email, user?.fullName).errorOrNull
        }
    val againError =
        when {
            // A mismatch wins over the empty-field message because it is tested first.
            mismatch -> "The two new passwords are different."
            tried && again.isEmpty() -> "Type the new password again"
            else -> null
        }

    AquaDialog(
        // While a change is in flight the dialog cannot be backed out of.
        onDismiss = { if (!busy) onDismiss() },
        title = { Text(if (done) "Password changed" else "Change password") },
        text = {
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
        confirm = {
            if (done) {
                // Done closes the dialog directly, since no request can be running once done is
                // set.
                AquaTextButton(onClick = onDismiss) { Text("Done") }
            } else {
                AquaTextButton(
                    onClick = {
                        tried = true
                        if (current.isNotEmpty()) {
                            // Strength is checked again here rather than read from nextError,
                            // because an empty new password gives no live error.
                            val user = session?.user
                            val strengthOk =
                                Rules.newPassword(next, user?.email, user?.fullName) is Check.Ok
                            // With repeat non-empty and no mismatch, repeat equals new, so all
                            // three fields agree before the request is sent.
                            if (strengthOk && !mismatch && again.isNotEmpty()) {
                                // The callback runs only on success and keeps the dialog open to
                                // show the signed-out message; on failure the fields stay as
                                // typed.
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
        dismiss = {
            if (!done) {
                // Disabled while busy, matching the guard on onDismiss.
                AquaTextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
            }
        },
    )
}

// State held by the change-password dialog: its three text fields, the busy, done and tried
// flags, and the current session.
private class ChangePwUi(
  val currentState: MutableState<String>, val nextState: MutableState<String>,
  val againState: MutableState<String>, val busyState: State<Boolean>,
  val doneState: MutableState<Boolean>, val triedState: MutableState<Boolean>,
  val sessionState: State<Session>,
)

/**
 * Each extension property reads and writes the matching state holder, so code that uses ChangePwUi
 * can treat the fields as plain variables.
 */
private var ChangePwUi.currentPassword: String
  get() = currentState.value
  set(s) { currentState.value = s }

private var ChangePwUi.nextPassword: String
  get() = nextState.value
  set(s) { nextState.value = s }

private var ChangePwUi.againPassword: String
  get() = againState.value
  set(s) { againState.value = s }

/**
 * This is read-only because busy comes from the view model's flow.
 */
private val ChangePwUi.busy: Boolean
  get() = busyState.value

private var ChangePwUi.done: Boolean
  get() = doneState.value
  set(z) { doneState.value = z }

private var ChangePwUi.tried: Boolean
  get() = triedState.value
  set(z) { triedState.value = z }

/**
 * This is read-only and mirrors the collected session.
 */
private val ChangePwUi.session: Session
  get() = sessionState.value

// Dismissing is ignored while a request is in flight.
private fun ChangePwUi.dismissWhenIdle(onDismiss: () -> Unit) {
  if (!busy) onDismiss()
}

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
    // State starts fresh each time the dialog opens, so a code sent for an earlier attempt is not
    // shown as sent.
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    val busy by vm.busy.collectAsStateWithLifecycle()
    AquaDialog(
        onDismiss = { if (!busy) onDismiss() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(body)
                // Next moves focus on to the code field when one follows; otherwise Done ends
                // input.
                AquaPasswordField(
                    value = password,
                    onValueChange = { password = it },
                    label = "Your password",
                    imeAction = if (withCode) ImeAction.Next else ImeAction.Done,
                )
                if (withCode) {
                    // Code input is cut at 12 characters.
                    AquaField(
                        value = code,
                        onValueChange = { code = it.take(12) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Confirmation code") },
                        supporting = { if (sent) Text("Code sent") },
                        singleLine = true,
                    )
                    // sent becomes true only in the success callback, and it also disables
                    // nothing; the button is disabled only while a request is running.
                    AquaTextButton(
                        onClick = {
                            vm.sendDeleteCode { sent = true; Toasts.success("Code sent", "Check your email.") }
                        },
                        enabled = !busy,
                    ) {
                        // After the first successful send the label changes to "Resend code".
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
                // The button above is enabled only with a non-empty password and, when a code is
                // asked for, at least six characters of code; for example, "12345" keeps it
                // disabled. It closes the dialog only through the done callback that it passes to
                // run.
                Text(action)
            }
        },
        dismiss = { AquaTextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } },
    )
}

/**
 * These helpers read or set one state value each, with no other logic.
 */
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
 * Unlike its siblings, this helper is internal, so code elsewhere in the module can call it.
 */
internal fun readSent(sent: MutableState<Boolean>): Boolean {
    return sent.value
}

private fun writeSent(sent: MutableState<Boolean>, value: Boolean) {
    sent.value = value
}

// The dialog can only be dismissed while no request is in progress.
private fun dismissUnlessBusy(onDismiss: () -> Unit, busy: State<Boolean>) {
    // Reads busy through readBusy at the moment of dismissal, so a request that starts earlier
    // blocks closing.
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
    withCode: Boolean,
    onConfirm: (String, String, () -> Unit) -> Unit
) {
    // The arguments are forwarded in order; message, confirmText and onConfirm become body, action
    // and run.
    PasswordConfirmDialog(vm, title, message, confirmText, onDismiss, withCode, onConfirm)
}

// Recomposition restart entry for ProfileScreen.
@Composable
private fun restartProfileScreen(vm: AppViewModel, onSwitch: () -> Unit) {
    ProfileScreen(vm, onSwitch)
}
