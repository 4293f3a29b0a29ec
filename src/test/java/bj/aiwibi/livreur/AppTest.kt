package bj.aiwibi.livreur

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isDisplayed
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
        // Forgets an update another test found: the fresh stand-in publishes the running version.
        kotlinx.coroutines.runBlocking { Updater.check(app, true) }
    }

    @After
    fun stopStub() {
        scenario?.close()
        stub.stop()
    }

    /** Starts MainActivity. The test drives the frame clock: a focused field in a dialog never lets it idle. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        scenario = it
        compose.mainClock.autoAdvance = false
        frames()
    }

    /** Advances the frame clock far enough for a drawer or a dialog to finish its animation. */
    fun frames(n: Int = 5) = repeat(n) { compose.mainClock.advanceTimeBy(200); idleMain() }

    fun waitText(text: String, substring: Boolean = true, timeout: Long = 15_000) = waitNode(hasText(text, substring), timeout, unmerged = true)

    fun waitNode(matcher: SemanticsMatcher, timeout: Long = 15_000, unmerged: Boolean = false) = try {
        compose.waitUntil(timeout) { compose.mainClock.advanceTimeByFrame(); idleMain(); compose.onAllNodes(matcher, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        printScreen()
        throw e
    }

    /** What the screen shows, to tell why a wait failed. */
    private fun printScreen() {
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
    }

    /** Clicks the first shown node with this text, scrolling a list to it while none is shown. */
    fun click(text: String, substring: Boolean = true) {
        val nodes = compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)
        fun shown() = nodes.fetchSemanticsNodes().indices.firstOrNull { nodes[it].isDisplayed() }
        fun scroll() {
            compose.mainClock.autoAdvance = true
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text, substring)) } }
            val inScroll = compose.onAllNodes(hasText(text, substring) and hasAnyAncestor(hasScrollAction()), useUnmergedTree = true)
            inScroll.fetchSemanticsNodes().indices.forEach { if (shown() == null) runCatching { inScroll[it].performScrollTo() } }
            compose.mainClock.autoAdvance = false
        }
        // Lets a shown snackbar time out first: it covers the bottom of the screen.
        compose.mainClock.advanceTimeBy(5_000)
        var index: Int? = null
        try {
            compose.waitUntil(15_000) {
                compose.mainClock.advanceTimeByFrame()
                idleMain()
                index = shown() ?: run { scroll(); shown() }
                index != null
            }
        } catch (e: Throwable) {
            printScreen()
            throw e
        }
        nodes[index!!].performClick()
        frames()
    }

    fun clickDesc(description: String) {
        waitNode(hasContentDescription(description))
        compose.onNode(hasContentDescription(description)).performClick()
        frames()
    }

    fun type(label: String, value: String) {
        waitNode(hasSetTextAction() and hasText(label, substring = true))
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
        until { driverVm().missions.isNotEmpty() }
    }

    fun until(timeout: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeout) { compose.mainClock.advanceTimeByFrame(); idleMain(); synchronized(stub) { condition() } }

    /** Lets the main looper run what is due (Play services answer on it). */
    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    fun delivery(id: Int) = stub.db.getAsJsonArray("deliveries").map { it.asJsonObject }.first { it["id"].asInt == id }

    fun statusOf(id: Int) = synchronized(stub) { delivery(id)["status"].asString }

    /** The driver's view model, as MainActivity holds it. */
    fun driverVm(): AppViewModel {
        var vm: AppViewModel? = null
        scenario!!.onActivity { vm = androidx.lifecycle.ViewModelProvider(it)[AppViewModel::class.java] }
        return vm!!
    }
}
