/*
 * Robolectric tests of incoming calls from the stub PBX to account 201. They cover the
 * call-category notification with ringtone and vibration, answering from the full-screen activity,
 * from the notification's answer and decline actions or from the open main screen, and the in-call
 * notification and wake lock. Before each test, account 201 is signed in and the main screen is
 * closed. ring() has extension 300 ring and returns the incoming alert. ringtone() reads the
 * engine's private alert state by reflection.
 */
package br.com.evsavio.voice

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.Ringtone
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.StubPbx
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager

@RunWith(AndroidJUnit4::class)
class IncomingCallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Getters, so each use wraps the current system service in a new shadow.
     */
    private val notifications get() = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java))
    private val vibrator get() = shadowOf(TestApp.app.getSystemService(Vibrator::class.java))

    /** Registers 201 from the main screen, closes it and lets 300 ring it from the PBX. */
    @Before
    fun ringRegisteredAccount() {
        TestApp.reset()
        compose.launchMain().use { compose.signIn() }
    }

    private fun ring(video: Boolean = true): Notification {
        assertTrue(StubPbx.ring("300", "Recepção", video))
        TestApp.idle()
        // single() fails on zero or several matches, so each ring must raise exactly one
        // call-category notification on the alert channel.
        return notifications.allNotifications.single { it.category == Notification.CATEGORY_CALL && it.channelId == IncomingAlertController.CHANNEL_ID }
    }

    /**
     * Advances the main looper's virtual time without any real waiting.
     */
    private fun elapse(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun answeredFromTheCallScreenThenHungUpByTheFarEnd() {
        val service = Robolectric.buildService(VoiceService::class.java).create().get()
        // Gives the shadow media player a 30 s source with no preparation delay, so a ringtone can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        val alert = ring()
        // The title joins the caller's display name with "Ramal" and the extension.
        assertEquals("Recepção — Ramal 300", alert.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(vibrator.isVibrating)
        assertNotNull(ringtone())
        // Launches the activity from the intent saved in the notification's content PendingIntent,
        // and checks that it can show over the lock screen and turn the screen on.
        ActivityScenario.launch<IncomingCallActivity>(shadowOf(alert.contentIntent).savedIntent).use { scenario ->
            scenario.onActivity { assertTrue(shadowOf(it).showWhenLocked && shadowOf(it).turnScreenOn) }
            compose.waitForText("Ramal 300")
            compose.onNodeWithText("Chamada de vídeo").assertExists()
            compose.onNodeWithContentDescription("Atender com áudio").performClick()
            TestApp.idle()
            // Answering hands off to MainActivity.
            assertEquals(MainActivity::class.java.name, shadowOf(TestApp.app).nextStartedActivity.component!!.className)
        }
        assertTrue(TestApp.voice.hasActiveCall())
        assertFalse(vibrator.isVibrating)
        assertNull(ringtone())
        // Once answered, vibration, ringtone and the incoming notification must all be gone.
        assertTrue(notifications.allNotifications.none { it.channelId == IncomingAlertController.CHANNEL_ID })
        // 600 ms is allowed to pass before the ongoing-call notification (id 2401) and the wake
        // lock are checked.
        elapse(600)
        assertEquals("JBM Voice · chamada em andamento", notifications.getNotification(2401).extras.getString(Notification.EXTRA_TITLE))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(StubPbx.hangup())
        elapse(600)
        // After the far end hangs up, the same notification id must return to its idle title and
        // the wake lock must be released.
        assertEquals("JBM Voice 2.0", notifications.getNotification(2401).extras.getString(Notification.EXTRA_TITLE))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The service was created by hand here, so it is destroyed by hand too.
        service.onDestroy()
    }

    @Test
    fun theOpenMainScreenOffersTheSameAnswers() {
        // With the camera already granted, answering with video needs no prompt.
        TestApp.grant(Manifest.permission.CAMERA)
        compose.launchMain().use {
            ring()
            compose.waitForText("Recepção")
            compose.onNodeWithContentDescription("Recusar").assertExists()
            compose.onNodeWithContentDescription("Atender com vídeo").performClick()
            compose.waitForText("StreamsRunning")
            compose.onNodeWithText("Chamada de vídeo").assertExists()
        }
    }

    @Test
    fun answerActionAnswersAtOnce() {
        val answer = ring().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        val intent = shadowOf(answer).savedIntent
        assertEquals(IncomingAlertController.ACTION_ANSWER, intent.action)
        // Launching with ACTION_ANSWER must answer with no tap, only idling.
        ActivityScenario.launch<IncomingCallActivity>(intent).use { TestApp.idle() }
        assertTrue(TestApp.voice.hasActiveCall())
        assertFalse(TestApp.voice.hasIncomingCall())
    }

    @Test
    fun mainScreenBuiltAfterAnAudioAnswerShowsThatCall() {
        val answer = ring().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
        ActivityScenario.launch<IncomingCallActivity>(shadowOf(answer).savedIntent).use { TestApp.idle() }
        // nextStartedActivity is the MainActivity intent that the answer started.
        ActivityScenario.launch<MainActivity>(shadowOf(TestApp.app).nextStartedActivity).use {
            compose.waitForText("StreamsRunning")
            compose.onNodeWithText("Chamada de vídeo").assertDoesNotExist()
            compose.onNodeWithText("Vídeo").performClick()
            // An audio call upgraded to video without camera permission must show the
            // camera-permission message.
            compose.waitForText("Permita o uso da câmera")
            TestApp.grant(Manifest.permission.CAMERA)
            compose.onNodeWithText("Vídeo").performClick()
            compose.waitForText("Chamada de vídeo")
            compose.onNodeWithText("Permita o uso da câmera").assertDoesNotExist()
            compose.onNodeWithText("Vídeo").performClick()
            // The third tap turns video off again. The condition idles the app on each check until
            // the video title is gone.
            compose.waitUntil { TestApp.idle(); compose.onAllNodesWithText("Chamada de vídeo").fetchSemanticsNodes().isEmpty() }
            assertTrue(StubPbx.hangup())
            // Once the far end hangs up, the answered call must appear in recents as "Recebida".
            compose.waitForText("Recebida")
            compose.onNodeWithText("Recebida").assertExists()
        }
    }

    @Test
    fun declinedFromTheNotification() {
        // The decline PendingIntent is sent directly, without opening any activity.
        ring(video = false).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        TestApp.idle()
        assertFalse(TestApp.voice.hasActiveCall())
        assertTrue(notifications.allNotifications.none { it.channelId == IncomingAlertController.CHANNEL_ID })
    }

    @Test
    fun silentSettingsRingWithoutSoundOrVibration() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        // With no ringtone and vibration turned off, the alert must neither vibrate nor hold a
        // ringtone.
        SoftphoneSettingsStore(TestApp.app).apply { setRingtone(null); setVibrateOnIncoming(false) }
        ring()
        assertFalse(vibrator.isVibrating)
        assertNull(ringtone())
    }

    /** The ringtone the engine's alert is playing. */
    private fun ringtone(): Ringtone? {
        // Reads the engine's incomingAlert controller and then its ringtone field; null means
        // nothing is playing.
        val controller = VoiceEngine::class.java.getDeclaredField("incomingAlert").apply { isAccessible = true }.get(TestApp.voice)
        return IncomingAlertController::class.java.getDeclaredField("ringtone").apply { isAccessible = true }.get(controller) as Ringtone?
    }
}
