/*
 * Keeps access and refresh tokens plus a serialized session in an encrypted preferences file named
 * "secure_session", using an AES-256-GCM master key. The file is opened once, at construction; if
 * opening fails, the file is deleted and opened again, so earlier data is lost. Token reads,
 * writes and clears are synchronized on the instance, but session reads and writes are not.
 */
package africa.aquaops.tech.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Encrypted token + session store backed by the Android Keystore. */
class SecureStore(context: Context) : TokenStore {

    private val prefs: SharedPreferences = open(context)

    private fun createPrefs(context: Context): SharedPreferences {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            context, "secure_session", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** Open the encrypted store; if it can't be opened, wipe the unreadable file and start fresh. */
    private fun open(context: Context): SharedPreferences = try {
        createPrefs(context)
    } catch (_: Exception) {
        // If the second createPrefs call also throws, the exception leaves the constructor.
        context.deleteSharedPreferences("secure_session")
        createPrefs(context)
    }

    @Synchronized
    override fun tokens(): Tokens? {
        val a = prefs.getString("access", null) ?: return null
        // Tokens come back only when both entries exist, so a lone access token gives null.
        val r = prefs.getString("refresh", null) ?: return null
        return Tokens(a, r)
    }

    @Synchronized
    override fun save(tokens: Tokens) {
        // apply() updates memory at once and writes to disk in the background.
        prefs.edit()
            .putString("access", tokens.accessToken)
            .putString("refresh", tokens.refreshToken)
            .apply()
    }

    /**
     * Clearing also removes the session, so signing out leaves neither tokens nor session.
     */
    @Synchronized
    override fun clear() { prefs.edit().remove("access").remove("refresh").remove("session").apply() }

    fun session(): Session? {
        val s = prefs.getString("session", null) ?: return null
        // Treat an undecodable session as missing instead of throwing.
        return runCatching { appJson.decodeFromString(Session.serializer(), s) }.getOrNull()
    }

    fun saveSession(s: Session) {
        prefs.edit().putString("session", appJson.encodeToString(Session.serializer(), s)).apply()
    }
}
