package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.Check
import africa.aquaops.tech.domain.Rules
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

// ── Profile / settings ───────────────────────────────────────

@Composable
internal fun ProfileScreen(vm: AppViewModel, onSwitch: () -> Unit) {
    val s by vm.session.collectAsStateWithLifecycle()
    val profile by vm.profile.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Runs once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.loadProfile() }

    // Until the profile loads, the session user's name stands in, and then an empty string.
    val savedName = profile?.fullName ?: s?.user?.fullName.orEmpty()
    // Keyed on the loaded name, so a fresh profile from loadProfile or a save replaces any unsaved
    // edit in the field.
    var name by remember(profile?.fullName) { mutableStateOf(savedName) }
    // Keyed the same way: the field is reset whenever the stored phone changes.
    var phone by remember(profile?.phone) { mutableStateOf(profile?.phone ?: "") }
    var saved by remember { mutableStateOf(false) }
    var photoMenu by remember { mutableStateOf(false) }
    var passwordDialog by remember { mutableStateOf(false) }
    var leaveDialog by remember { mutableStateOf(false) }
    var deleteDialog by remember { mutableStateOf(false) }
    var cameraFile by remember { mutableStateOf<File?>(null) }
    val companies = s?.workCompanies ?: emptyList()

    // Avatar pickers — camera (FileProvider) and gallery (Photo Picker).
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = cameraFile; cameraFile = null
        // The file reference is cleared before checking the result, so a cancelled capture leaves
        // nothing behind. The picture is read back from the local file, not through the content
        // URI given to the camera.
        if (ok && f != null) scope.sendPicture(vm, Uri.fromFile(f))
    }
    val pickGallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.sendPicture(vm, uri)
    }

    var nameTouched by remember { mutableStateOf(false) }
    var phoneTouched by remember { mutableStateOf(false) }
    var tried by remember { mutableStateOf(false) }
    // Errors stay hidden until the field loses focus or Save is pressed. A name needs at least 2
    // characters after trimming.
    val nameErr = if ((nameTouched || tried) && name.trim().length < 2) "Enter your full name" else null
    // Phone is optional — only validate the format when a number was actually
    // entered. Blank clears it; a filled-but-wrong number is flagged before Save.
    val phoneErr = if ((phoneTouched || tried) && phone.isNotBlank())
        Rules.phone(phone).errorOrNull else null
    // Both sides are compared after trimming, so adding only spaces does not enable Save. For
    // example, typing "Ann Lee " over a saved "Ann Lee" counts as unchanged.
    val changed = name.trim() != savedName || phone.trim() != (profile?.phone ?: "")

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Hero: tap the avatar to change the photo
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(Modifier.clickable { photoMenu = true }) {
                // With a blank name, the email is used instead.
                Avatar(name.ifBlank { s?.user?.email.orEmpty() }, profile?.avatarUrl, size = 96.dp)
                Box(
                    Modifier.align(Alignment.BottomEnd).size(30.dp).clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(AquaIcons.camera, "Change photo", Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onPrimary)
                }
            }
            Text(s?.user?.email.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            Text(s?.tenant?.name.orEmpty(), color = LocalAquaColors.current.textSubtle,
                style = MaterialTheme.typography.bodySmall)
        }

        EmailBanner(vm)

        SettingsGroup("About you") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Input is capped at 120 characters.
                AquaField(
                    name, { name = it.take(120); saved = false }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Full name") }, error = nameErr,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    onFocusLost = { nameTouched = true },
                )
                // Input is capped at 30 characters.
                AquaField(
                    phone, { phone = it.take(30); saved = false }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone") }, placeholder = { Text("0712 345 678 · optional") },
                    error = phoneErr,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                    onFocusLost = { phoneTouched = true },
                )
                // "Saved" shows only until the next edit. Every keystroke resets saved, and the
                // button is enabled only while there are unsaved changes and no request is
                // running.
                BigButton(
                    if (saved && !changed) "Saved" else "Save", {
                        // Forces both errors to show even for fields the user never focused.
                        tried = true
                        // Blank phone clears it; otherwise it must be a valid number.
                        val phoneOk = if (phone.isBlank()) Check.Ok("") else Rules.phone(phone)
                        // A blank phone is sent as an empty string, which clears it. Otherwise the
                        // value returned by Rules.phone is sent, not the raw text.
                        if (name.trim().length >= 2 && phoneOk is Check.Ok) vm.saveProfile(
                            name.trim(), phoneOk.value) {
                                // The field is overwritten with the value that was sent, so it
                                // shows the form that was stored.
                                saved = true; phone = phoneOk.value; Toasts.success("Profile saved")
                            }
                    }, enabled = changed && !busy, loading = busy,
                )
            }
        }

        SettingsGroup("Security") {
            SettingsRow(Icons.Default.Lock, "Change password", onClick = { passwordDialog = true })
        }

        SettingsGroup("Company") {
            var first = true
            // Switching is offered only when there is more than one company to switch to.
            if (companies.size > 1) {
                SettingsRow(AquaIcons.swap, "Switch company", null, s?.tenant?.name, onClick = onSwitch)
                first = false
            }
            val cn = s?.tenant?.name.orEmpty()
            // The divider is drawn only when a row sits above Leave, so a lone Leave row has no
            // leading divider.
            if (!first) RowDivider()
            // Falls back to "Leave company" when the tenant has no name.
            SettingsRow(AquaIcons.logout, "Leave ${cn.ifBlank { "company" }}",
                destructive = true, onClick = { leaveDialog = true })
        }

        SettingsGroup("Danger zone") {
            SettingsRow(Icons.Default.Delete, "Delete account", destructive = true,
                onClick = { deleteDialog = true })
        }
        Spacer(Modifier.height(8.dp))
    }

    // Avatar source picker
    if (photoMenu) {
        AquaDialog(
            onDismiss = { photoMenu = false }, { Text("Profile photo") },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    BigButton("Take a photo", {
                        photoMenu = false
                        // mkdirs is needed before the camera app can write into this folder. The
                        // timestamp gives each capture its own file name.
                        val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
                        val f = File(dir, "avatar-${System.currentTimeMillis()}.jpg")
                        // Must be set before launching, because the result callback only receives
                        // a success flag and looks up the file here.
                        cameraFile = f
                        // getUriForFile throws unless a FileProvider with this authority is
                        // declared and its paths cover cacheDir/camera.
                        takePicture.launch(
                            FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f))
                    })
                    SecondaryButton({
                        photoMenu = false
                        pickGallery.launch(PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }, Modifier.fillMaxWidth().heightIn48()) {
                        Text("Choose from gallery")
                    }
                }
            },
            actions = {
                AquaTextButton({ photoMenu = false }) { Text("Cancel") }
            },
        )
    }

    if (passwordDialog) ChangePasswordDialog(vm) { passwordDialog = false }
    if (leaveDialog) PasswordConfirmDialog(
        vm, "Leave ${s?.tenant?.name.orEmpty()}?",
        "You lose access to this company's jobs right away. Your account stays.",
        "Leave", { leaveDialog = false },
    ) { pw, _, done -> vm.leaveCompany(pw, done) }
    if (deleteDialog) PasswordConfirmDialog(
        vm, "Delete your account?",
        "Your account is removed and you are signed out everywhere. This cannot be undone here.",
        "Delete account", { deleteDialog = false }, destructive = true,
    ) { pw, code, done -> vm.deleteAccount(pw, code, done) }
}

