/*
 * Robolectric tests of placing calls from the dialer. They cover validation errors shown as text,
 * an audio call's mute, speaker and keypad controls, the entry left in recents, and a video call
 * that hands TextureViews to the core. Numbers are typed by tapping digit buttons, and calls are
 * ended through the call_controls area. TestApp.core and StubPbx expose what the engine and the
 * stub server saw.
 */
package br.com.evsavio.voice

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.TextureView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.StubPbx
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CallTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestApp.reset()

    /**
     * Taps one button per character by its text, so "202" taps 2, 0 and 2.
     */
    private fun dial(number: String) = number.forEach { compose.onNodeWithText(it.toString()).performClick() }

    /**
     * Relies on the hang-up button being the last clickable node under the call_controls tag.
     */
    private fun hangUp() = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("call_controls"))).onLast().performClick()

    @Test
    fun dialErrorsAreShownNotThrown() {
        compose.launchMain().use { scenario ->
            TestApp.grant(Manifest.permission.RECORD_AUDIO)
            compose.onNodeWithText("Áudio").performClick()
            compose.waitForText("Informe um número")
            dial("202")
            compose.onNodeWithText("Áudio").performClick()
            compose.waitForText("Configure a conta SIP primeiro")
            // Robolectric does not answer permission requests, so the denial is delivered by hand
            // through onRequestPermissionsResult with the request's own code.
            shadowOf(TestApp.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
            compose.onNodeWithText("Áudio").performClick()
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            compose.waitForText("Permita o uso do microfone para ligar")
        }
    }

    @Test
    fun audioCallWithControlsThenHangUpIsKeptInRecents() {
        TestApp.grant(Manifest.permission.RECORD_AUDIO)
        compose.launchMain().use {
            compose.signIn()
            dial("202")
            compose.onNodeWithText("Áudio").performClick()
            // "StreamsRunning" on screen marks the call as connected before the controls are
            // tried.
            compose.waitForText("StreamsRunning")
            compose.onNodeWithText("Mudo").performClick()
            assertFalse(TestApp.core.isMicEnabled)
            compose.onNodeWithText("Viva-voz").performClick()
            assertEquals(AudioDevice.Type.Speaker, TestApp.core.outputAudioDevice.type)
            compose.onNodeWithText("Teclado").performClick()
            compose.onNodeWithText("5").performClick()
            // The keypad digit must reach the stub PBX as DTMF.
            assertEquals('5', StubPbx.dtmfReceived().last())
            hangUp()
            // "Realizada" appears only once the ended call is listed in recents.
            compose.waitForText("Realizada")
            assertFalse(TestApp.voice.hasActiveCall())
        }
        compose.launchMain().use {
            compose.onNodeWithText("Realizada").performClick()
            // Tapping a recent entry must put its number back into the editable field.
            compose.onNode(hasSetTextAction() and hasText("202")).assertExists()
            compose.onNodeWithText("Limpar").performClick()
            assertTrue(compose.onAllNodesWithText("Realizada").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun videoCallHandsItsViewsToTheEngineAndClearsThem() {
        TestApp.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        compose.launchMain().use {
            compose.signIn()
            dial("202")
            compose.onNodeWithText("Vídeo").performClick()
            compose.waitForText("Chamada de vídeo")
            // The remote video and the camera preview must both be attached to the core as
            // TextureViews, and video switches audio to the speaker.
            assertTrue(TestApp.core.nativeVideoWindowId is TextureView)
            assertTrue(TestApp.core.nativePreviewWindowId is TextureView)
            assertEquals(AudioDevice.Type.Speaker, TestApp.core.outputAudioDevice.type)
            hangUp()
            compose.waitForText("Realizada · vídeo")
            // After hang-up, the remote video view must be cleared from the core.
            assertNull(TestApp.core.nativeVideoWindowId)
        }
    }
}
