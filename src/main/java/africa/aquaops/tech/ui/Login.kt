/*
 * Renders the sign-in screens and sends the user's actions to AppViewModel. LoginScreen reads the
 * login state, the forgot-password result and its busy flag from the view model. It keeps form
 * text and "touched" or "submitted" flags in saveable state, and calls signIn, submitCode,
 * signInWithGoogle or forgotPassword only after its own checks pass. When state.challenge is
 * non-null, the card swaps the email form for a code-entry step. SuspendedScreen shows a message
 * held in Graph, with buttons to check access again or sign out. OrDivider and GoogleMark are
 * drawn helpers for the Google button.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.BuildConfig
import africa.aquaops.tech.Graph
import africa.aquaops.tech.domain.Check
import africa.aquaops.tech.domain.Rules
import africa.aquaops.tech.domain.errorOrNull
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun LoginScreen(vm: AppViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    // state.busy and state.challenge decide which controls show and whether they accept taps.
    val state by vm.login.collectAsStateWithLifecycle()
    val forgot by vm.forgot.collectAsStateWithLifecycle()
    val forgotBusy by vm.forgotBusy.collectAsStateWithLifecycle()

    // rememberSaveable keeps these values across configuration changes and saved-state recreation,
    // so typed text and error flags survive a rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var forgotOpen by rememberSaveable { mutableStateOf(false) }

    // Inline errors show only after the user has touched a field or tried to submit,
    // not on the empty first render.
    var emailTouched by rememberSaveable { mutableStateOf(false) }
    var passwordTouched by rememberSaveable { mutableStateOf(false) }
    var submitted by rememberSaveable { mutableStateOf(false) }
    var codeSubmitted by rememberSaveable { mutableStateOf(false) }

    // With neither flag set this is always null, whatever the text holds. Once either flag is set,
    // Rules.email decides, and errorOrNull turns a passing check into null.
    val emailError = if (emailTouched || submitted) Rules.email(email).errorOrNull else null
    // The password is only checked for emptiness here, not through Rules. Any non-empty value
    // passes, and the server decides the rest.
    val passwordError = if (
        (submitted || passwordTouched) && password.isEmpty()
    ) {
        "Enter your password"
    } else {
        null
    }

    // Shared by the button and the keyboard's Done action. submitted is set first, so a failed
    // attempt still reveals both inline errors. signIn runs only when the email check is Ok and
    // the password is non-empty.
    val submit: () -> Unit = {
        submitted = true
        if (Rules.email(email) is Check.Ok && password.isNotEmpty()) vm.signIn(email, password)
    }

    // The system-bar and keyboard insets are applied before verticalScroll. The scrolling area
    // therefore excludes those regions, and fields can scroll above an open keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Eyebrow("Tideway · Technician")
        Spacer(Modifier.height(6.dp))
        Text("Sign in", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(20.dp))

        // Notice shown before sign-in; closing it bumps the tick so the notice is looked up again.
        val notices by Graph.updates.notices.collectAsStateWithLifecycle()
        // Part of the remember key below. Without it, closing a notice would not re-run
        // noticeForSignIn unless the notices flow also emitted.
        var noticeTick by rememberSaveable { mutableStateOf(0) }
        val notice = remember(notices, noticeTick) { Graph.updates.noticeForSignIn() }
        if (notice != null) {
            // closeNotice runs before the tick changes, so the lookup on the next composition
            // already sees the notice as closed.
            NoticeCard(notice, onClose = { Graph.updates.closeNotice(notice.id); noticeTick++ })
            Spacer(Modifier.height(14.dp))
        }

        AquaCard {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                if (state.challenge == null) {
                    AquaField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text("Email") },
                        error = emailError,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                        onBlur = { if (email.isNotEmpty()) emailTouched = true },
                    )
                    AquaPasswordField(
                        value = password,
                        onValueChange = { password = it },
                        label = "Password",
                        error = passwordError,
                        imeAction = ImeAction.Done,
                        onDone = submit,
                        onBlur = { if (password.isNotEmpty()) passwordTouched = true },
                    )
                    BigButton(
                        text = "Sign in",
                        onClick = submit,
                        loading = state.busy,
                        enabled = !state.busy,
                    )

                    // Google sign-in, shown only when a client id is available.
                    val googleClientId by vm.googleClientId.collectAsStateWithLifecycle()
                    // The composition's context is captured here and passed to signInWithGoogle
                    // when the button is tapped.
                    val activity = LocalContext.current
                    // Keyed on Unit, this runs once each time this branch enters composition.
                    // Moving to the code step and cancelling back re-enters it, so loadProviders
                    // runs again.
                    LaunchedEffect(Unit) {
                        vm.loadProviders()
                    }
                    // While googleClientId is null, neither the divider nor the Google button is
                    // composed.
                    if (googleClientId != null) {
                        OrDivider()
                        SecondaryButton(
                            onClick = { vm.signInWithGoogle(activity) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                        ) {
                            GoogleMark()
                            Spacer(Modifier.width(10.dp))
                            Text("Continue with Google")
                        }
                    }

                    // Clearing the previous result first makes the dialog open on the input form
                    // instead of an old message.
                    AquaTextButton(
                        onClick = {
                            vm.forgot.value = null
                            forgotOpen = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Forgot password?")
                    }
                } else {
                    // Two-step verification challenge.
                    Text("Two-step verification", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Enter the 6-digit code from your authenticator app, or a recovery code.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The code step has its own flag, so a submit of the email form flags nothing
                    // here. Cancel resets both along with the code.
                    val codeError = if (codeSubmitted && code.isBlank()) "Enter the code" else null
                    AquaField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("Code") },
                        error = codeError,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        singleLine = true,
                    )
                    BigButton(
                        text = "Verify",
                        onClick = {
                            codeSubmitted = true
                            if (code.isNotBlank()) vm.submitCode(code)
                        },
                        loading = state.busy,
                        enabled = !state.busy,
                    )
                    // Resetting submitted means that, back on the email form, its errors depend
                    // only on the touched flags again. emailTouched and passwordTouched are kept.
                    AquaTextButton(
                        onClick = {
                            vm.cancelCode()
                            code = ""
                            submitted = false
                            codeSubmitted = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Cancel")
                    }
                }
            }
        }

        // BuildConfig.DEBUG is a build-time constant, so release builds never show this footer.
        if (BuildConfig.DEBUG) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Debug build · https://api.dev.tideway.example",
                color = LocalAquaColors.current.textSubtle,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // Forgot-password dialog; it cannot be dismissed while the request is in flight.
    if (forgotOpen) {
        // These states live inside the if block and are dropped when forgotOpen turns false.
        // Reopening therefore seeds addr from the current email again and clears tried.
        var addr by rememberSaveable { mutableStateOf(email) }
        var tried by rememberSaveable { mutableStateOf(false) }
        // Errors appear only after a blur on non-empty text or a Send tap. Until then an invalid
        // address shows no message.
        val addrError = if (tried) Rules.email(addr).errorOrNull else null
        // Tapping outside or pressing back is ignored while forgotBusy is true, so the dialog
        // stays open until the request settles.
        AquaDialog(
            onDismiss = { if (!forgotBusy) forgotOpen = false },
            title = { Text("Reset password") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // null means no result yet, so the input form shows. Any non-null value is
                    // shown as the message, confirm becomes Done, and the Cancel button is left
                    // out.
                    if (forgot == null) {
                        Text("We will email you a link to choose a new password.")
                        AquaField(
                            value = addr,
                            onValueChange = { addr = it },
                            label = { Text("Email") },
                            error = addrError,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            singleLine = true,
                            onBlur = { if (addr.isNotEmpty()) tried = true },
                        )
                    } else {
                        // A delegated local cannot be smart-cast, so the elvis supplies the
                        // non-null String that Text needs.
                        Text(forgot ?: "")
                    }
                }
            },
            confirm = {
                if (forgot == null) {
                    AquaTextButton(
                        onClick = {
                            tried = true
                            if (Rules.email(addr) is Check.Ok) vm.forgotPassword(addr)
                        },
                        loading = forgotBusy,
                    ) {
                        Text("Send link")
                    }
                } else {
                    AquaTextButton(onClick = { forgotOpen = false }) {
                        Text("Done")
                    }
                }
            },
            dismiss = {
                if (forgot == null) {
                    AquaTextButton(
                        onClick = { forgotOpen = false },
                        enabled = !forgotBusy,
                    ) {
                        Text("Cancel")
                    }
                }
            },
        )
    }
}

/** Shown while access is paused; lets the user check again or sign out. */
@Composable
fun SuspendedScreen(vm: AppViewModel) {
    // A null message renders as empty text, while the heading and buttons still show.
    val msg by Graph.suspendedMessage.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Eyebrow("Access paused")
        Spacer(Modifier.height(6.dp))
        Text("You cannot work here right now", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(10.dp))
        Text(
            msg ?: "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(20.dp))
        // Each tap calls checkAccess again. This screen keeps no busy flag, so repeated taps are
        // not blocked here.
        BigButton(text = "Check again", onClick = { vm.checkAccess() })
        Spacer(Modifier.height(10.dp))
        AquaTextButton(
            onClick = { vm.signOut() },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Sign out")
        }
    }
}

