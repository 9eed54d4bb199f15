package sa.zalmetra.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.pos.data.CategoryEntity

// A phone: the products and the cart are two tabs under them.
@RunWith(RobolectricTestRunner::class)
class PhoneSaleTest {
    @Test
    fun theCartTabShowsTheTappedItemAndPaysIt() {
        val screen = Screen.launch()
        screen.firstAdmin()
        runBlocking(Dispatchers.IO) {
            screen.container.repository.saveCategory(CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF4E7D5BL))
            screen.container.repository.addProduct("شاي", 100, 575, null, "drinks", "Tea")
        }
        screen.tap(screen.tag("header-shift"))
        screen.type(screen.tag("shift-cash"), "150")
        screen.tap(screen.tag("shift-confirm"))
        screen.tap("شاي")
        assertFalse(screen.has("الإجمالي"))
        // The snackbars stand over the tabs until they go, as on a phone.
        while (screen.has("تم إنشاء مدير النظام") || screen.has("تم فتح المناوبة")) screen.idle(500)
        screen.tap(screen.tag("tab-cart"))
        screen.text("الإجمالي")
        screen.tap(screen.tag("pay-cash"))
        screen.text("تم حفظ الفاتورة")
    }
}
