package br.com.evsavio.voice

import android.content.Context

/**
 * Keeps the device's one SIP account in the app's private preferences.
 */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("jbm_voice_credentials", Context.MODE_PRIVATE)

    fun save(credentials: SipCredentials) {
        edit(credentials).apply()
    }

    /**
     * Written at once, because activation reads the account back right after storing it.
     */
    fun saveForActivation(credentials: SipCredentials) {
        check(edit(credentials).commit()) { "Não foi possível salvar a conta SIP" }
    }

    fun load(): SipCredentials? {
        val server = prefs.getString(KEY_SERVER, null) ?: return null
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        val password = prefs.getString(KEY_PASSWORD, null) ?: return null
        return SipCredentials(server, username, password, prefs.getBoolean(KEY_USE_TLS, true))
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun hasSavedAccount(): Boolean = load() != null

    private fun edit(credentials: SipCredentials) = prefs.edit()
        .putString(KEY_SERVER, credentials.server)
        .putString(KEY_USERNAME, credentials.username)
        .putString(KEY_PASSWORD, credentials.password)
        .putBoolean(KEY_USE_TLS, credentials.useTls)

    private companion object {
        const val KEY_SERVER = "server"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_USE_TLS = "use_tls"
    }
}
