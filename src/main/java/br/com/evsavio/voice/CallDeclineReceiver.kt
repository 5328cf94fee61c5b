/*
 * Declines the pending incoming call when this broadcast arrives; with no incoming call, the
 * broadcast is ignored.
 */
package br.com.evsavio.voice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallDeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val engine = VoiceRuntime.get(context.applicationContext)
        if (engine.hasIncomingCall()) engine.declineIncoming()
    }
}
