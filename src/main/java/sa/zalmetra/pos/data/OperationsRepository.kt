/*
 * Gathers the point-of-sale data layer behind one object: it exposes Room observation flows,
 * lazily builds reporting readers and services over the same database, and seeds default records.
 * Services that post financial changes receive settle() as a callback. seedDefaults runs inside
 * one Room transaction, so the missing defaults are committed together or not at all.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import sa.zalmetra.pos.reporting.FinancialOverviewReader
import sa.zalmetra.pos.reporting.TaxReconciliationReader
import sa.zalmetra.shared.tr

class OperationsRepository(
    private val database: AppDatabase,
    private val settlementGuard: (suspend () -> Unit)? = null,
    private val telegramAllowed: suspend () -> Boolean = { true },
    private val writeGuard: suspend () -> Unit = {},
) {
    val financialOverview by lazy { FinancialOverviewReader(database) }
    internal val taxReconciliation by lazy { TaxReconciliationReader(database) }
    // Built on first access; the service gets this repository and a settle callback, so its writes
    // pass through the same guard.
    val purchaseReturns by lazy { PurchaseReturnService(database, this, { settle() }) }
    val purchaseReturnRows = database.purchaseReturns().observe()
    val shiftVariances by lazy { ShiftVarianceService(database, { settle() }) }
    val ordinaryCredit by lazy { OrdinaryCreditService(database, this, { settle() }) }
    val customers = database.partnerDao().observeCustomers()
    val archivedCustomers = database.partnerDao().observeArchivedCustomers()
    val suppliers = database.partnerDao().observeSuppliers()
    val purchases = database.purchaseDao().observePurchases()
    val accounts = database.financeDao().observeAccounts()
    val vouchers = database.financeDao().observeVouchers()
    val shifts = database.shiftDao().observeShifts()
    val users = database.securityDao().observeUsers()
    val closingReportConfig = database.settingsDao().observeClosingReportConfig()

    // Uses the settlement guard when one was supplied and the write guard otherwise; with neither
    // supplied, the default write guard does nothing.
    private suspend fun settle() {
        (settlementGuard ?: writeGuard)()
    }

    suspend fun seedDefaults() {
        database.withTransaction {
            database.partnerDao().apply {
                // Checked by the fixed id, so calling seedDefaults again never adds a second cash
                // customer.
                if (findCustomer("cash-customer") == null) {
                    // First system number not yet taken: SYS-CASH, SYS-CASH-1, SYS-CASH-2, ...
                    var number = "SYS-CASH"
                    var suffix = 0
                    // For example, if SYS-CASH and SYS-CASH-1 are taken, the loop runs twice and
                    // settles on SYS-CASH-2.
                    while (customerNumberCount(number) > 0) {
                        suffix++
                        number = "SYS-CASH-$suffix"
                    }
                    upsertCustomer(
                        CustomerEntity(
                            "cash-customer",
                            number,
                            tr("عميل نقدي")
                        )
                    )
                }
                if (findSupplier("cash-supplier") == null) {
                    // Supplier numbers are checked only against suppliers, so the cash supplier
                    // may get the same number as the cash customer.
                    var number = "SYS-CASH"
                    var suffix = 0
                    while (supplierNumberCount(number) > 0) {
                        suffix++
                        number = "SYS-CASH-$suffix"
                    }
                    upsertSupplier(
                        SupplierEntity(
                            "cash-supplier",
                            number,
                            tr("مورد نقدي")
                        )
                    )
                }
            }
            database.settingsDao().apply {
                // A config is created with the entity's default values only when none is stored
                // yet.
                if (getClosingReportConfig() == null) upsertClosingReportConfig(ClosingReportConfigEntity())
            }
            database.financeDao().apply {
                // Seeds only an empty account table; if any account already exists, none of these
                // five are added, even ones that are missing.
                if (accountCount() == 0) {
                    upsertAccounts(
                        listOf(
                            account("1001", tr("الصندوق الرئيسي"), "CASH", true),
                            account("1002", tr("حساب الشبكة"), "CARD", true),
                            account("1003", tr("التحويلات البنكية"), "BANK", true),
                            account("4001", tr("إيرادات المبيعات"), "INCOME", false),
                            account("5001", tr("المصروفات العامة"), "EXPENSE", true),
                        )
                    )
                }
            }
        }
    }

}
