/*
 * Shows an incoming-call alert as a CallStyle notification and plays the configured ringtone and
 * vibration, and removes all three in stop. start calls stop first, so a repeated start replaces
 * the current alert instead of stacking a second one. The ringtone field is the only state the two
 * calls share. Tapping the notification or pressing answer opens IncomingCallActivity, and decline
 * goes to CallDeclineReceiver. Both routes use immutable pending intents.
 */
package br.com.evsavio.voice

import android.app.ActivityOptions
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/** Controla o alerta de chamada recebida: notificação CallStyle, toque e vibração. */
class IncomingAlertController(context: Context) {
    private val appContext = context.applicationContext
    private val settingsStore = SoftphoneSettingsStore(appContext)
    private var ringtone: Ringtone? = null

    fun start(callerName: String, callerNumber: String) {
        // Clearing first means a new caller cancels the previous notification, sound and vibration
        // before anything else is posted.
        stop()
        val cleanName = callerName.trim()
        val cleanNumber = callerNumber.trim()
        // The title uses the trimmed name, then the number, then a fixed label. For example, a
        // blank name with number "201" gives the title "201".
        val primary = when {
            cleanName.isNotBlank() -> cleanName
            cleanNumber.isNotBlank() -> cleanNumber
            else -> "Chamada recebida"
        }
        // A combined label such as "Recepção — Ramal 201" is built only when both name and number
        // are present; otherwise the label equals the title.
        val personName =
            if (cleanName.isNotBlank() && cleanNumber.isNotBlank()) "$cleanName \u2014 Ramal $cleanNumber" else primary
        val secondary = when {
            cleanName.isNotBlank() && cleanNumber.isNotBlank() -> "Ramal $cleanNumber"
            else -> "Toque para atender ou recusar"
        }
        val manager = appContext.getSystemService(NotificationManager::class.java)
        // The channel's own sound and vibration are turned off; ringing and vibration come only
        // from the code further down, driven by the settings store.
        val channel = NotificationChannel(CHANNEL_ID, "Chamadas recebidas", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Tela e controles para atender chamadas do JBM Voice"
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(channel)

        // From API 35 the pending intents carry creator options that allow a background activity
        // start, choosing the stronger mode on 36 and later; below 35 no options bundle is passed.
        fun privilegedCallActivityOptions() =
            if (Build.VERSION.SDK_INT >= 35) {
                ActivityOptions.makeBasic().apply {
                    pendingIntentCreatorBackgroundActivityStartMode =
                        if (Build.VERSION.SDK_INT >= 36)
                            3 // MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS
                        else
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                }.toBundle()
            } else null

        val openIntent = Intent(appContext, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val answerIntent = Intent(appContext, IncomingCallActivity::class.java).apply {
            action = ACTION_ANSWER
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val declineIntent = Intent(appContext, CallDeclineReceiver::class.java)
        // The request codes NOTIFICATION_ID, +1 and +2 keep the three pending intents separate,
        // and FLAG_UPDATE_CURRENT refreshes an existing one on a later start.
        val openPending = PendingIntent.getActivity(
            appContext,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            privilegedCallActivityOptions(),
        )
        val answerPending = PendingIntent.getActivity(
            appContext,
            NOTIFICATION_ID + 1,
            answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            privilegedCallActivityOptions(),
        )
        val declinePending = PendingIntent.getBroadcast(
            appContext,
            NOTIFICATION_ID + 2,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val person = Person.Builder().setName(personName).setImportant(true).build()
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(primary)
            .setContentText(secondary)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(openPending)
            .setFullScreenIntent(openPending, true)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, declinePending, answerPending))
            .build()
        // A failure to post is swallowed, so the ringtone and vibration below still run.
        runCatching { manager.notify(NOTIFICATION_ID, notification) }

        // With no stored ringtone URI the alert stays silent. The tone is kept in the field so
        // that stop can end it.
        settingsStore.ringtoneUri()?.let { uri ->
            runCatching {
                RingtoneManager.getRingtone(appContext, uri)?.let { tone ->
                    tone.audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    // Looping is set only from API 28; on older versions the tone plays once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tone.isLooping = true
                    ringtone = tone
                    tone.play()
                }
            }
        }
        if (settingsStore.load().vibrateOnIncoming) {
            runCatching {
                // The pattern waits 0 ms, vibrates 700, pauses 450, vibrates 700, pauses 450.
                // Repeat index 1 loops from the first 700 ms pulse until stop cancels it.
                vibrator()?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 450, 700, 450), 1))
            }
        }
    }

    /**
     * This can be called with no alert running: cancelling an absent notification does nothing,
     * and a null ringtone is skipped.
     */
    fun stop() {
        appContext.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { vibrator()?.cancel() }
    }

    /**
     * From API 31 this uses the default vibrator of VibratorManager, and on older versions the
     * legacy service. It returns null when neither is available.
     */
    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    companion object {
        const val CHANNEL_ID = "jbm_incoming_calls_v3"
        const val ACTION_ANSWER = "br.com.evsavio.voice.ANSWER"
        /**
         * The same ID posts and cancels the notification and is the base for the three request
         * codes.
         */
        private const val NOTIFICATION_ID = 2402
    }
}
