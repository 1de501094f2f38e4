package africa.aquaops.tech.push

/**
 * Loads the push provider for this build, if one is wired in.
 *
 * FCM is loaded by name rather than referenced, so builds without it still
 * work. Any failure to load it falls back to [NoPush].
 */
object PushFactory {
    fun create(): PushProvider = runCatching {
        // This string must match FirebasePush's real package and name. If it doesn't, the build
        // quietly falls back to NoPush.
        Class.forName("africa.aquaops.tech.push.FirebasePush")
            .getDeclaredConstructor()
            .newInstance() as PushProvider
    }.getOrElse { NoPush }
}
