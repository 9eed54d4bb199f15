/*
 * Drives the back-office panes of the tablet app under Robolectric, on a 1280x800 dp screen, as an
 * admin would. Each test calls admin(section), which launches a Screen, signs in the first admin
 * and opens that drawer section. The test then taps and types by visible label and checks the
 * result both on screen and in rows read through the container's DAOs. Every database read or seed
 * goes through db, which blocks the test thread on Dispatchers.IO until the suspend call returns.
 * Seed helpers such as tea and sale need the container, so they run only after admin(section) has
 * returned.
 */
package sa.zalmetra.pos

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
import org.robolectric.annotation.Config
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.CompletedSale
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.stubs.TcpPrinterStandIn

// The back-office jobs on a cashier's tablet: from the launcher through the drawer to each pane,
// typed and tapped there, read back on screen and in the database.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class BackOfficeScreenTest {
    /**
     * One category is seeded through the repository first, so the pane's list already has an entry
     * and the new one must come after it in sortOrder.
     */
    @Test
    fun theCatalogsCategoriesAreAddedRenamedMovedAndDeleted() {
        val s = admin("الأصناف والأقسام")
        // A lambda rather than a value, so that each until check reads the table again; sorting by
        // sortOrder lets the move step be read as a change in list order.
        val categories = { db { s.container.database.catalogDao().getCategories() }.sortedBy { it.sortOrder }.map { it.nameAr } }
        db { s.container.repository.saveCategory(CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF4E7D5BL)) }
        s.tap("الأقسام")
        s.tap("إضافة قسم")
        s.type(s.field("اسم القسم بالعربية"), "حلويات")
        s.tap("حفظ القسم")
        s.until("the new category") { categories() == listOf("مشروبات", "حلويات") }
        s.tapIn("حلويات", "تعديل")
        // Without replace the typed text is added to the name already in the field, giving the
        // two-word name that the next check expects.
        s.type(s.field("اسم القسم بالعربية"), " شرقية")
        s.tap("حفظ القسم")
        s.until("the new name") { categories() == listOf("مشروبات", "حلويات شرقية") }
        // The renamed category is second, so one move up swaps it with the seeded one.
        s.tapIn("حلويات شرقية", "▲")
        s.until("the move") { categories() == listOf("حلويات شرقية", "مشروبات") }
        s.tapIn("حلويات شرقية", "حذف")
        // Deleting asks again, and last picks the later of the two delete labels on screen, the
        // confirming one, rather than the card's button.
        s.tap(s.last("حذف"))
        s.until("the deletion") { categories() == listOf("مشروبات") }
        assertFalse(s.has("حلويات شرقية"))
    }

    /**
     * Stock, sale availability and options are each changed in turn on the same seeded tea.
     */
    @Test
    fun aProductsStockAvailabilityAndOptionsAreSetInTheInventory() {
        val s = admin("الأصناف والمخزون")
        val tea = s.tea()
        s.tap("تسوية المخزون")
        s.type(s.field("الكمية المضافة (بالسالب للخصم)"), "12")
        s.type(s.field("سبب التسوية"), "جرد أول المدة")
        s.tap("حفظ التسوية")
        s.text("تمت تسوية المخزون")
        // Quantities are stored in thousandths: the 12 typed is 12_000.
        assertEquals(12_000L, s.product(tea.id).currentQuantityMilli)
        // The summary of the STOCK_ADJUST audit row must carry the typed reason; moveToFirst's
        // result is not checked, so with no such row getString throws.
        val audit = db { s.container.database.query("select summary from audit_log where action = ?", arrayOf("STOCK_ADJUST")).use { it.moveToFirst(); it.getString(0) } }
        // The summary is passed as the failure message so that a failing run shows what was
        // logged.
        assertTrue(audit, audit.contains("جرد أول المدة"))

        s.tap("إيقاف البيع")
        s.text("موقوف عن البيع")
        // Stopping sale keeps the product but clears isActive.
        assertFalse(s.product(tea.id).isActive)

        s.tap("الخيارات")
        s.tap("إضافة مجموعة")
        s.type(s.field("اسم المجموعة بالعربية"), "الحجم")
        s.type(s.field("الخيار بالعربية"), "كبير")
        s.tap(s.last("حفظ"))
        // The option group and its choice are saved into the product's optionsJson, so the check
        // only looks for the choice's name there.
        s.until("the options") { s.product(tea.id).optionsJson.contains("كبير") }
    }

    @Test
    fun anAdminWhoMayEnterBarcodesSetsAProductsBarcode() {
        val s = admin("المستخدمون")
        val tea = s.tea()
        // Barcode entry is switched on in the appearance settings (the settings' own job).
        s.activity.getSharedPreferences("appearance", android.content.Context.MODE_PRIVATE).edit().putBoolean("barcode_enabled", true).commit()
        // The current admin's own card is found by its display name, and its permissions button is
        // tapped there.
        s.tapIn(s.activity.viewModel.currentUser.value!!.displayName, "الصلاحيات")
        // reveal scrolls the permission list until the label is in view, and toggleBeside then
        // picks the toggle next to it.
        s.tap(s.toggleBeside(s.reveal(AppPermission.BARCODE_ENTRY.label)))
        s.tap(s.last("حفظ"))
        s.text("تم تحديث الصلاحيات")
        s.open("الأصناف والمخزون")
        s.tap("تعديل")
        s.type(s.field("الباركود"), "6281000000017")
        s.tap(s.last("حفظ"))
        // The barcode is checked in the database rather than on screen.
        s.until("the barcode") { s.product(tea.id).barcode == "6281000000017" }
    }

    @Test
    fun aPromotionIsAddedForAProductAndSwitchedOff() {
        val s = admin("العروض المجدولة")
        val tea = s.tea()
        s.tap("عرض جديد")
        s.type(s.field("اسم العرض"), "خصم الصباح")
        // replace overwrites whatever the value field already holds instead of adding to it.
        s.type(s.field("القيمة"), "15", replace = true)
        // The tea is chosen as the promotion's target from a list that may first need scrolling.
        s.tap(s.reveal("شاي"))
        s.tap(s.last("حفظ"))
        s.text("خصم الصباح")
        val promotions = { db { s.container.database.programsDao().observePromotions().first() } }
        val saved = promotions().single()
        // The 15 typed is stored in hundredths as 1_500, the single target is stored as the tea's
        // id, and a new promotion starts enabled.
        assertEquals(listOf(1_500L, tea.id, true), listOf(saved.value, saved.targetIds, saved.enabled))
        // The pane has exactly one visible switch, the promotion's; single fails if there are
        // more.
        s.tap(s.switches().single())
        s.until("the promotion off") { !promotions().single().enabled }
    }

    @Test
    fun theLoyaltyProgramIsSavedAndACustomersPointsAreListed() {
        val s = admin("ولاء العملاء")
        val tea = s.tea()
        val nora = db { s.container.operations.addCustomer("نورة", "0500000002") }
        // The only switch on this pane turns the program on.
        s.tap(s.switches().single())
        s.type(s.field("قيمة المشتريات للمكافأة"), "10", replace = true)
        s.type(s.field("أقل قيمة للفاتورة المؤهلة"), "0", replace = true)
        s.type(s.field("نقاط المكافأة"), "5", replace = true)
        s.tap("حفظ برنامج الولاء")
        s.until("the program") { db { s.container.database.settingsDao().getLoyaltyConfig() }?.isEnabled == true }
        val config = db { s.container.database.settingsDao().getLoyaltyConfig() }!!
        // Money fields are stored in minor units (10 becomes 1_000) while points stay as typed
        // (5).
        assertEquals(listOf(1_000L, 0L, 5L), listOf(config.spendThresholdMinor, config.minimumInvoiceMinor, config.rewardPoints))

        // The sale is made through the repository, not the cart: two teas at 5.75 make 11.50,
        // above the 10.00 threshold, for the customer created above.
        val sale = s.sale(tea, PaymentMethod.CASH, nora.id)
        s.tap(s.reveal("نورة"))
        s.text("كشف نقاط نورة")
        // The statement lists the earning against the sale's invoice number.
        s.text("فاتورة ${sale.invoiceNumber} • اكتساب")
        s.text("5 نقطة")
        // The balance on the customer row has to match the points the statement shows.
        assertEquals(5L, db { s.container.database.partnerDao().findCustomer(nora.id) }!!.loyaltyPoints)
    }

    @Test
    fun aCustomerIsAddedEditedArchivedAndRestored() {
        val s = admin("العملاء والموردون")
        // The list is re-read on each check; archived customers leave this list and come back to
        // it when restored.
        val customers = { db { s.container.database.partnerDao().observeCustomers().first() } }
        s.tap("عميل جديد")
        s.type(s.field("اسم العميل"), "سارة")
        s.type(s.field("رقم الجوال"), "0500000001")
        s.tap(s.last("حفظ"))
        s.tapIn("سارة", "تعديل")
        // replace swaps the old name for the new full name instead of adding to it.
        s.type(s.field("اسم العميل"), "سارة أحمد", replace = true)
        s.tap(s.last("حفظ"))
        s.until("the new name") { customers().any { it.name == "سارة أحمد" && it.mobile == "0500000001" } }
        s.tapIn("سارة أحمد", "حذف / أرشفة")
        s.tap(s.last("أرشفة"))
        // Archiving takes the customer out of the observed list without any other sign on screen.
        s.until("the archive") { customers().none { it.name == "سارة أحمد" } }
        // Archived customers are shown only in their own tab, where the restore button is.
        s.tap("العملاء المؤرشفون")
        s.tapIn("سارة أحمد", "استعادة العميل")
        s.until("the restored customer") { customers().any { it.name == "سارة أحمد" } }
    }

    @Test
    fun aSupplierIsAddedWithItsTaxNumberWhichIsThenChanged() {
        val s = admin("العملاء والموردون")
        // single fails both when the supplier is missing and when the name occurs twice.
        val supplier = { db { s.container.database.partnerDao().observeSuppliers().first() }.single { it.name == "مورد التمور" } }
        s.tap("مورد جديد")
        s.type(s.field("اسم المورد"), "مورد التمور")
        s.type(s.field("الرقم الضريبي"), "300000000000003")
        s.tap(s.last("حفظ"))
        s.tap("الموردون")
        // The supplier's card has to show its tax number on a line of its own.
        s.find { n -> n.texts().any { it.contains("الرقم الضريبي: 300000000000003") } }
        assertEquals("300000000000003", supplier().taxNumber)
        // tapIn needs a node whose text is exactly this label inside the supplier's card; tapping
        // it opens the form where the number is edited.
        s.tapIn("مورد التمور", "الرقم الضريبي")
        s.type(s.field("الرقم الضريبي"), "311111111111113", replace = true)
        s.tap(s.last("حفظ"))
        s.until("the new tax number") { supplier().taxNumber == "311111111111113" }
    }

    /**
     * A credit sale leaves the whole amount owed, 4.00 of it is collected, and then that
     * collection is reversed.
     */
    @Test
    fun aDeferredInvoiceIsPartlyCollectedAndTheCollectionReversed() {
        val s = admin("العملاء والموردون")
        val tea = s.tea()
        val nora = db { s.container.operations.addCustomer("نورة", "0500000002") }
        val sale = s.sale(tea, PaymentMethod.CREDIT, nora.id)
        val collections = { db { s.container.database.ordinaryCredit().collections(sale.invoiceId) } }
        s.tap("تحصيل الآجل")
        s.tap("التحصيل والتفاصيل")
        // 4 typed is stored as 400 minor units, the only collection on the invoice.
        s.type(s.field("المبلغ المحصل"), "4", replace = true)
        s.tap("حفظ التحصيل")
        s.until("the collection") { collections().map { it.amountMinor } == listOf(400L) }
        s.tap("التحصيل والتفاصيل")
        s.tap("رد التحصيل")
        // The reversal is a second collection row whose reversesKey is the request key of the
        // first row, not a removal of the first row.
        s.until("the reversal") { collections().any { it.reversesKey == collections().first().requestKey } }
    }

    @Test
    fun aReceiptVoucherAndATransferBetweenAccountsAreRecorded() {
        val s = admin("الحسابات")
        val vouchers = { db { s.container.database.financeDao().observeVouchers().first() } }
        // Tapping the account opens a voucher form for it; the amount of 50 is stored as 5_000.
        s.tap("الصندوق الرئيسي")
        s.type(s.field("المبلغ"), "50")
        s.type(s.field("البيان"), "إيداع رأس مال")
        s.tap("حفظ السند")
        s.until("the receipt") { vouchers().any { it.type == "RECEIPT" && it.amountMinor == 5_000L } }
        s.tap("تحويل بين الحسابات")
        // The counter account is picked from the list in the transfer form, where last selects the
        // latest label with that name.
        s.tap(s.last("التحويلات البنكية"))
        s.type(s.field("المبلغ"), "20")
        s.type(s.field("البيان"), "إيداع في البنك")
        s.tap("حفظ السند")
        s.until("the transfer") { vouchers().any { it.type == "TRANSFER" } }
        val transfer = vouchers().single { it.type == "TRANSFER" }
        val names = db { s.container.database.financeDao().observeAccounts().first() }.associate { it.id to it.name }
        // accountId is the account the transfer starts from and counterAccountId the one it goes
        // to; 20 typed is 2_000.
        assertEquals(listOf("الصندوق الرئيسي", "التحويلات البنكية", 2_000L), listOf(names[transfer.accountId], names[transfer.counterAccountId], transfer.amountMinor))
    }

    @Test
    fun theTaxRateAndPriceInclusionAreSaved() {
        val s = admin("الضرائب")
        val before = db { s.container.database.settingsDao().getTaxConfig() }!!
        // A 5% rate is stored in basis points: 500.
        s.type(s.field("نسبة الضريبة %"), "5", replace = true)
        // The last switch on the pane controls price inclusion; the check compares against the
        // value read before, so it passes whatever the starting value is.
        s.tap(s.switches().last())
        s.tap("حفظ إعداد الضريبة")
        s.text("تم حفظ إعداد الضريبة")
        val after = db { s.container.database.settingsDao().getTaxConfig() }!!
        assertEquals(500 to !before.pricesIncludeTax, after.rateBasisPoints to after.pricesIncludeTax)
    }

    @Test
    fun aPurchaseInvoiceIsRecordedAndPartlyReturnedToTheSupplier() {
        val s = admin("المشتريات")
        val tea = s.tea()
        // A purchase needs a supplier, and only once one exists does the create button lose its
        // Disabled state.
        db { s.container.operations.addSupplier("مورد الشاي", null, null) }
        s.tap(s.enabled("إنشاء فاتورة"))
        s.type(s.field("إضافة صنف: بحث بالاسم"), "شاي")
        s.tap(s.last("شاي"))
        // 10 units land as 10_000 thousandths in stock once the purchase is saved.
        s.type(s.field("الكمية"), "10", replace = true)
        s.tap("حفظ فاتورة المشتريات")
        s.until("the purchase") { db { s.container.database.purchaseDao().allPurchases() }.isNotEmpty() }
        val invoice = db { s.container.database.purchaseDao().allPurchases() }.single()
        assertEquals(10_000L, s.product(tea.id).currentQuantityMilli)

        s.tap(invoice.invoiceNumber)
        s.tap(s.last("إرجاع"))
        // Returning 2 of the 10 bought leaves 8_000 in stock.
        s.type(s.field("كمية الإرجاع"), "2")
        s.type(s.field("سبب المرتجع"), "تالف")
        s.type(s.field("رقم إشعار المورد"), "CN-7")
        s.tap(s.last("متابعة"))
        s.tap(s.last("تأكيد المرتجع"))
        s.until("the purchase return") { db { s.container.database.purchaseReturns().all() }.isNotEmpty() }
        // The return is tied to the purchase invoice it came from.
        assertEquals(invoice.id, db { s.container.database.purchaseReturns().all() }.single().invoiceId)
        assertEquals(8_000L, s.product(tea.id).currentQuantityMilli)
    }

    @Test
    fun aSaleIsShownReprintedAndRefundedFromTheSalesHistory() {
        val s = admin("المبيعات")
        val sale = s.sale(s.tea(), PaymentMethod.CASH)
        // Two teas are sold through the repository, and the history card with that invoice number
        // opens its details.
        s.tap(s.invoiceCard(sale))
        s.text("فاتورة ${sale.invoiceNumber}")
        // The detail line shows the quantity; the total after the equals sign is not checked.
        s.find { n -> n.texts().any { it.startsWith("شاي × 2 = ") } }
        // use closes the printer listener when the block ends, even if an assertion inside it
        // fails.
        TcpPrinterStandIn().use { printer ->
            db { s.container.database.printingDao().upsertPrinter(PrinterEntity("front", "Front", "CASHIER", "TCP", "127.0.0.1", printer.port)) }
            s.tap(s.last("إعادة الطباعة"))
            s.text("تمت إعادة الطباعة")
            // Only a non-empty job is asked for here; the bytes themselves are not checked.
            assertTrue(printer.nextJob()!!.isNotEmpty())
        }
        // Exactly one reprint is recorded for the invoice.
        assertEquals(1, db { s.container.database.printingDao().reprintCount(sale.invoiceId) })
        s.tap(s.last("استرجاع الفاتورة كاملة"))
        s.tap(s.last("تأكيد الاسترجاع"))
        s.text("تم استرجاع الفاتورة")
        // A full refund marks the invoice itself REFUNDED.
        assertEquals("REFUNDED", db { s.container.repository.saleDetails(sale.invoiceId) }.invoice.status)
    }

    @Test
    fun oneOfTwoTeasIsReturnedFromTheSalesHistory() {
        val s = admin("المبيعات")
        val sale = s.sale(s.tea(), PaymentMethod.CASH)
        s.tap(s.invoiceCard(sale))
        s.tap(s.last("إرجاع أصناف"))
        // One of the two teas sold is returned.
        s.type(s.field("كمية المرتجع"), "1")
        s.type(s.field("سبب المرتجع وتعديل السعر إن وُجد"), "طلب خاطئ")
        s.tap(s.last("مراجعة المرتجع"))
        s.tap(s.last("تأكيد المرتجع"))
        s.until("the return") { db { s.container.database.salesReturns().observe().first() }.isNotEmpty() }
        val entry = db { s.container.database.salesReturns().observe().first() }.single()
        assertEquals(sale.invoiceId, entry.invoiceId)
        // The return's card shows its number and its gross amount formatted by Money, so the check
        // builds the same text from the stored row.
        s.text("مرتجع ${entry.number} • ${sa.zalmetra.pos.domain.Money(entry.grossMinor).format()}")
    }

    @Test
    fun aShiftIsOpenedAndClosedShortAndTheDifferenceSettled() {
        val s = admin("تقارير المناوبات")
        val shifts = { db { s.container.database.shiftDao().observeShifts().first() } }
        s.tap("فتح المناوبة")
        // The opening cash field is found by test tag and set to 0.
        s.type(s.tag("shift-cash"), "0")
        s.tap(s.tag("shift-confirm"))
        s.until("the open shift") { shifts().singleOrNull()?.status == "OPEN" }
        s.tap("إغلاق المناوبة")
        // Counting 10 at close is stored as 1_000 minor in actualCashMinor.
        s.type(s.tag("shift-cash"), "10")
        s.type(s.field("ملاحظة الإغلاق"), "عد سريع")
        s.tap(s.tag("shift-confirm"))
        s.until("the closed shift") { shifts().single().status != "OPEN" }
        assertEquals(1_000L, shifts().single().actualCashMinor)

        // The closed shift's cash card is found by the shift number read back from the database.
        s.tap("مناوبة ${shifts().single().number} • النقد")
        // Choosing the count-error treatment is what gets stored as COUNT_ERROR.
        s.tap(s.last("خطأ في العد"))
        s.type(s.field("سبب التسوية ونتيجة المراجعة"), "خطأ في عد النقد")
        s.tap(s.last("مراجعة الاعتماد"))
        s.tap(s.last("اعتماد سند التسوية"))
        s.until("the settlement") { db { s.container.database.shiftVariances().history().first() }.isNotEmpty() }
        assertEquals("COUNT_ERROR", db { s.container.database.shiftVariances().history().first() }.single().treatment)
        // Once the settlement is approved, no variance is left pending.
        s.text("لا توجد فروق معلّقة")
    }

    @Test
    fun aUserIsCreatedGivenAnotherRoleAndItsPinReset() {
        val s = admin("المستخدمون")
        val user = { db { s.container.database.securityDao().findUser("cashier1") } }
        s.tap("مستخدم جديد")
        s.type(s.field("اسم المستخدم"), "cashier1")
        s.type(s.field("اسم الموظف"), "خالد")
        s.type(s.field("الرقم السري (4 أرقام على الأقل)"), "2468")
        s.tap(s.last("حفظ"))
        s.until("the user") { user() != null }
        // A new user is created with the CASHIER role.
        assertEquals("CASHIER", user()!!.role)
        s.tapIn("خالد", "الصلاحيات")
        // Picking the role label and saving stores the role as MANAGER.
        s.tap(s.last("مشرف"))
        s.tap(s.last("حفظ"))
        s.until("the new role") { user()!!.role == "MANAGER" }
        // The stored hash is kept, so the next check can tell that changing the PIN replaced it.
        val hash = user()!!.passwordHash
        s.tapIn("خالد", "تغيير الرقم السري")
        s.type(s.field("الرقم السري (4 أرقام على الأقل)"), "1357")
        s.tap(s.last("حفظ"))
        s.until("the new PIN") { user()!!.passwordHash != hash }
    }

    /** The first admin signed in, with the drawer's [section] open. */
    private fun admin(section: String) = Screen.launch().apply { firstAdmin(); open(section) }

    /**
     * Blocks the test thread on Dispatchers.IO until the suspend block finishes, so DAO and
     * repository calls can be made from plain test code.
     */
    private fun <T> db(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * The !! makes a missing product fail the test at once.
     */
    private fun Screen.product(id: String) = db { container.database.catalogDao().findProduct(id)!! }

    /** A tea in the drinks category, added as the sale screen adds products. */
    private fun Screen.tea(): ProductEntity = db {
        // Uses the same category id as the first test's seed, so the tea sits in that category.
        container.repository.saveCategory(CategoryEntity(id = "drinks", nameAr = "مشروبات", colorArgb = 0xFF4E7D5BL))
        container.repository.addProduct("شاي", 100, 575, null, "drinks", "Tea")
        // addProduct's result is not used: the tea is read back by its English name, so single
        // fails if a test adds a second product with that name.
        container.database.catalogDao().getAllProducts().single { it.nameEn == "Tea" }
    }

    /** Two [product]s sold by the signed-in admin in a shift of their own, paid by [method]. */
    private fun Screen.sale(product: ProductEntity, method: PaymentMethod, customer: String? = null): CompletedSale = db {
        // Requires a signed-in user; the sale is recorded under the admin's id.
        val admin = activity.viewModel.currentUser.value!!.id
        // A shift is opened with 0 cash only when the admin has none open, so two sales in one
        // test share a shift.
        if (container.database.shiftDao().findOpenShift(admin) == null) container.operations.openShift(admin, 0)
        // 2_000 thousandths is two teas.
        val item = CartItem(product, 2_000)
        // One payment for the full cart total, with order type TAKEAWAY and an optional customer
        // id.
        container.repository.completeSale(listOf(item), listOf(PaymentDraft(method, item.calculation.total)), admin, "TAKEAWAY", customer)
    }

    /**
     * The text has to start with the number followed by the separator, so the card for invoice 1
     * does not match invoice 12, and a details header that shows only the number does not match
     * either.
     */
    private fun Screen.invoiceCard(sale: CompletedSale) = find(what = "invoice ${sale.invoiceNumber}") { n -> n.texts().any { it.startsWith("فاتورة ${sale.invoiceNumber} • ") } }

    private fun SemanticsNode.subtree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.subtree() }

    /**
     * Joins the node's displayed texts with the contents of its editable text, so the text in a
     * field counts as shown.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Taps [button] in the card (the nearest enclosing node) that shows [name]. */
    private fun Screen.tapIn(name: String, button: String) {
        // Searches depth-first, starting with the node itself, for a node that shows exactly the
        // button's label.
        fun SemanticsNode.holding(): SemanticsNode? = if (button in texts()) this else children.firstNotNullOfOrNull { it.holding() }
        var n: SemanticsNode? = text(name)
        // Walks up from the name's node through its ancestors; the first ancestor that holds the
        // button is the smallest card that holds both, so on a list of cards that each show the
        // same label, the tap lands in the named card.
        while (n != null) {
            n.holding()?.let { return tap(it) }
            n = n.parent
        }
        error("no \"$button\" beside \"$name\"")
    }

    /** Swipes the list that holds [text] (else the last list) up until [text] shows in its upper part. */
    private fun Screen.reveal(text: String): SemanticsNode {
        // The top of the node before the last swipe; if a swipe leaves it unchanged, the list
        // cannot scroll further and the node is returned where it is.
        var last: Float? = null
        // At most 12 swipes before giving up.
        repeat(12) {
            val node = nodes().lastOrNull { text in it.texts() }
            // The nearest scrollable ancestor of the text; when the text is not found yet, the
            // last scrollable node on screen is swiped instead.
            val list = node?.let { generateSequence(it.parent) { p -> p.parent }.firstOrNull { p -> p.config.contains(SemanticsProperties.VerticalScrollAxisRange) } }
                ?: nodes().last { it.config.contains(SemanticsProperties.VerticalScrollAxisRange) }
            // Returns once the node's bottom is above the lowest quarter of the list: for a list
            // from 0 to 800, once bottom is below 600.
            if (node != null && (node.boundsInRoot.bottom < list.boundsInRoot.bottom - list.boundsInRoot.height / 4 || node.boundsInRoot.top == last)) return node
            last = node?.boundsInRoot?.top
            swipeUp(list)
        }
        error("\"$text\" does not show")
    }

    /** The node that shows [text] once the button that holds it is enabled. */
    private fun Screen.enabled(text: String) = find(what = "enabled \"$text\"") { n ->
        text in n.texts() && generateSequence(n) { it.parent }.none { it.config.contains(SemanticsProperties.Disabled) }
    }

    /**
     * Toggleable nodes with zero width, which do not show, are left out, so single and last count
     * only the switches on screen.
     */
    private fun Screen.switches() = nodes().filter { it.config.contains(SemanticsProperties.ToggleableState) && it.boundsInRoot.width > 0 }
}
