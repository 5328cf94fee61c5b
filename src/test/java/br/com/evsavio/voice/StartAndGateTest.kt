package br.com.evsavio.voice

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartAndGateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestApp.reset()

    @Test
    fun currentVersionOpensTheMainScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            runCatching { compose.waitForText("Número ou ramal") }.onFailure {
                println("GATE allowed=${VersionGate.allowed} error=${VersionGate.error} release=${VersionGate.release} checking=${VersionGate.checking}")
                println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().size)
                compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach { n -> println(n.config) }
                println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).let { r -> (0 until r.fetchSemanticsNodes().size).joinToString("\n") { i -> r[i].printToString() } })
                throw it
            }
            compose.onNodeWithText("Agora não").performClick()
        }
    }
}
