package africa.aquaops.tech.ui

import africa.aquaops.tech.data.Session
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// State held by the change-password dialog: its three text fields, the busy, done and tried
// flags, and the current session.
private class ChangePwUi(
  val currentState: MutableState<String>, val nextState: MutableState<String>,
  val againState: MutableState<String>, val busyState: State<Boolean>,
  val doneState: MutableState<Boolean>, val triedState: MutableState<Boolean>,
  val sessionState: State<Session>,
)

/**
 * Each setter writes the backing MutableState, so a composable that read this value recomposes
 * after the assignment.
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
 * Read-only here: busyState is a plain State, so the dialog can read the in-flight flag but never
 * set it.
 */
private val ChangePwUi.busy: Boolean
  get() = busyState.value

private var ChangePwUi.done: Boolean
  get() = doneState.value
  set(z) { doneState.value = z }

private var ChangePwUi.tried: Boolean
  get() = triedState.value
  set(z) { triedState.value = z }

private val ChangePwUi.session: Session
  get() = sessionState.value

// Dismissing is ignored while a request is in flight.
private fun ChangePwUi.dismissWhenIdle(onDismiss: () -> Unit) {
  if (!busy) onDismiss()
}
