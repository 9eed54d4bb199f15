package sa.zalmetra.pos

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A phone: the products and the cart are two tabs under them.
@RunWith(RobolectricTestRunner::class)
class PhoneSaleTest {
    @Test
    fun theCartTabShowsTheTappedItemAndPaysIt() {
        val screen = Screen.launch()
        screen.firstAdmin()
        screen.openShiftWithTea("150")
        screen.tap("شاي")
        assertFalse(screen.has("الإجمالي"))
        // The snackbars stand over the tabs until they go, as on a phone.
        screen.untilMessagesGo()
        screen.tap(screen.tag("tab-cart"))
        screen.text("الإجمالي")
        screen.tap(screen.tag("pay-cash"))
        screen.text("تم حفظ الفاتورة")
    }
}
