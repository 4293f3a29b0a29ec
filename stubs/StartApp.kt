// The start command (README): starts the API stand-in, points the country servers at it, launches
// MainActivity under Robolectric (the host) and writes a screenshot of the first screen.
package bj.aiwibi.livreur.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import bj.aiwibi.livreur.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = ApiStub().start()
        System.setProperty("livreur.server", stub.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Se connecter")).fetchSemanticsNodes().isNotEmpty() }
            val out = File("target/start.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            System.err.println("Screenshot of the first screen: $out")
        }
        stub.stop()
    }
}
