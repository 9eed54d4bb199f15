package sa.zalmetra.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A cashier's tablet: the back office opens from the drawer.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ManagementTest {
    @Test
    fun theDrawerOpensTheCatalogWhereATypedCategoryIsSaved() {
        val screen = Screen.launch()
        screen.firstAdmin()
        screen.open("الأصناف والأقسام")
        screen.tap("الأقسام")
        screen.tap("إضافة قسم")
        screen.type(screen.field("اسم القسم بالعربية"), "حلويات")
        screen.tap("حفظ القسم")
        screen.idle(500)
        val categories = runBlocking(Dispatchers.IO) { screen.container.database.catalogDao().observeCategories().first() }
        assertTrue(categories.map { it.nameAr }.toString(), categories.any { it.nameAr == "حلويات" })
    }
}
