/*
 * Holds one VoiceEngine per process, built lazily on the application context under double-checked
 * locking.
 */
package br.com.evsavio.voice

import android.content.Context

object VoiceRuntime {
    @Volatile
    private var instance: VoiceEngine? = null

    fun get(context: Context): VoiceEngine =
        instance ?: synchronized(this) {
            instance ?: VoiceEngine(context.applicationContext).also { instance = it }
        }
}
