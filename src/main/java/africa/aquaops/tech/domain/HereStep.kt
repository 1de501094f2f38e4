package africa.aquaops.tech.domain

/** What pressing an endpoint's "I was here" does. */
sealed interface HereStep {
    /** A mark already exists; [distanceM] is how far away it is, and the user is asked before replacing it. */
    data class AskReplace(val distanceM: Int) : HereStep

    /** Finished, with a [title] and optional [text]. */
    data class Done(val title: String, val text: String?) : HereStep
}
