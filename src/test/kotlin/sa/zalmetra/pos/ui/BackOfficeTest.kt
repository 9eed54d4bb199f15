package sa.zalmetra.pos.ui

import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The back-office jobs, typed and tapped in their panes on a tablet-sized screen; results read back
// from the database.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class BackOfficeTest {
    private val b = BackOffice()
    private val catalog get() = b.database.catalogDao()

    @Test
    fun categoriesAreAddedRenamedAndDeleted() {
        b.show { vm, state -> CategoriesPane(state, vm::saveCategory, vm::deleteCategory, vm::moveCategory) }
        b.tap("إضافة قسم")
        b.type("اسم القسم بالعربية", "حلويات")
        b.tap("حفظ القسم")
        b.waitFor("the category") { b.db { catalog.getCategories() }.any { it.nameAr == "حلويات" } }
        b.tap("تعديل")
        b.type("اسم القسم بالعربية", " شرقية")
        b.tap("حفظ القسم")
        b.waitFor("the new name") { b.db { catalog.getCategories() }.any { it.nameAr == "حلويات شرقية" } }
        b.tap("حذف")
        b.tap("حذف")
        b.waitFor("the deletion") { b.db { catalog.getCategories() }.none { it.nameAr.startsWith("حلويات") } }
    }

    @Test
    fun aProductsStockIsAdjustedWithItsReason() {
        b.viewModel.saveCategory(sa.zalmetra.pos.data.CategoryEntity("drinks", "مشروبات", 0xFF4E7D5BL))
        b.waitFor("the category") { b.db { catalog.getCategories() }.any { it.id == "drinks" } }
        b.db { b.viewModel.createProduct("شاي", 100, 575, null, "drinks", "Tea") }
        b.show { vm, state -> CatalogPane(vm, state) }
        b.tap("تسوية المخزون")
        b.type("الكمية المضافة (بالسالب للخصم)", "12")
        b.type("سبب التسوية", "جرد أول المدة")
        b.tap("حفظ التسوية")
        b.waitFor("the stock") { b.db { catalog.getAllProducts() }.single { it.nameEn == "Tea" }.currentQuantityMilli == 12_000L }
    }

    @Test
    fun aCustomerIsAdded() {
        b.show { vm, state -> PartnersPane(vm, state) {} }
        b.tap("عميل جديد")
        b.type("اسم العميل", "سارة")
        b.type("رقم الجوال", "0500000001")
        b.tap("حفظ")
        b.waitFor("the customer") { b.db { b.database.partnerDao().observeCustomers().first() }.any { it.name == "سارة" && it.mobile == "0500000001" } }
    }

    @Test
    fun aReceiptVoucherIsRecorded() {
        b.show { vm, state -> FinancePane(vm, state) }
        b.tap("الصندوق الرئيسي")
        b.type("المبلغ", "50")
        b.type("البيان", "إيداع رأس مال")
        b.tap("حفظ السند")
        b.waitFor("the voucher") { b.db { b.database.financeDao().observeVouchers().first() }.any { it.amountMinor == 5_000L && it.type == "RECEIPT" } }
    }

    @Test
    fun aUserIsCreatedWithTheRolesPermissions() {
        b.show { vm, state -> UsersPane(vm, state) }
        b.tap("مستخدم جديد")
        b.type("اسم المستخدم", "cashier1")
        b.type("اسم الموظف", "خالد")
        b.type("الرقم السري (4 أرقام على الأقل)", "2468")
        b.tap("حفظ")
        b.waitFor("the user") { b.db { b.database.securityDao().findUser("cashier1") } != null }
        assertEquals("CASHIER", b.db { b.database.securityDao().findUser("cashier1") }!!.role)
    }

    private fun product(name: String, english: String): String {
        b.viewModel.saveCategory(sa.zalmetra.pos.data.CategoryEntity("food", "أطعمة", 0xFF4E7D5BL))
        b.waitFor("the category") { b.db { catalog.getCategories() }.any { it.id == "food" } }
        b.db { b.viewModel.createProduct(name, 100, 575, null, "food", english) }
        return b.db { catalog.getAllProducts() }.single { it.nameEn == english }.id
    }

    private fun supplier(): String {
        b.viewModel.addSupplier("مورد التمور", null)
        b.waitFor("the supplier") { b.db { b.database.partnerDao().observeSuppliers().first() }.any { it.name == "مورد التمور" } }
        return b.db { b.database.partnerDao().observeSuppliers().first() }.single { it.name == "مورد التمور" }.id
    }

    @Test
    fun aPurchaseInvoiceIsRecorded() {
        product("تمر", "Dates")
        supplier()
        b.show { vm, state -> PurchasesSection(vm, state) }
        b.tap("إنشاء فاتورة")
        b.type("إضافة صنف: بحث بالاسم", "تمر")
        b.tap("تمر")
        b.type("الكمية", "0")
        b.tap("حفظ فاتورة المشتريات")
        b.waitFor("the purchase") { b.db { b.database.purchaseDao().allPurchases() }.isNotEmpty() }
        val invoice = b.db { b.database.purchaseDao().allPurchases() }.single()
        assertEquals(listOf(10_000L), b.db { b.database.purchaseDao().lines(invoice.id) }.map { it.quantityMilli })
    }

    @Test
    fun goodsArePartlyReturnedToTheSupplier() {
        val dates = product("تمر", "Dates")
        b.viewModel.createPurchase(supplier(), listOf(sa.zalmetra.pos.data.PurchaseDraftLine(dates, 10_000, 100)), 0, null)
        b.waitFor("the purchase") { b.db { b.database.purchaseDao().allPurchases() }.isNotEmpty() }
        val invoice = b.db { b.database.purchaseDao().allPurchases() }.single()
        b.show { vm, state -> PurchasesSection(vm, state) }
        b.tap(invoice.invoiceNumber)
        b.tap("إرجاع")
        b.type("كمية الإرجاع", "2")
        b.type("سبب المرتجع", "تالف")
        b.type("رقم إشعار المورد", "CN-7")
        b.tap("متابعة")
        b.tap("تأكيد المرتجع")
        b.waitFor("the purchase return") { b.db { b.database.purchaseReturns().all() }.isNotEmpty() }
        assertEquals(invoice.id, b.db { b.database.purchaseReturns().all() }.single().invoiceId)
    }

    @Test
    fun oneOfTwoItemsIsReturnedFromTheSalesHistory() {
        val tea = product("شاي", "Tea")
        b.viewModel.openShift(0)
        b.waitFor("the shift") { b.viewModel.managementState.value.shifts.any { it.status == "OPEN" } }
        b.keep(b.viewModel.state)
        b.waitFor("the product") { b.viewModel.state.value.products.any { it.id == tea } }
        b.viewModel.addProduct(b.viewModel.state.value.products.single { it.id == tea })
        b.waitFor("tea in the cart") { b.viewModel.state.value.cart.size == 1 }
        b.viewModel.increment(b.viewModel.state.value.cart.single().key)
        b.waitFor("two teas") { b.viewModel.state.value.cart.singleOrNull()?.quantityMilli == 2_000L }
        b.viewModel.completeSale(sa.zalmetra.pos.domain.PaymentMethod.CASH)
        b.waitFor("the sale") { b.events.any { it is PosEvent.SaleCompleted } }
        val sale = b.events.filterIsInstance<PosEvent.SaleCompleted>().single()
        b.show { vm, state -> SalesList(vm, state) }
        b.tap(sa.zalmetra.shared.tr("فاتورة {0} • {1}", sale.invoiceNumber, sale.total.format()))
        b.tap("إرجاع أصناف")
        b.type("كمية المرتجع", "1")
        b.type("سبب المرتجع وتعديل السعر إن وُجد", "طلب خاطئ")
        b.tap("مراجعة المرتجع")
        b.tap("تأكيد المرتجع")
        b.waitFor("the return") { b.db { b.database.salesReturns().observe().first() }.isNotEmpty() }
        assertEquals(sale.invoiceId, b.db { b.database.salesReturns().observe().first() }.single().invoiceId)
    }

    @Test
    fun anAdminSettlesAClosingDifference() {
        b.keep(b.viewModel.pendingShiftVariances)
        b.keep(b.viewModel.shiftVarianceHistory)
        b.viewModel.openShift(0)
        b.waitFor("the shift") { b.viewModel.managementState.value.shifts.any { it.status == "OPEN" } }
        b.viewModel.closeShift(1_000, null, 0, 0, false)
        b.waitFor("the difference") { b.viewModel.pendingShiftVariances.value.isNotEmpty() }
        val row = b.viewModel.pendingShiftVariances.value.single()
        b.show { vm, state -> ShiftVariancePane(vm, state) }
        b.tap(sa.zalmetra.shared.tr("مناوبة {0} • {1}", row.shiftNumber, "النقد"))
        b.tap("خطأ في العد")
        b.type("سبب التسوية ونتيجة المراجعة", "خطأ في عد النقد")
        b.tap("مراجعة الاعتماد")
        b.tap("اعتماد سند التسوية")
        b.waitFor("the settlement") { b.viewModel.shiftVarianceHistory.value.isNotEmpty() }
        assertEquals("COUNT_ERROR", b.viewModel.shiftVarianceHistory.value.single().treatment)
    }
}
