/*
 * Snapshot of ringtone, vibration and video speakerphone preferences; ringtoneUri may be null.
 */
package br.com.evsavio.voice

data class SoftphoneSettings(
    val ringtoneUri: String?,
    val vibrateOnIncoming: Boolean,
    val videoSpeakerphone: Boolean
)
