/*
 * Robolectric tests of account setup: manual sign-in, restore by the service, validation and
 * refusal messages, log out, QR-code scanning, and the admin-approved activation flow. Each test
 * starts from TestApp.reset(), drives MainActivity through compose.launchMain() and signIn(), then
 * checks CredentialStore and the services Robolectric recorded as started or stopped. A second
 * launchMain() in the same test checks what a fresh activity sees. The activation dialog is driven
 * by helpers that walk the dialog window's own semantics tree while the main looper and the
 * Compose clock are advanced by hand.
 */
package br.com.evsavio.voice

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestApp.reset()

    /**
     * A getter, so each use builds a new CredentialStore over the app context rather than keeping
     * one instance across launches.
     */
    private val store get() = CredentialStore(TestApp.app)

    @Test
    fun accountByHandRegistersIsSavedAndStartsTheService() {
        compose.launchMain().use {
            compose.signIn()
            // With its defaults, signIn() must leave exactly these credentials stored, TLS flag
            // included.
            assertEquals(SipCredentials("sip:pbx.acme.example", "201", "senha201", true), store.load())
            // nextStartedService takes the oldest recorded start off Robolectric's queue. The
            // check at the second launch therefore needs a fresh start: opening the main screen
            // with a saved account starts the service again.
            assertEquals(VoiceService::class.java.name, shadowOf(TestApp.app).nextStartedService.component!!.className)
        }
        compose.launchMain().use {
            assertEquals(VoiceService::class.java.name, shadowOf(TestApp.app).nextStartedService.component!!.className)
            compose.onNodeWithContentDescription("Configurações").performClick()
            compose.onNodeWithText("sip:pbx.acme.example").assertExists()
            compose.onNodeWithText("201").assertExists()
        }
    }

    @Test
    fun serviceRestoresTheSavedAccount() {
        compose.launchMain().use { compose.signIn() }
        TestApp.reset()
        val service = Robolectric.buildService(VoiceService::class.java).create().get()
        // Polls up to 500 times, idling and then sleeping 10 ms whenever the engine is not yet
        // registered. Once it registers, the remaining rounds do nothing.
        repeat(500) { if (!TestApp.voice.isRegistered()) { TestApp.idle(); Thread.sleep(10) } }
        assertEquals("Online", TestApp.voice.registrationText)
        // The private domain field is read by reflection. The server "sip:pbx.acme.example" is
        // expected to be kept as "pbx.acme.example", without the scheme.
        assertEquals("pbx.acme.example", VoiceEngine::class.java.getDeclaredField("domain").apply { isAccessible = true }.get(TestApp.voice))
        service.onDestroy()
    }

    @Test
    fun refusedOrMissingPasswordOrAnUnparseableExtensionIsShownAndNothingIsSaved() {
        // The username "201 x" contains a space and must be rejected before any attempt to log in.
        compose.launchMain().use { compose.signIn(user = "201 x", wait = "Identidade SIP inválida") }
        compose.launchMain().use {
            compose.signIn(password = "errada", wait = "Autenticação recusada · confira ramal e senha")
            assertNull(store.load())
            // After a refused password, the extension is changed and the password is cleared, so
            // the next Connect must stop on the missing-password message.
            compose.onNodeWithText("Usuário / ramal").performTextInput("2")
            compose.onNodeWithText("Senha SIP").performTextClearance()
            compose.onNodeWithText("Conectar").performClick()
            compose.waitForText("Informe a senha SIP para este ramal")
        }
    }

    @Test
    fun logOutForgetsTheAccount() {
        compose.launchMain().use {
            compose.signIn()
            compose.onNodeWithText("Sair da conta").performClick()
            compose.waitForText("Desconectado")
            // Logging out must stop the service, not only mark the screen disconnected.
            assertEquals(VoiceService::class.java.name, shadowOf(TestApp.app).nextStoppedService.component!!.className)
        }
        compose.launchMain().use {
            assertFalse(store.hasSavedAccount())
            // A new activity must show neither a saved account nor the old extension.
            compose.onNodeWithText("201").assertDoesNotExist()
        }
    }

    @Test
    fun qrCodeFillsTheAccountAndAnUnreadableOneChangesNothing() {
        compose.launchMain().use { scenario ->
            fun scan(text: String) {
                // Each scan taps the button, then answers the pending startActivityForResult with
                // RESULT_OK and the text under zxing's Intents.Scan.RESULT key.
                compose.onNodeWithText("Ler QR Code").performClick()
                scenario.onActivity {
                    val request = shadowOf(it).nextStartedActivityForResult
                    shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
                }
            }
            // Text that is not JSON is rejected, and nothing is stored.
            scan("sip:202 sem json")
            compose.waitForText("QR Code inválido para conta SIP")
            assertNull(store.load())
            scan(JSONObject().put("server", "sip:pbx.acme.example").put("username", "202").put("password", "senha202").put("use_tls", false).toString())
            compose.waitForText("Online")
            // A valid scan must also clear the earlier error message.
            compose.onNodeWithText("QR Code inválido para conta SIP").assertDoesNotExist()
            assertEquals(SipCredentials("sip:pbx.acme.example", "202", "senha202", false), store.load())
        }
    }

    @Test
    fun approvedActivationStoresAndRegistersTheAccount() {
        compose.launchMain().use {
            val code = requestActivation()
            // The admin approval carries the credentials the app is expected to store, here
            // extension 202 with TLS on.
            TestApp.admin("/$code/approve", JSONObject().put("server", "sip:pbx.acme.example").put("username", "202").put("password", "senha202").put("use_tls", true))
            compose.mainClock.advanceTimeBy(5_000)
            pump { !ShadowDialog.getLatestDialog().isShowing }
            compose.waitForText("Online")
            assertEquals("202", store.load()!!.username)
            // The server-side request must end in state "completed" once the app has taken the
            // account.
            assertEquals("completed", lastRequest().getString("state"))
        }
    }

    @Test
    fun rejectedActivationIsReportedAndClosingCancels() {
        compose.launchMain().use {
            TestApp.admin("/${requestActivation()}/reject")
            compose.mainClock.advanceTimeBy(5_000)
            pump { "O administrador recusou esta solicitação." in dialogTexts() }
            // Asking for a new code after a refusal must return the dialog to its waiting state.
            dialogNode("Gerar novo código").config[SemanticsActions.OnClick].action!!()
            pump { dialogTexts().any { it.startsWith("Aguardando aprovação") } }
            dialogNode("Voltar ao login manual").config[SemanticsActions.OnClick].action!!()
            pump { !ShadowDialog.getLatestDialog().isShowing }
            // lastRequest() now points at the regenerated request, so it is that one which must be
            // "cancelled" when the dialog is closed.
            assertEquals("cancelled", lastRequest().getString("state"))
            assertNull(store.load())
        }
    }

    /**
     * TestApp.admin("") returns an object whose "requests" array is read from its last element,
     * the most recently created request.
     */
    private fun lastRequest() = TestApp.admin("").getJSONArray("requests").let { it.getJSONObject(it.length() - 1) }

    /**
     * Opens the activation dialog, asks for a code with a company code and returns the code shown.
     * A dialog window never becomes idle for Compose's test clock under Robolectric, so the dialog
     * is read and driven through its own semantics while the looper and the frames run by hand.
     */
    private fun requestActivation(): String {
        compose.onNodeWithText("Solicitar ativação").performClick()
        pump { dialogTexts().any { it.startsWith("Código da empresa") } }
        dialogNode("Código da empresa (opcional)").config[SemanticsActions.SetText].action!!(AnnotatedString("ACME"))
        // Waits until the button both has a click action and is not marked Disabled before its
        // action is invoked directly.
        pump { dialogNode("Gerar código").config.contains(SemanticsActions.OnClick) && !dialogNode("Gerar código").config.contains(SemanticsProperties.Disabled) }
        dialogNode("Gerar código").config[SemanticsActions.OnClick].action!!()
        pump { dialogTexts().any { it.startsWith("Aguardando aprovação") } }
        val code = lastRequest().getString("activation_code")
        // The code shown in the dialog must match the one the server recorded.
        assertTrue(code in dialogTexts())
        return code
    }

    /**
     * Each of up to 500 rounds idles the main looper for 16 ms (one frame), advances the Compose
     * clock by one frame, tests the condition, and otherwise sleeps 10 ms. That is 8 s of looper
     * time before it fails and lists the dialog's texts.
     */
    private fun pump(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            compose.mainClock.advanceTimeByFrame()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("dialog never reached the expected state: ${dialogTexts()}")
    }

    private fun dialogRoot(): SemanticsNode {
        // Depth-first search of the decor view for the first ViewRootForTest, which is the Compose
        // host inside the dialog.
        fun find(view: View): View? = if (view is ViewRootForTest) view else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Uses that host's semanticsOwner, so the tree searched belongs to the dialog and not to
        // the activity.
        return (find(ShadowDialog.getLatestDialog().window!!.decorView) as ViewRootForTest).semanticsOwner.rootSemanticsNode
    }

    /**
     * Pre-order flattening: the node itself comes first, then each child's subtree in turn.
     */
    private fun dialogNodes(node: SemanticsNode = dialogRoot()): List<SemanticsNode> = listOf(node) + node.children.flatMap { dialogNodes(it) }

    /**
     * Nodes without a Text property contribute an empty list instead of failing.
     */
    private fun SemanticsNode.texts() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }

    private fun dialogTexts() = dialogNodes().flatMap { it.texts() }

    /**
     * Returns the first node in pre-order whose texts include this exact string. first() throws
     * NoSuchElementException when none does.
     */
    private fun dialogNode(text: String) = dialogNodes().first { text in it.texts() }
}
