package sa.zalmetra.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A cashier's tablet: the header holds the add-product button.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class ProductEditorTest {
    @Test
    fun aProductAddedFromTheSaleScreenStandsInTheGridAndTheCatalogue() {
        val screen = Screen.launch()
        screen.firstAdmin()
        screen.tap(screen.tag("header-add"))
        screen.text("إضافة صنف جديد")
        screen.type(screen.tag("product-name"), "كعكة")
        screen.type(screen.tag("product-price"), "7.5")
        screen.tap("بدون قسم")
        screen.tap(screen.tag("product-save"))
        screen.find(what = "the dialog closed") { !screen.has("إضافة صنف جديد") }
        screen.tag("product-grid")
        screen.text("كعكة")

        val product = runBlocking(Dispatchers.IO) { screen.container.database.catalogDao().getAllProducts() }.single()
        assertEquals(Triple("كعكة", 750L, null), Triple(product.nameAr, product.salePriceMinor, product.categoryId))
    }
}
