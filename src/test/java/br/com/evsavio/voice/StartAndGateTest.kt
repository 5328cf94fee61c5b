/*
 * Robolectric tests of the version gate the app passes at start. When the stub server publishes
 * the installed release, the main screen opens. An unreachable server holds the app on an error
 * until a retry reaches it. A newer release is downloaded to the cache, checked and handed to the
 * package installer, first waiting for the unknown-sources permission when it is missing. The
 * tests point the app at a server through the jbmvoice.server system property, and a last test
 * calls AppUpdater.validate directly.
 */
package br.com.evsavio.voice

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartAndGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestApp.reset()

    /**
     * After reset the server publishes 205 / 2.0.5, the installed version, so the gate opens
     * straight onto the main screen with no SIP account set.
     */
    @Test
    fun currentVersionOpensTheMainScreen() {
        compose.launchMain().use {
            compose.onNodeWithText("Acme Fone • Versão 2.0.5").assertExists()
            compose.onNodeWithText("Não configurado").assertExists()
        }
    }

    @Test
    fun unreachableFeedHoldsTheAppUntilARetryReachesIt() {
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // the version check fails.
        System.setProperty("jbmvoice.server", "http://localhost:${ServerSocket(0).use { it.localPort }}")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Não foi possível verificar a versão")
            // The retry reaches the server and opens the main screen only because the address now
            // points back at the stub server.
            System.setProperty("jbmvoice.server", "http://localhost:${TestApp.server.port()}")
            compose.onNodeWithText("Tentar novamente").performClick()
            compose.waitForText("Número ou ramal")
        }
    }

    @Test
    fun newerReleaseIsDownloadedCheckedAndHandedToTheInstaller() {
        // A 300 000-byte release whose bytes cycle through 0 to 250, so a truncated or reordered
        // download would not compare equal.
        val apk = File.createTempFile("release", ".apk").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        TestApp.server.publish(206, "2.0.6", apk)
        // With installs from this app allowed, the installer is started directly, without a detour
        // through settings.
        shadowOf(TestApp.app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Confirme a instalação para liberar o acesso.")
            compose.onNodeWithText("Nova versão: 2.0.6").assertExists()
            val install = shadowOf(TestApp.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The APK reaches the installer as a content URI from the app's FileProvider, not as a
            // file path.
            assertEquals("br.com.evsavio.voice.fileprovider", install.data!!.authority)
            // The download is kept as cacheDir/updates/jbm-voice-<versionCode>.apk and must match
            // the published bytes exactly.
            assertArrayEquals(apk.readBytes(), File(TestApp.app.cacheDir, "updates/jbm-voice-206.apk").readBytes())
            // While the update is pending, the engine's registration text reports it as mandatory.
            assertEquals("Atualização obrigatória", TestApp.voice.registrationText)
        }
    }

    @Test
    fun installWaitsForThePermissionFromSettings() {
        TestApp.server.publish(206, "2.0.6", File.createTempFile("release", ".apk").apply { writeText("2.0.6") })
        // Without install permission the app first opens the unknown-sources settings page for a
        // result.
        shadowOf(TestApp.app.packageManager).setCanRequestPackageInstalls(false)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Confirme a instalação para liberar o acesso.")
            scenario.onActivity {
                val settings = shadowOf(it).nextStartedActivityForResult
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
                // The permission is turned on before the result is dispatched, so the app finds it
                // allowed on return and starts the installer.
                shadowOf(TestApp.app.packageManager).setCanRequestPackageInstalls(true)
                it.activityResultRegistry.dispatchResult(settings.requestCode, Activity.RESULT_OK, null)
            }
            assertEquals(Intent.ACTION_VIEW, shadowOf(TestApp.app).nextStartedActivity.action)
        }
    }

    @Test
    fun downloadThatDoesNotMatchTheReleaseIsRefused() {
        // The release's checksum differs from this file's content, so validate must throw
        // IOException and delete the refused file.
        val apk = File(TestApp.app.cacheDir, "other.apk").apply { writeText("not the release") }
        val release = AppRelease(206, "2.0.6", "", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855")
        assertThrows(IOException::class.java) { AppUpdater.validate(TestApp.app, apk, release) }
        assertFalse(apk.exists())
    }
}
