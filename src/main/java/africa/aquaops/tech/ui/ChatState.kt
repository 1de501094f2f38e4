package africa.aquaops.tech.ui

import africa.aquaops.tech.data.TimelineEntry

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Per-job chat input state: draft text, share-with-client toggle,
 *  saving flag, reply target and a counter bumped on every send. */
@Stable
class ChatState {
    var text by mutableStateOf("")
    var shared by mutableStateOf(false)
    var saving by mutableStateOf(false)
    var replyTo by mutableStateOf<TimelineEntry?>(null)
    /**
     * Its value carries no meaning beyond changing; each send makes it differ from the last one.
     */
    var sentTick by mutableStateOf(0)
}
