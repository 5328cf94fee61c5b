/*
 * Runs a foreground service that keeps the voice engine alive in the background and keeps its
 * notification in step with call state. onCreate gets the shared engine, posts the ongoing
 * notification and restores any saved account. It then starts a main-thread loop that polls for an
 * active call every 500 ms. While a call is active, the loop holds a partial wake lock. It
 * rebuilds the notification only when the call state flips. onStartCommand and onTaskRemoved
 * restart or restore the session whenever credentials or a call exist. onDestroy stops the loop
 * and releases the lock.
 */
package br.com.evsavio.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class VoiceService : Service() {
    private lateinit var voice: VoiceEngine
    private var lastCallActive = false
    private var callWakeLock: PowerManager.WakeLock? = null
    private val monitorHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper and reschedules itself, so it keeps running until onDestroy removes
     * it.
     */
    private val callMonitor = object : Runnable {
        override fun run() {
            // Counts an engine that is not yet set as having no call.
            val active = ::voice.isInitialized && voice.hasActiveCall()
            if (active) acquireCallWakeLock() else releaseCallWakeLock()
            // Only a change of state reposts the notification, so a steady call does not cause a
            // notify every 500 ms.
            if (active != lastCallActive) {
                lastCallActive = active
                updateNotification(active)
            }
            monitorHandler.postDelayed(this, 500)
        }
    }

    override fun onCreate() {
        super.onCreate()
        voice = VoiceRuntime.get(applicationContext)
        createNotificationChannel()
        // Must follow channel creation, because the notification is posted on CHANNEL_ID.
        startPersistentForeground()
        if (voice.hasSavedCredentials()) {
            voice.restoreSavedAccount()
        }
        monitorHandler.post(callMonitor)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY lets the system recreate the service after it is killed. Every start, including
     * repeated ensureRunning calls, retries the account restore.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (voice.hasSavedCredentials()) {
            voice.restoreSavedAccount()
        }
        return START_STICKY
    }

    /**
     * When the user swipes the app away, this asks for a restart, but only if there is an account
     * to keep registered or a call in progress.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        if (voice.hasSavedCredentials() || voice.hasActiveCall()) {
            ContextCompat.startForegroundService(applicationContext, Intent(applicationContext, VoiceService::class.java))
        }
    }

    override fun onDestroy() {
        monitorHandler.removeCallbacks(callMonitor)
        releaseCallWakeLock()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "JBM Voice",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Mantém o ramal SIP conectado para receber chamadas"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun startPersistentForeground() {
        val notification = buildNotification(active = false)
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
    }

    private fun buildNotification(active: Boolean): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with the same intent means both notification variants share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes it in place.
        val pending = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(if (active) "JBM Voice · chamada em andamento" else "JBM Voice 2.0")
            .setContentText(if (active) "Toque para voltar à ligação" else "Ramal SIP ativo em segundo plano")
            .setContentIntent(pending)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(if (active) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun updateNotification(active: Boolean) {
        val manager = getSystemService(NotificationManager::class.java)
        // Reuses NOTIFICATION_ID, so this replaces the foreground notification instead of adding a
        // second one.
        manager.notify(NOTIFICATION_ID, buildNotification(active))
    }


    private fun acquireCallWakeLock() {
        // The lock is created once and reused. Because it is not reference counted, a single
        // release drops it no matter how many acquires came before.
        val wakeLock = callWakeLock ?: run {
            val powerManager = getSystemService(PowerManager::class.java)
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JBMVoice:ActiveCall")
                .apply { setReferenceCounted(false) }
                .also { callWakeLock = it }
        }
        if (!wakeLock.isHeld) {
            // The 10-minute timeout lets the lock lapse on its own. On long calls, isHeld turns
            // false after that time, and the next 500 ms tick takes the lock again.
            wakeLock.acquire(10 * 60 * 1000L)
        }
    }

    private fun releaseCallWakeLock() {
        callWakeLock?.takeIf { it.isHeld }?.release()
    }

    companion object {
        private const val CHANNEL_ID = "jbm_voice_persistent"
        private const val NOTIFICATION_ID = 2401

        /**
         * Safe to call repeatedly: a running service just gets another onStartCommand.
         */
        fun ensureRunning(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, VoiceService::class.java))
        }

        fun stopPersistent(context: Context) {
            context.stopService(Intent(context, VoiceService::class.java))
        }
    }
}
