/*
 * Checks under Robolectric that AppLanguage's language toggle survives a fresh initialize, and
 * that switching the theme and the language recomposes a Compose screen with new colors, layout
 * direction and translated text. It also checks that tr falls back to Arabic and fills
 * placeholders, and that ServiceTypes reads settings leniently but validates them strictly. Every
 * test begins with AppLanguage.initialize on the application context. The screen test calls settle
 * after each change so that composition has run before its captured values are read.
 */
package sa.zalmetra.shared

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sa.zalmetra.pos.ui.theme.CashierDesign
import sa.zalmetra.pos.ui.theme.SmcoTheme
import sa.zalmetra.pos.ui.theme.cashierColors
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLanguageTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun start() = AppLanguage.initialize(context)

    @Test
    fun toggleIsKeptAcrossStarts() {
        // Arabic is expected at the start; the second initialize must read English back, so toggle
        // has to store the change and not only flip it in memory.
        assertEquals(false, AppLanguage.english)
        AppLanguage.toggle(context)
        AppLanguage.initialize(context)
        assertEquals(true, AppLanguage.english)
    }

    // Composes the way MainActivity does: SmcoTheme(theme = the "theme" preference) around a
    // layout direction taken from AppLanguage.
    @Test
    fun themeAndLanguageChangeTheScreen() {
        // Reads the same preference the app does, with slate when nothing is stored; the value
        // seeds a Compose state, so assigning theme later triggers recomposition.
        val stored = context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("theme", "slate")!!
        var theme by mutableStateOf(stored)
        var colors: ColorScheme? = null
        var direction: LayoutDirection? = null
        var label = ""
        // setup() drives the activity to resumed, so setContent composes into a live window.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SmcoTheme(theme = theme) {
                CompositionLocalProvider(
                    LocalLayoutDirection provides if (AppLanguage.english) LayoutDirection.Ltr else LayoutDirection.Rtl,
                ) {
                    colors = MaterialTheme.colorScheme
                    direction = LocalLayoutDirection.current
                    label = tr("دخول")
                    Text("$label 12.50 ⁁")
                }
            }
        }
        // Robolectric's main looper is paused, so composition does not run until it is idled here.
        settle()
        // Keeps the first scheme so it can be compared after the theme switch.
        val slate = colors!!
        assertEquals(LayoutDirection.Rtl, direction)
        assertEquals("دخول", label)

        theme = "pos_dark"
        // Both changes go in before a single settle; the asserts below then expect the captured
        // values to reflect each of them.
        AppLanguage.toggle(context)
        settle()
        assertNotEquals(slate.primary, colors!!.primary)
        assertEquals(cashierColors(CashierDesign.DARK).background, colors!!.background)
        assertEquals(LayoutDirection.Ltr, direction)
        assertEquals("Sign in", label)
    }

    @Test
    fun englishFallsBackToArabicAndFillsPlaceholders() {
        assertEquals("Sign in", trInLanguage(true, "دخول"))
        // Text with no English entry comes back in Arabic, {0} takes the first argument (5), and
        // {2}, which has no argument, stays as written.
        assertEquals("نص بلا ترجمة 5-{2}", trInLanguage(true, "نص بلا ترجمة {0}-{2}", 5))
        assertEquals("دخول", trInLanguage(false, "دخول"))
    }

    @Test
    fun serviceTypesKeepTakeawayAndReadBadSettingsAsDefaults() {
        val json = """{"DINE_IN":{"enabled":false,"name":"الصالة"}}"""
        ServiceTypes.validate(json)
        val dineIn = ServiceTypes.read(json).single { it.id == "DINE_IN" }
        // A stored DINE_IN entry overrides its default enabled flag and label.
        assertEquals(false to "الصالة", dineIn.enabled to dineIn.label)
        // An empty array reads as all defaults, with two enabled types in this order.
        assertEquals(listOf("سفري", "محلي"), ServiceTypes.read("[]").filter { it.enabled }.map { it.label })
        // Disabling TAKEAWAY, an unknown id and an array must each fail validate, even though read
        // accepted [] above.
        for (bad in listOf("""{"TAKEAWAY":{"enabled":false}}""", """{"DRIVE":{}}""", "[]")) {
            assertThrows(IllegalArgumentException::class.java) { ServiceTypes.validate(bad) }
        }
    }

    /**
     * Advances the paused main looper by 200 ms of fake time, running posted work such as
     * recomposition.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
}
