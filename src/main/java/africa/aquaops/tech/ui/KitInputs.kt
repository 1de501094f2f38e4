/*
 * Text fields, buttons, pickers, toggles and a press-scale modifier, built as thin layers over
 * Material3. The two text fields share blurWatch, which reports focus loss only after the field
 * has been focused. AquaTextButton, BigButton and SecondaryButton share Busy and all compute
 * enabled as enabled && !loading. Open menus and password visibility are held in remembered state
 * inside each composable, so they reset when the composable leaves composition. Every selection
 * and value flows back to the caller through callbacks, and the caller passes the new value back
 * in.
 */
package africa.aquaops.tech.ui

import africa.aquaops.tech.domain.Move
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Inputs and buttons. Every button with [loading] shows a spinner and ignores taps until it is
 * done.
 */

/** Calls [onBlur] when the field loses focus after having had it. */
private fun Modifier.blurWatch(onBlur: (() -> Unit)?): Modifier =
    if (onBlur == null) this else composed {
        // `had` is remembered per modified element, which is why the modifier is built with
        // composed.
        var had by remember { mutableStateOf(false) }
        onFocusChanged {
            // onFocusChanged also fires once with the unfocused state when the field first
            // appears. Checking `had` keeps that first event from counting as a blur. For example:
            // appear (had false, no call), focus (had true), leave (call, had false).
            if (had && !it.isFocused) onBlur()
            had = it.isFocused
        }
    }

/** Outlined text field. An [error] replaces the [supporting] line and marks the field. */
@Composable
fun AquaField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    supporting: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    error: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
    minLines: Int = 1,
    onBlur: (() -> Unit)? = null,
) {
    // Only the focus-watching modifier is added to the caller's modifier. Every other argument is
    // passed straight to OutlinedTextField, apart from the error handling below.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.blurWatch(onBlur),
        enabled = enabled,
        label = label,
        placeholder = placeholder,
        trailingIcon = trailing,
        supportingText = if (error != null) { { Text(error) } } else supporting,
        isError = error != null,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = minLines,
        shape = mdShape(),
    )
}

/** Full-width password field with a show/hide toggle. */
@Composable
fun AquaPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String? = null,
    imeAction: ImeAction = ImeAction.Next,
    onDone: (() -> Unit)? = null,
    onBlur: (() -> Unit)? = null,
) {
    // Visibility is local to this field and starts hidden. It is not saved across configuration
    // changes, because the state is remember, not rememberSaveable.
    var shown by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().blurWatch(onBlur),
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { shown = !shown }) {
                // The icon and description show the action a tap will take, not the current state.
                Icon(
                    if (shown) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (shown) "Hide password" else "Show password",
                )
            }
        },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = onDone?.let { done -> { done() } }),
        singleLine = true,
        shape = mdShape(),
    )
}

/**
 * Busy is declared on RowScope so it can only be placed inside a button's row content, in front of
 * the label.
 */
@Composable
private fun RowScope.Busy(loading: Boolean) {
    if (loading) {
        // The spinner takes LocalContentColor, so it matches the button's text colour, including
        // the disabled colour it gets while loading.
        Spinner(16.dp, LocalContentColor.current)
        Spacer(Modifier.width(8.dp))
    }
}

@Composable
fun AquaTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    destructive: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Destructive text buttons take colorScheme.error for their content, not the app's danger
    // colour that SettingsRow uses.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !loading,
        shape = mdShape(),
        colors = if (destructive) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
        else ButtonDefaults.textButtonColors(),
    ) {
        Busy(loading)
        content()
    }
}

/** The main action of a screen: filled, full width. */
@Composable
fun BigButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) {
    // BigButton puts its spinner before the text and stays at least 52dp tall, so its height
    // doesn't jump when loading starts.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = enabled && !loading,
        shape = mdShape(),
    ) {
        Busy(loading)
        Text(text)
    }
}

@Composable
fun SecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    border: BorderStroke = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    content: @Composable RowScope.() -> Unit,
) {
    // The default border is the outline colour, read from MaterialTheme where the button is
    // called. Callers can pass any BorderStroke instead.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !loading,
        shape = mdShape(),
        border = border,
    ) {
        Busy(loading)
        content()
    }
}

/** Full-width button; [inverted] gives the outlined form. */
@Composable
fun AquaButton(text: String, onClick: () -> Unit, inverted: Boolean = false) {
    // AquaButton has no loading or enabled parameter, so it is always clickable.
    val modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
    if (inverted) OutlinedButton(onClick, modifier, shape = mdShape()) { Text(text) }
    else Button(onClick, modifier, shape = mdShape()) { Text(text) }
}

@Composable
fun AquaIconButton(icon: ImageVector, onClick: () -> Unit, contentDescription: String?) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription) }
}

/**
 * Pill-shaped primary button. [deep] uses the full primary colour instead of the soft one;
 * [fill] paints the background instead of an outline.
 */
