package br.com.evsavio.voice

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/**
 * While a call rings or runs, lets the activity show over the lock screen, turn the screen on and
 * keep it on; otherwise leaves the window as it is.
 */
fun configureCallWindow(activity: Activity, hasActiveCall: Boolean, hasIncomingCall: Boolean) {
    if (!hasActiveCall && !hasIncomingCall) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        activity.setShowWhenLocked(true)
        activity.setTurnScreenOn(true)
    } else {
        @Suppress("DEPRECATION")
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
