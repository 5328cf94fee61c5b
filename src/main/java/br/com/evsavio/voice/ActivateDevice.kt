package br.com.evsavio.voice

import android.app.Activity

/**
 * Makes the approved account this device's account by storing it.
 */
internal suspend fun activateDevice(activity: Activity, credentials: SipCredentials) =
    saveCredentials(activity, credentials)
