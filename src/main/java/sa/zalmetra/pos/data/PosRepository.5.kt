/*
 * Handles point-of-sale data writes on the Room database. resetDemoData runs a chain of guard
 * checks inside one transaction, then either clears the catalog or clears transaction history. It
 * ends by writing an audit row. saveCategory validates a category name and upserts it. Both
 * methods call writable() before changing anything.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.first
import sa.zalmetra.pos.followup.WorkspaceLedger
import sa.zalmetra.shared.tr
import java.util.UUID

class PosRepository(
    private val database: AppDatabase,
    val fiscalModes: FiscalModeRepository
) {
    /**
     * When catalog is true, products, categories, promotions and their print routes are removed.
     * When false, transaction history is deleted and balances are zeroed, while the catalog stays.
     */
    suspend fun resetDemoData(catalog: Boolean, userId: String) {
        // All guards and deletes share this transaction, so any thrown check rolls back deletes
        // already made.
        database.withTransaction {
            if (database.shiftVariances().history().first().isNotEmpty()) throw IllegalArgumentException(tr("توجد سندات تسوية إقفال معتمدة؛ لا يمكن حذف سجلها كتجربة").toString())
            writable()
            fiscalModes.requireDestructiveResetAllowed()
            val user = database.securityDao().findUserById(userId)
            // A missing user also fails here, because a null role never equals "ADMIN".
            if (user?.role != "ADMIN") throw IllegalArgumentException(tr("هذه العملية لمدير النظام فقط").toString())
            val operational = database.openHelper.writableDatabase
            // The reset is refused whenever WorkspaceLedger reports a configuration on this
            // database.
            if (WorkspaceLedger.configured(operational)) throw IllegalArgumentException(tr("هذا الكاشير مرتبط بفرع. تصفير بيانات التجربة يمس مخزون الفرع وسجله. استخدم تسوية المخزون لتصحيح الرصيد.").toString())
            if (catalog) {
                // Sums the sales and purchase invoice counts. An empty cursor or any non-zero
                // total aborts the reset.
                operational.query("SELECT (SELECT COUNT(*) FROM sales_invoices) + (SELECT COUNT(*) FROM purchase_invoices)").use {
                    if (!it.moveToFirst() || it.getLong(0) != 0L) throw IllegalArgumentException(tr("احذف الحركات والفواتير أولًا؛ توجد فواتير مرتبطة بالأصناف").toString())
                }
                operational.execSQL("DELETE FROM print_routes WHERE targetType IN ('CATEGORY', 'PRODUCT')")
                operational.execSQL("DELETE FROM promotions")
                operational.execSQL("DELETE FROM products")
                operational.execSQL("DELETE FROM categories")
            } else {
                if (database.salesReturns().all().isNotEmpty()) throw IllegalArgumentException(tr("توجد مرتجعات مبيعات محفوظة؛ لا يمكن حذف تاريخها").toString())
                if (database.purchaseReturns().all().isNotEmpty()) throw IllegalArgumentException(tr("توجد مرتجعات مشتريات محفوظة؛ لا يمكن حذف تاريخها المالي").toString())
                // The trial sales sequence is kept; every other sequence is cleared.
                listOf("ordinary_credit_collections", "ordinary_credit_sales", "loyalty_entries", "number_sequences", "report_deliveries", "print_jobs", "reprint_audit", "sales_payments", "sales_invoice_lines", "sales_invoices", "purchase_invoice_lines", "purchase_invoices", "vouchers", "account_entries", "cash_shifts").forEach { operational.execSQL(if (it == "number_sequences") "DELETE FROM number_sequences WHERE id<>'TRIAL:SALES'" else "DELETE FROM $it") }
                // These rows are zeroed rather than deleted, so product, account, customer and
                // supplier records survive.
                operational.execSQL("UPDATE products SET currentQuantityMilli = 0")
                operational.execSQL("UPDATE financial_accounts SET balanceMinor = 0")
                operational.execSQL("UPDATE customers SET currentBalanceMinor = 0, loyaltyBalanceMinor = 0, loyaltyPoints = 0, lifetimeSpendMinor = 0")
                operational.execSQL("UPDATE suppliers SET currentBalanceMinor = 0")
            }
            // The action name follows the catalog flag. The audit row commits only if every step
            // above succeeded.
            database.securityDao().insertAudit(AuditLogEntity(UUID.randomUUID().toString(), if (catalog) "RESET_CATALOG" else "RESET_TRANSACTIONS", "DEMO_RESET", "all", userId, tr("تهيئة بيانات التجربة بطلب المدير")))
        }
    }

    suspend fun saveCategory(category: CategoryEntity) {
        writable()
        require(category.nameAr.isNotBlank()) { tr("اسم القسم مطلوب") }
        // The blank check above uses the untrimmed name, and a non-blank name still has a
        // character after trim().
        database.catalogDao().upsertCategories(listOf(category.copy(nameAr = category.nameAr.trim())))
    }

}
