package africa.aquaops.tech.domain

/** Outcome of routing a push. */
sealed interface PushOutcome {
    /**
     * Unlike Refused, these outcomes carry no code, message or retry flag.
     */
    data object Applied : PushOutcome

    /** A refusal with a machine [code], a [message] and whether it [canRetry]. */
    data class Refused(val code: String, val message: String, val canRetry: Boolean) : PushOutcome

    data object Waiting : PushOutcome

    data object Failed : PushOutcome
}
