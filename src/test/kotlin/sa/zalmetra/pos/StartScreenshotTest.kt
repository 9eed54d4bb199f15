/*
 * Renders the sign-in screen's window into a bitmap, saves it as a PNG and checks the picture has
 * content. The welcome-text wait comes first so the decor view has been laid out and has a width
 * and height.
 */
package sa.zalmetra.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app from its launcher intent and writes its first screen to target/screenshots/start.png. */
@RunWith(RobolectricTestRunner::class)
class StartScreenshotTest {
    @Test
    fun startsOnTheSignInScreenAndWritesAScreenshot() {
        val screen = Screen.launch()
        screen.text("أهلًا بك في SMCO")
        val view = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val colors = HashSet<Int>()
        // Sampling every fourth pixel on both axes keeps the loop short; more than two distinct
        // colours counts as drawn content.
        for (y in 0 until bitmap.height step 4) for (x in 0 until bitmap.width step 4) colors += bitmap.getPixel(x, y)
        assertTrue("screenshot is blank", colors.size > 2)
    }
}
