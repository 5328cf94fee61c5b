/*
 * Stores softphone preferences in private SharedPreferences and returns them as a
 * SoftphoneSettings snapshot. Each setter writes one key with apply, so the write is asynchronous.
 * ringtoneUri and isSilent reload every setting on each call and read the SILENT marker string.
 */
package br.com.evsavio.voice

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri

class SoftphoneSettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("jbm_voice_softphone_settings", Context.MODE_PRIVATE)

    fun load(): SoftphoneSettings {
        // A missing key falls back to the system default ringtone, while a stored SILENT keeps an
        // explicit choice of no ringtone.
        val savedRingtone = if (prefs.contains(KEY_RINGTONE)) {
            prefs.getString(KEY_RINGTONE, SILENT)
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)?.toString()
        }
        return SoftphoneSettings(
            ringtoneUri = savedRingtone,
            vibrateOnIncoming = prefs.getBoolean(KEY_VIBRATE, true),
            videoSpeakerphone = prefs.getBoolean(KEY_VIDEO_SPEAKER, true)
        )
    }

    fun setRingtone(uri: Uri?) {
        // A null uri is stored as SILENT rather than removed, so load can tell it apart from an
        // unset key.
        prefs.edit().putString(KEY_RINGTONE, uri?.toString() ?: SILENT).apply()
    }

    fun setVibrateOnIncoming(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VIBRATE, enabled).apply()
    }

    fun setVideoSpeakerphone(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VIDEO_SPEAKER, enabled).apply()
    }

    fun ringtoneUri(): Uri? {
        val raw = load().ringtoneUri
        // Blank, null or SILENT gives null, and a parse exception also gives null.
        if (raw.isNullOrBlank() || raw == SILENT) return null
        return runCatching { Uri.parse(raw) }.getOrNull()
    }

    fun isSilent(): Boolean = load().ringtoneUri == SILENT

    companion object {
        const val SILENT = "__silent__"
        private const val KEY_RINGTONE = "ringtone_uri"
        private const val KEY_VIBRATE = "vibrate_on_incoming"
        private const val KEY_VIDEO_SPEAKER = "video_speakerphone"
    }
}
