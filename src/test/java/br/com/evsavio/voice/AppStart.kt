/*
 * Robolectric start-up check of MainActivity. It waits until the version check settles, prints
 * every Compose root's semantics tree to stdout, and tries to save the decor view as a PNG. A
 * failed screenshot is printed rather than thrown, so the test's result rests on the wait alone.
 */
package br.com.evsavio.voice

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (tools/start.sh runs it, with the stub server up): MainActivity
 * through the version gate, then what the screen shows, and a screenshot in target/.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(30_000) {
                // Settled means no check is running and the gate has either allowed the app or
                // recorded a non-blank error, with no "Verificando versão" text left on screen.
                !VersionGate.checking && (VersionGate.allowed || VersionGate.error.isNotBlank()) &&
                    compose.onAllNodesWithText("Verificando versão").fetchSemanticsNodes().isEmpty()
            }
            compose.waitForIdle()
            // isRoot() also matches the roots of dialogs and popups, and each one is printed at
            // unlimited depth.
            val roots = compose.onAllNodes(isRoot())
            for (index in roots.fetchSemanticsNodes().indices) println(roots[index].printToString(Int.MAX_VALUE))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                runCatching {
                    // createBitmap throws if the view has zero width or height; runCatching
                    // reports that as a missing screenshot.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // The path is relative to the working directory, so the target directory must
                    // already exist.
                    File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: target/start-screen.png")
                }.onFailure { println("No screenshot: $it") }
            }
        }
    }
}
