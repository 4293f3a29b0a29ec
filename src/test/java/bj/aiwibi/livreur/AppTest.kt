package bj.aiwibi.livreur

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import bj.aiwibi.livreur.stub.ApiStub
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Base of the app's tests: a fresh API stand-in, the country pointed at it, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: ApiStub
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStub() {
        stub = ApiStub().start()
        System.setProperty("livreur.server", stub.baseUrl)
        Session.init(app)
        Session.country = "bj"
        Session.putBool("onboarded", true)
        AppState.locked = false
        AppState.splashDone = true
        UpdateGate.message = null
        CallCenter.pending = null
        CallCenter.result = null
        Updater.postponed = true
    }

    @After
    fun stopStub() {
        scenario?.close()
        stub.stop()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun waitText(text: String, substring: Boolean = true, timeout: Long = 15_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // What the screen shows, to tell why the text never came.
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
        throw e
    }

    fun click(text: String) {
        waitText(text)
        val node = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(value)
    }

    /** Logs in through the login screen. */
    fun login(user: String, password: String) {
        launch()
        waitText("Se connecter")
        type("Identifiant", user)
        type("Mot de passe", password)
        click("Se connecter")
    }

    fun loginDriver() {
        login("koffi", "livreur123")
        waitText("Bonjour Koffi")
    }

    /** The driver's view model, as MainActivity holds it. */
    fun driverVm(): AppViewModel {
        var vm: AppViewModel? = null
        scenario!!.onActivity { vm = androidx.lifecycle.ViewModelProvider(it)[AppViewModel::class.java] }
        return vm!!
    }
}
