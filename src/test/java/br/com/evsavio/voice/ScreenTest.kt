/*
 * Robolectric UI tests drive the main screen through Compose semantics. They cover reading and
 * filtering the phone's contacts once the contacts permission is granted, choosing and then
 * clearing a ringtone on the Softphone screen, and putting aside the notification and full-screen
 * permission prompts. Each test starts from TestApp.reset(). No system dialog or picker appears
 * under Robolectric, so the tests read the request or intent the activity made from its shadow and
 * deliver the result themselves.
 */
package br.com.evsavio.voice

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreenTest {
    /**
     * An empty rule launches no activity; each test starts MainActivity itself through launchMain
     * or ActivityScenario and closes it with use.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestApp.reset()

    /** The phone's contacts as the device's provider gives them. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        // Ignores the URI, selection and order and answers every query with the same two rows.
        // MatrixCursor fills columns in projection order and throws on a length mismatch, so the
        // app's projection must list exactly two columns, the name first.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(projection).apply {
                addRow(arrayOf("Ana Souza", "+55 11 4000-1001"))
                addRow(arrayOf("Bruno Lima", "+55 11 4000-2002"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun contactsAfterPermissionAreNarrowedAndDialled() {
        // Registering under the contacts authority makes the app's ContactsContract queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        compose.launchMain().use { scenario ->
            compose.onNodeWithText("Permitir contatos").performClick()
            // No permission dialog appears, so the test grants the permission on the shadow
            // application and then hands the activity the result of its last request.
            TestApp.grant(Manifest.permission.READ_CONTACTS)
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            compose.waitForText("Ana Souza")
            compose.onNodeWithText("Número ou ramal").performTextInput("bru")
            // Waiting until Ana Souza's row is gone proves that typing "bru" narrowed the list,
            // not merely that Bruno's row exists.
            compose.waitUntil { compose.onAllNodes(hasText("Ana Souza")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Bruno Lima").performClick()
            // Choosing a contact must put its number, spaces and dashes included, into the
            // editable field.
            compose.onNode(hasSetTextAction() and hasText("+55 11 4000-2002")).assertExists()
        }
    }

    @Test
    fun ringtoneChosenThenSilentAndSwitchesAreKept() {
        // Reads the same persisted settings the screen writes, so each choice is checked as stored
        // and not only as shown.
        val store = SoftphoneSettingsStore(TestApp.app)
        compose.launchMain().use { scenario ->
            compose.onNodeWithText("Softphone").performClick()
            // Clicks Escolher, checks that it started the system ringtone picker for a result, and
            // answers with RESULT_OK carrying the given URI; a null URI is the picker's silent
            // choice.
            fun pick(uri: Uri?) {
                compose.onNodeWithText("Escolher").performClick()
                scenario.onActivity {
                    val request = shadowOf(it).nextStartedActivityForResult
                    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
                    shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri))
                }
            }
            pick(Uri.parse("content://media/internal/audio/media/7"))
            compose.waitForText("Toque selecionado")
            assertEquals("content://media/internal/audio/media/7", store.ringtoneUri().toString())
            pick(null)
            compose.waitForText("Silencioso")
            assertTrue(store.isSilent())
            // The first toggleable node on this screen is the vibrate-on-incoming switch, and one
            // click must store it as off.
            compose.onAllNodes(isToggleable())[0].performClick()
            assertFalse(store.load().vibrateOnIncoming)
        }
    }

    @Test
    fun permissionPromptsAreShownAndPutAside() {
        // Denying notifications undoes the grant made in reset, so the notifications prompt comes
        // first.
        shadowOf(TestApp.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Launched directly rather than with launchMain, which would put the full-screen prompt
        // aside on its own.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Notificações de chamadas")
            compose.onNodeWithText("Agora não").performClick()
            compose.waitForText("Chamadas em tela cheia")
            compose.onNodeWithText("Abrir configuração").performClick()
            // The button must open the system page for the app's full-screen intent permission,
            // after which the prompt leaves the screen.
            assertEquals(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(TestApp.app).nextStartedActivity.action)
            compose.waitUntil { compose.onAllNodes(hasText("Chamadas em tela cheia")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
