/*
 * Checks app rules under Robolectric without launching any screen: which actions each delivery
 * status allows, the bounds on text scale, when the app locks on return, the timing of the call
 * summary, and version comparison. Before each test, Session is initialised on the test
 * application and AppState is unlocked, because both are shared objects that later assertions
 * read.
 */
package bj.aiwibi.livreur

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, without the screens. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun session() {
        Session.init(app)
        AppState.locked = false
    }

    @Test
    fun actionsFollowTheStatus() {
        // These lists match the allowed table in the ApiStub; a final status such as livree gives
        // an empty list.
        assertEquals(listOf("accept", "reject", "release"), actionsFor("affectee"))
        assertEquals(listOf("arrive", "complete", "fail"), actionsFor("en_route"))
        assertEquals(emptyList<String>(), actionsFor("livree"))
    }

    @Test
    fun textScaleIsBounded() {
        AppState.chooseTextScale(2f)
        assertEquals(1.4f, AppState.textScale)
        AppState.chooseTextScale(0.5f)
        assertEquals(0.85f, AppState.textScale)
        // The clamped value, not the requested one, is also stored in Session under text_scale.
        assertEquals(0.85f, Session.getFloat("text_scale", 1f))
    }

    @Test
    fun lockNeedsASessionACredentialAndFiveMinutesAway() {
        // The last stop is set just past LOCK_AFTER_MS, so here the only thing that keeps the app
        // unlocked is the missing token.
        Session.putLong("last_stop", System.currentTimeMillis() - AppState.LOCK_AFTER_MS - 1000)
        Session.pinHash = pinHash("1234")
        AppState.lockIfNeeded(app)
        assertFalse("no session", AppState.locked)

        Session.token = "t"
        AppState.lockIfNeeded(app)
        assertTrue(AppState.locked)

        AppState.locked = false
        Session.putLong("last_stop", System.currentTimeMillis() - 60_000)
        AppState.lockIfNeeded(app)
        assertFalse("back within five minutes", AppState.locked)

        Session.putLong("last_stop", System.currentTimeMillis() - AppState.LOCK_AFTER_MS - 1000)
        // The assertion expects no lock when there is neither a PIN nor a device lock, even after
        // a long absence.
        Session.pinHash = null
        AppState.lockIfNeeded(app)
        assertFalse("no PIN and no device lock", AppState.locked)
    }

    @Test
    fun callSummaryNeedsThreeSeconds() {
        CallCenter.result = null
        CallCenter.ask("Awa", "+229 97-00 00 02")
        assertEquals("Awa" to "+22997000002", CallCenter.pending)
        CallCenter.onResume()
        assertNull("no call started", CallCenter.result)
        CallCenter.started("Awa")
        CallCenter.onResume()
        assertNull("under three seconds", CallCenter.result)
        CallCenter.started("Awa")
        // After 3.1 s of sleep the expected text reads 3 s, so the summary shows whole seconds.
        Thread.sleep(3100)
        CallCenter.onResume()
        assertEquals("Appel terminé avec Awa · 3 s", CallCenter.result)
        CallCenter.onResume()
        assertEquals("reported once", "Appel terminé avec Awa · 3 s", CallCenter.result)
    }

    @Test
    fun versionsCompareNumerically() {
        assertTrue(Updater.newer("1.10.0", "1.9.2"))
        // Missing version parts compare as zero, so 1.3 is not newer than 1.3.0, and a null first
        // version gives false.
        assertFalse(Updater.newer("1.3", "1.3.0"))
        assertFalse(Updater.newer(null, "1.3.0"))
    }
}
