package br.com.evsavio.voice

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The test JVM's stub server and PBX: the app is pointed at them, and each test starts with a
 * fresh engine and the released version equal to the installed one.
 */
object TestApp {
    const val VERSION_CODE = 205L
    val server: StubServer by lazy {
        StubServer.start(0, VERSION_CODE, "2.0.5", null, 600).also {
            System.setProperty("jbmvoice.server", "http://localhost:${it.port()}")
        }
    }

    fun reset() {
        System.setProperty("stub.pbx.extensions", "201:senha201,202:senha202,300:senha300")
        server.publish(VERSION_CODE, "2.0.5", null)
        val field = VoiceRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(VoiceRuntime) as VoiceEngine?)?.stop()
        field.set(VoiceRuntime, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
