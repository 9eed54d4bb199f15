package sa.zalmetra.shared

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class) // until SmcoPosApplication is in the build
class AppLanguageTest {
    @Test
    fun toggleIsKeptAcrossStarts() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppLanguage.initialize(context)
        assertEquals(false, AppLanguage.english)
        AppLanguage.toggle(context)
        AppLanguage.initialize(context)
        assertEquals(true, AppLanguage.english)
    }
}
