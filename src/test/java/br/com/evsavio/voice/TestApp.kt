package br.com.evsavio.voice

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONObject
import org.linphone.core.Core
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The test JVM's stub server and PBX: the app is pointed at them, and each test starts with a
 * fresh engine, the released version equal to the installed one and call notifications allowed.
 */
object TestApp {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val server: StubServer by lazy {
        StubServer.start(0, 205, "2.0.5", null, 600).also {
            System.setProperty("jbmvoice.server", "http://localhost:${it.port()}")
        }
    }

    fun reset() {
        System.setProperty("stub.pbx.extensions", "201:senha201,202:senha202,300:senha300")
        server.publish(205, "2.0.5", null)
        val field = VoiceRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(VoiceRuntime) as VoiceEngine?)?.stop()
        field.set(VoiceRuntime, null)
        // A new process starts with no release known and the gate closed.
        VersionGate::class.java.getDeclaredMethod("setRelease", AppRelease::class.java).apply { isAccessible = true }.invoke(VersionGate, null)
        VersionGate::class.java.getDeclaredMethod("setAllowed", Boolean::class.java).apply { isAccessible = true }.invoke(VersionGate, false)
        System.setProperty("jbmvoice.server", "http://localhost:${server.port()}")
        // FileProvider keeps each authority's roots for the process; each test has new app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        grant(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val voice: VoiceEngine get() = VoiceRuntime.get(app)

    val core: Core
        get() = VoiceEngine::class.java.getDeclaredField("core").apply { isAccessible = true }.get(voice) as Core

    /** The administrator's side of the stub server. */
    fun admin(path: String, body: JSONObject? = null): JSONObject =
        requestJson(if (path.isEmpty()) "GET" else "POST", "${DeviceActivationApi.server}/api/admin/device-activations$path", body)
}

/** Waits for the text, letting the main looper's clock run a frame at a time (dialog windows lay out on it). */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) = waitUntil(timeout) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    if (!mainClock.autoAdvance) mainClock.advanceTimeByFrame()
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Opens the main screen past the gate; Robolectric never allows full-screen intents, so that prompt is put aside. */
fun ComposeTestRule.launchMain(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also {
        waitForText("Número ou ramal")
        if (onAllNodesWithText("Chamadas em tela cheia").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("Agora não").performClick()
    }

fun ComposeTestRule.signIn(user: String = "201", password: String = "senha201", wait: String = "Online") {
    onNodeWithText("Servidor SIP", substring = true).performTextInput("sip:pbx.acme.example")
    onNodeWithText("Usuário / ramal").performTextInput(user)
    onNodeWithText("Senha SIP").performTextInput(password)
    onNodeWithText("Conectar").performClick()
    waitForText(wait)
}
