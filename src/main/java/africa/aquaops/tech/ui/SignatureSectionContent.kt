/*
 * Handles a client signing off on a job. SignatureSection shows the sign-off state in a card: a
 * queued signature upload wins over a recorded signature, and if there is neither it shows a "not
 * signed" prompt. It can also open a full-screen dialog. In the dialog, SignaturePad records
 * finger strokes into a shared SignatureState, and the user enters a required name and an optional
 * role. Saving renders the strokes to PNG and hands them to ChecklistState.sign through
 * submitSignature on a coroutine. The saving flag is set before the launch and cleared in finally;
 * while it is set, the save button is disabled and dismiss requests are ignored.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.data.JobBundle
import africa.aquaops.tech.data.JobDto
import africa.aquaops.tech.data.TenantConfig
import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. Every MutableState and the pad are owned by SignatureSection, so
 * edits here are read there and survive recomposition of this content.
 */
@Composable
private fun SignatureSectionContent(
    job: JobDto,
    pad: SignatureState,
    scope: CoroutineScope,
    checklist: ChecklistState,
    name: MutableState<String>,
    tried: MutableState<Boolean>,
    role: MutableState<String>,
    saving: MutableState<Boolean>,
    open: MutableState<Boolean>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Eyebrow(job.number)
        Text("Client signature", style = MaterialTheme.typography.headlineMedium)
        Text("Hand the phone to the client. They sign in the box.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        SignaturePad(pad)
        SecondaryButton(onClick = { pad.clear() }, modifier = Modifier.heightIn48()) { Text("Clear") }
        // The name is capped at 200 characters as it is typed. Its error appears only once tried
        // is set by a save attempt, so an untouched field is not flagged.
        AquaField(name.value, { name.value = it.take(200) }, modifier = Modifier.fillMaxWidth(), label = { Text("Print name on the checklist") }, error = if (tried.value && name.value.isBlank()) "Enter the signer's name" else null, singleLine = true)
        // The role is optional and capped at 100 characters. Unlike the name, it is passed on
        // untrimmed.
        AquaField(role.value, { role.value = it.take(100) }, modifier = Modifier.fillMaxWidth(), label = { Text("Role / authorised on site") }, singleLine = true)
        // A signer's name is required; the error above only shows after the first save attempt.
        BigButton("Save signature", onClick = { tried.value = true; if (name.value.isNotBlank()) { val png = pad.toPng(); val n = name.value.trim(); val r = role.value; saving.value = true; scope.launch { submitSignature(job, png, n, r, checklist, open, saving) } } }, enabled = !saving.value && !pad.isEmpty, loading = saving.value)
        AquaTextButton(onClick = { open.value = false }, modifier = Modifier.fillMaxWidth().heightIn48()) { Text("Cancel") }
    }
}

/**
 * On success it closes the dialog and confirms with a toast. On any Exception it toasts the
 * message, or a fallback if the message is null, and leaves the dialog open for a retry. The
 * finally block clears saving in both cases, which re-enables the save button and dismissal.
 */
private suspend fun submitSignature(job: JobDto, png: ByteArray, name: String, role: String, checklist: ChecklistState, open: MutableState<Boolean>, saving: MutableState<Boolean>) {
    try {
        checklist.sign(job, png, name, role)
        open.value = false
        showAquaToast("Job signed and closed.")
    } catch (e: Exception) { showAquaToast(e.message ?: "Could not save signature.") } finally { saving.value = false }
}

/** Shows a short message as a toast. */
internal fun showAquaToast(text: String) = Toasts.show(ToastKind.INFO, text)

/** The strokes drawn on a [SignaturePad], in pad pixels. */
@Stable
class SignatureState {
    // Each entry is one continuous drag, as points in pad pixels. Because this is a snapshot state
    // list, replacing an entry makes the Canvas redraw.
    internal val strokes = mutableStateListOf<List<Offset>>()
    // Written by onSizeChanged, so it stays zero until the pad has been laid out.
    internal var size = IntSize.Zero
    // Starts at 6px and is replaced by 3dp in pixels once pointer input starts. At density 2 both
    // values give 6px. toPng reads the same value, so the export matches the on-screen stroke
    // width.
    internal var strokePx = 6f

    val isEmpty: Boolean get() = strokes.isEmpty()

    fun clear() = strokes.clear()