/** A hairline "or" divider between the email form and the Google button. */
@Composable
private fun OrDivider() {
    // Both dividers take weight 1f, so they split the width left over after the padded "or" label
    // equally.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(
            modifier = Modifier.weight(1f),
        )
        Text(
            "or",
            color = LocalAquaColors.current.textSubtle,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        HorizontalDivider(
            modifier = Modifier.weight(1f),
        )
    }
}

/** A recognisable Google mark (four quadrant arcs plus a bar), no artwork asset needed. */
@Composable
private fun GoogleMark() {
    Canvas(modifier = Modifier.size(18.dp)) {
        // On the 18dp canvas, stroke is 3.6dp and the arc box is 14.4dp, inset by 1.8dp. Since a
        // stroke is centred on its path, the outer edge touches the canvas edges. size.width
        // serves as both sides because the canvas is square.
        val stroke = size.width * 0.2f
        val arcSize = androidx.compose.ui.geometry.Size(
            size.width - stroke,
            size.width - stroke,
        )
        val origin = Offset(stroke / 2f, stroke / 2f)
        fun arc(color: Long, start: Float, sweep: Float) {
            drawArc(
                color = androidx.compose.ui.graphics.Color(color),
                startAngle = start,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = origin,
                size = arcSize,
                style = androidx.compose.ui.graphics.drawscope.Stroke(width = stroke),
            )
        }
        // Each start angle is 70 degrees below the previous one and each arc sweeps 70, so
        // together they cover -10 to 270. That leaves an 80-degree gap from the top round to just
        // above the right-hand side, where zero degrees points right and angles run clockwise.
        arc(0xFFEA4335, 200f, 70f)
        arc(0xFFFBBC05, 130f, 70f)
        arc(0xFF34A853, 60f, 70f)
        arc(0xFF4285F4, -10f, 70f)
        // The bar runs from the centre to the arc's centre line on the right at mid-height, using
        // the same stroke width as the arcs.
        drawLine(
            color = androidx.compose.ui.graphics.Color(0xFF4285F4),
            start = Offset(size.width * 0.5f, size.width * 0.5f),
            end = Offset(size.width - stroke / 2f, size.width * 0.5f),
            strokeWidth = stroke,
        )
    }
}