@Composable
fun PrimaryPillButton(
    text: String,
    onClick: () -> Unit,
    deep: Boolean = false,
    fill: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // deep picks the full primary pair, and the default picks the soft pair.
    val colors = LocalAquaColors.current
    val main = if (deep) MaterialTheme.colorScheme.primary else colors.primarySoft
    val on = if (deep) MaterialTheme.colorScheme.onPrimary else colors.primarySoftText
    val shape = RoundedCornerShape(50)
    // Filled buttons paint `main` behind `on`. Outlined buttons always draw a `main` border. Their
    // text is `main` when deep and the soft text colour otherwise, so a soft outline never writes
    // soft text on a soft tint.
    if (fill) {
        Button(onClick, modifier, shape = shape, colors = ButtonDefaults.buttonColors(main, on)) { Text(text) }
    } else {
        OutlinedButton(
            onClick, modifier, shape = shape, border = BorderStroke(1.dp, main),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = if (deep) main else on),
        ) { Text(text) }
    }
}

/** "More" with a menu of the remaining moves; cancelling moves are in the danger colour. */
@Composable
fun MoreButton(moves: List<Move>, onMove: (Move) -> Unit) {
    // The Box anchors the DropdownMenu to the button, so the menu opens under it.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        SecondaryButton({ open = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("More") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu before calling onMove. With an empty list, the button
            // still opens an empty menu.
            moves.forEach { m ->
                DropdownMenuItem(
                    text = {
                        Text(m.text, color = if (m.cancelling) LocalAquaColors.current.danger else Color.Unspecified)
                    },
                    onClick = { open = false; onMove(m) },
                )
            }
        }
    }
}

/** One choice out of a few (key to label). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AquaSegmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row is always full width, on top of whatever modifier the caller passes.
    SingleChoiceSegmentedButtonRow(modifier.fillMaxWidth()) {
        // itemShape(i, size) rounds only the outer ends of the first and last segments. A button
        // is highlighted when its key equals selected, so an unknown key highlights nothing.
        options.forEachIndexed { i, (key, label) ->
            SegmentedButton(
                selected = key == selected,
                onClick = { onSelect(key) },
                shape = SegmentedButtonDefaults.itemShape(i, options.size),
            ) { Text(label, maxLines = 1) }
        }
    }
}

/** Drop-down pick from [options] (key to label); [value] is the label shown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AquaSelect(
    label: String,
    value: String?,
    options: List<Pair<String, String>>,
    selectedKey: String?,
    onKey: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    placeholder: String? = null,
) {
    // Tapping the anchored field toggles `open` through onExpandedChange. Outside taps and item
    // picks set it to false.
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }, modifier = modifier) {
        // The field is read-only and ignores typing. The text shown is the caller's value, not a
        // label looked up from selectedKey, so the caller has to keep the two in step.
        OutlinedTextField(
            value = value.orEmpty(),
            onValueChange = {},
            readOnly = true,
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            label = { Text(label) },
            placeholder = placeholder?.let { { Text(it) } },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
            supportingText = error?.let { { Text(it) } },
            isError = error != null,
            singleLine = true,
            shape = mdShape(),
        )
        // Each item reports its key before the menu closes. The check mark follows selectedKey,
        // separately from the displayed value.
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (key, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { onKey(key); open = false },
                    trailingIcon = if (key == selectedKey) { { Icon(Icons.Default.Check, contentDescription = null) } } else null,
                )
            }
        }
    }
}

@Composable
fun AquaChip(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, label: @Composable () -> Unit) {
    // AquaChip passes everything straight through to FilterChip.
    FilterChip(selected = selected, onClick = onClick, label = label, modifier = modifier)
}

@Composable
fun AquaCheckbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, enabled: Boolean = true) {
    // A null onCheckedChange makes the checkbox show-only, so a parent row can handle the click.
    Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
}

@Composable
fun AquaRadio(selected: Boolean, onClick: () -> Unit) {
    // AquaRadio passes selection and click straight through to RadioButton.
    RadioButton(selected = selected, onClick = onClick)
}

@Composable
fun AquaSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // AquaSwitch passes its state and callback straight through to Switch.
    Switch(checked = checked, onCheckedChange = onCheckedChange)
}

/**
 * Clickable that shrinks slightly while pressed (not when the phone has animations off).
 */
fun Modifier.pressable(
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role? = null,
    pressedScale: Float = 0.97f,
): Modifier = composed {
    // A single interaction source feeds both the clickable and the pressed-state reader, so the
    // scale follows the real press of this element.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The target goes back to 1 on release, when disabled, or when animations are off.
    // animateFloatAsState then eases between the two values.
    val scale by animateFloatAsState(
        if (pressed && enabled && !Motion.shouldReduce()) pressedScale else 1f,
        label = "pressScale",
    )
    // The scale is applied in graphicsLayer, so it changes only how the element is drawn. Layout
    // size and the touch area stay the same.
    this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(
            interactionSource = source,
            indication = LocalIndication.current,
            enabled = enabled,
            role = role,
            onClick = onClick,
        )
}