    /** Black strokes on white at the pad's size, as PNG bytes. */
    fun toPng(): ByteArray {
        // Dimensions are clamped to at least 1 because createBitmap rejects zero sizes. An
        // unmeasured pad therefore exports a blank 1x1 image.
        val bmp = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        canvas.drawColor(android.graphics.Color.WHITE)
        val paint = Paint().apply {
            color = android.graphics.Color.BLACK; strokeWidth = strokePx; style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; isAntiAlias = true
        }
        strokes.forEach { line ->
            val path = android.graphics.Path()
            // The first point starts the path, and each later point adds a straight segment to it.
            line.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
            // A tap leaves a single point, drawn as a dot.
            if (line.size == 1) canvas.drawPoint(line[0].x, line[0].y, paint) else canvas.drawPath(path, paint)
        }
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The pixels are already encoded into out, so the bitmap's native memory is freed before
        // the bytes are returned.
        bmp.recycle()
        return out.toByteArray()
    }
}

/** A white box the client signs in with a finger. */
@Composable
fun SignaturePad(state: SignatureState) {
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, LocalAquaColors.current.borderSoft, RoundedCornerShape(12.dp))
            .onSizeChanged { state.size = it }
            .pointerInput(state) {
                // This is set inside the pointer scope because dp-to-pixel conversion needs the
                // density that this scope provides.
                state.strokePx = 3.dp.toPx()
                // A drag start adds a new stroke containing its first point. Each move replaces
                // the last stroke with a new list that has the position appended, so the state
                // list sees a change. Consuming the change keeps the scrolling Column from
                // treating the drag as a scroll.
                detectDragGestures(
                    onDragStart = { state.strokes.add(listOf(it)) },
                    onDrag = { change, _ ->
                        change.consume()
                        state.strokes[state.strokes.lastIndex] = state.strokes.last() + change.position
                    },
                )
            },
    ) {
        // Strokes are drawn in the order they were made, each as one path built from its points.
        state.strokes.forEach { line ->
            val path = Path()
            line.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
            drawPath(path, Color.Black, style = Stroke(width = state.strokePx))
        }
    }
}

/**
 * The client's sign-off: who signed and when, a queued signature still to upload, and, when
 * [enabled], the button that opens the signing sheet.
 */
@Composable
fun SignatureSection(cfg: TenantConfig, job: JobDto, b: JobBundle?, enabled: Boolean, checklist: ChecklistState) {
    val scope = rememberCoroutineScope()
    val open = remember { mutableStateOf(false) }
    // Only a signature flagged as current counts; a null bundle means no signature.
    val current = b?.signatures?.firstOrNull { it.current }
    // Takes the most recent queued upload of kind "signature". Its presence decides the status
    // line and the button text.
    val waiting = b?.uploads?.lastOrNull { it.kind == "signature" }
    // True only if the job's service type is found in the config and requires a signature. An
    // unknown type counts as not required.
    val needed = cfg.serviceTypes.firstOrNull { it.key == job.serviceType }?.requiresSignature == true
    AquaCard {
        Eyebrow("Client signature")
        // A pending upload is checked first, so a fresh re-sign shows instead of an older current
        // signature.
        when {
            waiting != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Signed by ${waiting.signerName}, waiting to upload.", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                if (waiting.state == "failed") Badge("Not sent", "danger") else WaitingMark()
            }
            // A blank role is turned into null and dropped. Cutting signedAt to 16 characters and
            // swapping T for a space turns yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd HH:mm.
            current != null -> Text(
                listOfNotNull("Signed by ${current.signerName}", current.signerRole?.takeIf { it.isNotBlank() }, current.signedAt.take(16).replace('T', ' '))
                    .joinToString(" \u00b7 "),
                style = MaterialTheme.typography.bodyLarge,
            )
            else -> Text(
                if (needed) "Not signed yet. This job needs the client's signature." else "Not signed yet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // When enabled is false, the button that opens the sheet is hidden, but the status above
        // still shows.
        if (enabled) {
            SecondaryButton({ open.value = true }, Modifier.fillMaxWidth().heightIn48().padding(top = 8.dp)) {
                Text(if (current != null || waiting != null) "Sign again" else "Get the client's signature")
            }
        }
    }
    if (open.value) {
        // Fresh pad and fields each time the sheet opens; the name starts from the checklist's signer.
        val pad = remember { SignatureState() }
        val name = remember { mutableStateOf(checklist.signedBy) }
        val role = remember { mutableStateOf("") }
        val tried = remember { mutableStateOf(false) }
        val saving = remember { mutableStateOf(false) }
        // Dismissing by back press or outside tap is blocked while saving, so a running save
        // cannot lose its dialog. Turning off the platform default width lets the Surface fill the
        // screen.
        Dialog(onDismissRequest = { if (!saving.value) open.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                // The scope comes from rememberCoroutineScope in SignatureSection, not from the
                // dialog. This lets the save coroutine close the dialog and still finish its toast
                // and saving reset.
                SignatureSectionContent(job, pad, scope, checklist, name, tried, role, saving, open)
            }
        }
    }
}
