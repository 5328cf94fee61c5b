/*
 * Stores SIP credentials for activation through a CredentialStore created on the activity.
 */
package br.com.evsavio.voice

import android.app.Activity

internal suspend fun saveCredentials(activity: Activity, credentials: SipCredentials) =
    CredentialStore(activity).saveForActivation(credentials)