@Composable
private fun ChangePasswordDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    val busy by vm.busy.collectAsStateWithLifecycle()
    var cur by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    // No error is shown while the field is empty. The Change button stays disabled until the
    // minimum length is reached.
    val nextErr = if (next.isNotEmpty() && next.length < FormRules.MIN_PASSWORD)
        "At least ${FormRules.MIN_PASSWORD} characters" else null
    AquaDialog(
        onDismiss = onDismiss, title = "Change password",
        body = "Use a password you do not use anywhere else.",
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AquaField(cur, { cur = it }, label = "Current password", isPassword = true,
                    imeAction = ImeAction.Next)
                AquaField(next, { next = it }, label = "New password", isPassword = true,
                    error = nextErr, helper = "Minimum ${FormRules.MIN_PASSWORD} characters",
                    imeAction = ImeAction.Done)
            }
        },
        actions = {
            AquaTextButton(onDismiss, "Cancel")
            AquaTextButton({ vm.changePassword(cur, next, onDismiss) },
                "Change", enabled = cur.isNotEmpty() && next.length >= FormRules.MIN_PASSWORD && !busy)
        },
    )
}

/**
 * Delete/leave confirmation that asks for the user's password.
 */
@Composable
private fun PasswordConfirmDialog(
    vm: AppViewModel,
    title: String,
    body: String,
    actionLabel: String,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    onConfirm: (password: String, code: String, done: () -> Unit) -> Unit,
) {
    val busy by vm.busy.collectAsStateWithLifecycle()
    var password by remember { mutableStateOf("") }

    // The view model receives onDismiss as its done callback, so the dialog is closed by the
    // action it triggers.
    AquaDialog(
        onDismiss = onDismiss, title = title, body = body,
        content = {
            AquaField(password, { password = it }, label = "Your password",
                isPassword = true, imeAction = ImeAction.Done)
        },
        actions = {
            AquaTextButton(onDismiss, "Cancel")
            AquaTextButton(
                { onConfirm(password, "", onDismiss) },
                actionLabel,
                enabled = password.isNotEmpty() && !busy,
                danger = destructive,
            )
        },
    )
}
