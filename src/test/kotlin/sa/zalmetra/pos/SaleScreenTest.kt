/*
 * Runs the cashier's selling jobs on a tablet-wide screen: search and category filters, barcode
 * entry, quantities, price overrides, options, notes, free items, the cash drawer, dine-in tables
 * and closing a shift. start prepares each test by setting the barcode preference, launching,
 * signing the first admin in, widening their permissions when asked, seeding a cake and opening a
 * shift with 100.00. The tests then tap and type through Screen, pay in cash and read the saved
 * invoice back with lastSale. Database writes go through seed, which blocks on the IO dispatcher.
 */
package sa.zalmetra.pos

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sa.zalmetra.pos.ui.PosViewModel
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.AccessControl
import androidx.lifecycle.ViewModelProvider
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.printing.EscPos
import sa.zalmetra.stubs.TcpPrinterStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.assertArrayEquals

// The selling jobs of the sale screen on a cashier's tablet, driven with taps and typing.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SaleScreenTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own printer server,
     * closed by tearDown.
     */
    private val printer = TcpPrinterStandIn()

    @After fun tearDown() = printer.close()

    /**
     * Runs the block against the container's repository on the IO dispatcher and blocks for its
     * result.
     */
    private fun <T> Screen.seed(block: suspend PosRepository.() -> T): T = runBlocking(Dispatchers.IO) { container.repository.block() }

    /** Signs the first admin in, seeds tea (drinks) and cake (sweets, with a barcode) and opens a shift with 100.00. */
    private fun start(barcode: Boolean = false, vararg granted: AppPermission): Screen {
        // Barcode entry is off by default; the barcode setting is this appearance preference.
        RuntimeEnvironment.getApplication().getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putBoolean("barcode_enabled", barcode).commit()
        // The preference is committed synchronously before launch, so the app starts with the
        // chosen barcode setting.
        val screen = Screen.launch()
        screen.firstAdmin()
        // With no permissions given, the admin keeps the permissions firstAdmin created.
        if (granted.isNotEmpty()) {
            // "*" leaves out the visibility permissions (barcode entry, price override): they are
            // granted by name, as the users pane does, and the signed-in user is read again.
            screen.seed {
                val admin = database.securityDao().observeUsers().first().single()
                // Every permission except the visibility ones, plus those named in granted:
                // BARCODE_ENTRY or SALE_PRICE_OVERRIDE appear only when a test asks for them.
                val all = AppPermission.entries.filterNot { it.isVisibilityRestriction() }.toSet() + granted
                database.securityDao().upsertUser(admin.copy(permissionsCsv = AccessControl.serialize(all)))
            }
            // The view model rereads the signed-in user so the widened permissions take effect on
            // screen, and idle(300) lets the screen redraw.
            ViewModelProvider(screen.activity)[PosViewModel::class.java].refreshCurrent()
            screen.idle(300)
        }
        screen.seed {
            saveCategory(CategoryEntity(id = "sweets", nameAr = "حلويات", colorArgb = 0xFF7D4E5BL))
            // The cake sells at 1150 minor units, as the options test's 1,350 shows (1,150 plus
            // the large choice's 200), and carries the barcode the first test types.
            addProduct("كيك", 200, 1150, null, "sweets", "Cake", "6281234567890")
        }
        // 100 opens the shift with 10,000 minor units of cash, which the closing test adds to the
        // sale.
        screen.openShiftWithTea("100")
        return screen
    }

    /**
     * single() fails if no product, or more than one, has this name.
     */
    private fun Screen.productId(name: String) = seed { database.catalogDao().getAllProducts().single { it.nameAr == name }.id }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.words() }

    private fun Screen.grid() = tag("product-grid").words()

    /** The button that shows [text] (a dialog's title may show the same words). */
    private fun Screen.button(text: String) = find(what = "button \"$text\"") { n ->
        textsOf(n).any { it.text == text } && (n.config.contains(SemanticsActions.OnClick) || n.parent?.config?.contains(SemanticsActions.OnClick) == true)
    }

    private fun textsOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty()

    /** The cart's total in minor units, read from the screen. */

    private fun Screen.cashier(drawer: String = "OFF") = seed {
        // A cashier printer named front on loopback at this test's server port; drawer OFF unless
        // a test asks for a pin.
        database.printingDao().upsertPrinter(PrinterEntity("front", "الكاشير", "CASHIER", "TCP", "127.0.0.1", printer.port, drawerMode = drawer))
    }

    @Test
    fun searchAndCategoryNarrowTheGridAndATypedBarcodeAddsItsProduct() {
        val screen = start(true, AppPermission.BARCODE_ENTRY)
        screen.tap(screen.tag("header-search"))
        screen.type(screen.tag("search-field"), "كيك")
        screen.tap(screen.tag("search-show"))
        // The search shows only cake; clearing the filter brings tea back.
        assertTrue("كيك" in screen.grid() && "شاي" !in screen.grid())
        screen.tap(screen.tag("clear-filter"))
        assertTrue("كيك" in screen.grid() && "شاي" in screen.grid())
        screen.tap("مشروبات")
        assertTrue("شاي" in screen.grid() && "كيك" !in screen.grid())
        // Tapping the drinks category a second time removes the filter, so cake shows again.
        screen.tap("مشروبات")
        assertTrue("كيك" in screen.grid())

        screen.type(screen.tag("barcode-entry"), "6281234567890")
        screen.tap(screen.tag("barcode-add"))
        // The cart row's tag carries the product id, so the typed barcode must have added the cake
        // itself.
        screen.tag("cart-row-${screen.productId("كيك")}")
        screen.tap(screen.tag("pay-cash"))
        screen.text("تم حفظ الفاتورة")
        // 1,000 milli is one unit: the barcode added a single cake.
        assertEquals(listOf("كيك" to 1_000L), screen.lastSale().lines.map { it.productName to it.quantityMilli })
    }

    @Test
    fun quantityManualPriceAndOptionsReachTheInvoiceAndClearEmptiesTheCart() {
        val screen = start(false, AppPermission.SALE_PRICE_OVERRIDE)
        val tea = screen.productId("شاي")
        val cake = screen.productId("كيك")
        val sizes = """[{"id":"size","name":"الحجم","required":true,"choices":[{"id":"small","name":"صغير","price":0},{"id":"large","name":"كبير","price":200}]}]"""
        // The group is required, with a small choice at 0 and a large one at 200 minor units.
        screen.seed { saveProductOptions(cake, sizes, database.securityDao().observeUsers().first().first().id) }

        screen.tap("شاي")
        screen.tap(screen.tag("cart-plus-$tea"))
        screen.tap(screen.tag("cart-plus-$tea"))
        // Quantity: 1 from the tap, plus 2, minus 1, leaves 2, stored below as 2,000 milli.
        screen.tap(screen.tag("cart-minus-$tea"))
        screen.tap(screen.tag("sale-price-$tea"))
        // The field opens focused with its price selected; the IME's text replaces it (Compose's
        // input connection has no select-all for Screen.type's replace).
        screen.tag("sale-price-input").config[SemanticsActions.SetText].action?.invoke(AnnotatedString("5"))
        screen.idle()
        screen.tap(screen.tag("sale-price-save"))

        screen.tap("كيك")
        screen.tap(screen.find(what = "large") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("كبير") } })
        screen.tap(screen.tag("options-confirm"))
        // A line with options is tagged with the product id, a tilde and the chosen choice's id.
        screen.tag("cart-row-$cake~large")

        screen.tap(screen.tag("pay-cash"))
        screen.text("تم حفظ الفاتورة")
        val lines = screen.lastSale().lines.associateBy { it.productName }
        assertEquals(2_000L, lines.getValue("شاي").quantityMilli)
        // The typed 5 is kept as 500 minor units per unit.
        assertEquals(500L, lines.getValue("شاي").unitPriceMinor)
        assertTrue(lines.getValue("كيك").selectedOptionsJson.contains("large"))
        assertEquals(1_350L, lines.getValue("كيك").lineTotalMinor)

        screen.tap(screen.tag("sale-new-invoice"))
        screen.tap("شاي")
        screen.tap(screen.tag("cart-clear"))
        screen.tap(screen.tag("clear-confirm"))
        screen.idle(300)
        // After clearing and confirming, no node carries the tea row's tag.
        assertFalse(screen.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "cart-row-$tea" })
    }

    @Test
    fun theDrawerOpensFromTheHeaderADineInSaleKeepsItsTableAndTheShiftClosesOnTheExpectedCash() {
        val screen = start()
        // Drawer mode PIN2 is set on the cashier printer before the drawer button is used, and
        // idle(500) lets it be picked up.
        screen.cashier(drawer = "PIN2")
        screen.idle(500)
        screen.tap(screen.tag("header-drawer"))
        screen.text("تم إرسال أمر فتح الدرج")
        // The job's last five bytes must equal the drawer-open command EscPos builds for 0.
        assertArrayEquals(EscPos.openCashDrawer(0), printer.nextJob()?.takeLast(5)?.toByteArray())

        screen.seed {
            val profile = checkNotNull(database.settingsDao().getCompanyProfile())
            // Dining locations are given one per line, so the picker offers two tables.
            updateCompanyProfile(profile.copy(diningLocations = "طاولة 1\nطاولة 2"), database.securityDao().observeUsers().first().first().id)
        }
        screen.tap("شاي")
        // Dine-in is chosen from the service-type picker's menu, which the cart shows once it holds an item.
        screen.tap(screen.tag("cashier-service-type"))
        screen.tap(screen.tag("service-type-DINE_IN"))
        screen.tap(screen.tag("dining-location"))
        screen.tap("طاولة 2")
        screen.tap(screen.tag("pay-cash"))
        screen.tag("sale-saved")
        val sale = screen.lastSale().invoice
        // The invoice keeps both the service type and the chosen table.
        assertEquals("DINE_IN" to "طاولة 2", sale.orderType to sale.diningLabel)
        screen.tap(screen.tag("sale-new-invoice"))

        screen.tap(screen.tag("header-shift"))
        // button() skips the confirm dialog's title or other text with the same words and taps the
        // clickable one.
        screen.tap(screen.button("تأكيد"))
        screen.idle(500)
        val shift = screen.seed { database.shiftDao().observeShifts().first() }.single()
        assertEquals("CLOSED", shift.status)
        // Expected cash is the opening 10,000 plus the one cash sale, for example 10,575 for a
        // single tea at 575.
        assertEquals(10_000L + sale.grandTotalMinor, shift.expectedCashMinor)
        // Closing straight from the confirm step records the expected cash as the counted cash.
        assertEquals(shift.expectedCashMinor, shift.actualCashMinor)
    }

    @Test
    fun aNoteAndAFreeItemChosenFromTheRowsMenuReachTheInvoiceLines() {
        val screen = start()
        val tea = screen.productId("شاي")
        val cake = screen.productId("كيك")
        screen.tap("شاي")
        screen.tap("كيك")
        screen.tap(screen.tag("cart-tools-$tea"))
        screen.tap(screen.tag("cart-note-$tea"))
        screen.type(screen.tag("note-field"), "بدون سكر")
        screen.tap(screen.tag("note-save"))
        screen.text("بدون سكر")
        screen.tap(screen.tag("cart-tools-$cake"))
        // The cake is made free from its row's tools menu, just as the note was added to the
        // tea's.
        screen.tap(screen.tag("cart-gift-$cake"))
        screen.idle(300)

        screen.untilMessagesGo()
        screen.tap(screen.tag("pay-cash"))
        screen.text("تم حفظ الفاتورة")
        val sale = screen.lastSale()
        val lines = sale.lines.associateBy { it.productName }
        assertEquals("بدون سكر", lines.getValue("شاي").notes)
        assertEquals(0L, lines.getValue("كيك").lineTotalMinor)
        // The free cake adds nothing, so the grand total is the tea's 575 alone.
        assertEquals(575L, sale.invoice.grandTotalMinor)
    }

    @Test
    fun theTrialBannerOpensActivation() {
        val screen = Screen.launch()
        screen.firstAdmin()
        // On a trial device, tapping the banner's activation text must open a screen with the
        // activation-code field.
        screen.tap("تفعيل البرنامج")
        screen.tag("activation-code")
    }
}
