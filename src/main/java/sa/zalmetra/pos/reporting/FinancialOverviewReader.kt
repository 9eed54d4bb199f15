/*
 * Builds a FinancialOverview for the half-open period from..<until inside one Room transaction,
 * after checking the caller's permissions. Purchases, purchase returns, sales and return totals,
 * net sales tax for the period and voucher totals are gathered on every call. Account movements,
 * inventory valuation, customer and supplier balances and the running tax balances are read only
 * when financial is true; otherwise they stay empty or zero. Every raw SQL total goes through sum,
 * which turns an empty or NULL result into 0.
 */
package sa.zalmetra.pos.reporting

import androidx.room.withTransaction
import java.math.BigDecimal
import java.math.RoundingMode
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class FinancialOverviewReader(private val db: AppDatabase) {
    /**
     * Throws IllegalArgumentException unless the user exists, is active and holds REPORTS and
     * PURCHASES. FINANCE is also required when financial is true, so a non-financial read needs
     * only the first two.
     */
    suspend fun requireAccess(user: String, financial: Boolean) {
        db.securityDao().findUserById(user)?.takeIf { it.isActive }
            ?.takeIf { AccessControl.has(it, AppPermission.REPORTS) && AccessControl.has(it, AppPermission.PURCHASES) && (!financial || AccessControl.has(it, AppPermission.FINANCE)) }
            ?: throw IllegalArgumentException("لا تملك صلاحية التقرير المطلوب")
    }

    suspend fun read(from: Long, until: Long, user: String, financial: Boolean = true) = db.withTransaction {
        // The access check runs before any data is read, and an empty or reversed period fails
        // fast with IllegalArgumentException.
        requireAccess(user, financial); require(from < until)
        val all = db.purchaseDao().allPurchases()
        // Purchases are filtered in memory using the same half-open range as the SQL queries,
        // while the unfiltered list is still passed on at the end.
        val pur = all.filter { it.status == "COMPLETED" && it.invoiceDateUtc in from..<until }
        val ret = db.purchaseReturns().between(from, until)
        val accounts = ArrayList<AccountMovement>()
        if (financial) db.query("SELECT id,name,balanceMinor FROM financial_accounts WHERE type IN ('CASH','CARD','BANK') ORDER BY number", emptyArray()).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0); val closing = c.getLong(2)
                // Entries dated at or after until are subtracted from the stored balance to get
                // the balance at the end of the period.
                val after = sum("SELECT SUM(amountMinor) FROM account_entries WHERE accountId=? AND entryDateUtc>=?", arrayOf<Any>(id, until))
                val receipts = sum("SELECT SUM(amountMinor) FROM account_entries WHERE accountId=? AND entryDateUtc>=? AND entryDateUtc<? AND amountMinor>0", arrayOf<Any>(id, from, until))
                // Negative entries are summed and negated so payments is positive; negateExact
                // throws ArithmeticException instead of overflowing.
                val payments = Math.negateExact(sum("SELECT SUM(amountMinor) FROM account_entries WHERE accountId=? AND entryDateUtc>=? AND entryDateUtc<? AND amountMinor<0", arrayOf<Any>(id, from, until)))
                // Walk the current balance back to the end of the period, then to its start
                val net = Math.subtractExact(closing, after)
                // Example: closing 1000 and after 200 give net 800; with receipts 500 and payments
                // 300, opening is 800 - 500 + 300 = 600.
                val opening = Math.addExact(Math.subtractExact(net, receipts), payments)
                accounts += AccountMovement(id, c.getString(1), opening, receipts, payments, net, closing)
            }
        }
        var inventory = 0L
        // Cost times quantity in thousandths is summed exactly, then divided by 1000 with HALF_UP
        // rounding; for example, cost 250 and quantity 1500 give 375. Deleted products are
        // included, and longValueExact throws if the total exceeds Long.
        if (financial) inventory = db.catalogDao().allProductsIncludingDeleted().sumOf { BigDecimal.valueOf(it.costMinor).multiply(BigDecimal.valueOf(it.currentQuantityMilli)) }.divide(BigDecimal.valueOf(1_000), 0, RoundingMode.HALF_UP).longValueExact()
        // Refunded invoices count in sales by their invoice date and again in returns by their
        // refund date. Customer, supplier and tax balances after the vouchers ignore the period
        // and cover all rows.
        FinancialOverview(from, until, System.currentTimeMillis(), pur, ret,
            sum("SELECT SUM(grandTotalMinor) FROM sales_invoices WHERE status IN ('COMPLETED','REFUNDED') AND invoiceDateUtc>=? AND invoiceDateUtc<?", arrayOf<Any>(from, until)),
            sum("SELECT SUM(grossMinor) FROM sales_returns WHERE returnedAtUtc>=? AND returnedAtUtc<?", arrayOf<Any>(from, until)) +
            sum("SELECT SUM(grandTotalMinor) FROM sales_invoices WHERE status='REFUNDED' AND refundedAtUtc>=? AND refundedAtUtc<?", arrayOf<Any>(from, until)),
            sum("SELECT SUM(taxTotalMinor) FROM sales_invoices WHERE status IN ('COMPLETED','REFUNDED') AND invoiceDateUtc>=? AND invoiceDateUtc<?", arrayOf<Any>(from, until)) -
                sum("SELECT SUM(taxMinor) FROM sales_returns WHERE returnedAtUtc>=? AND returnedAtUtc<?", arrayOf<Any>(from, until)) -
                sum("SELECT SUM(taxTotalMinor) FROM sales_invoices WHERE status='REFUNDED' AND refundedAtUtc>=? AND refundedAtUtc<?", arrayOf<Any>(from, until)),
            voucher(financial, from, until, "RECEIPT"), voucher(financial, from, until, "PAYMENT"), voucher(financial, from, until, "EXPENSE"), voucher(financial, from, until, "TRANSFER"),
            accounts, inventory, if (financial) sum("SELECT SUM(currentBalanceMinor) FROM customers") else 0,
            if (financial) sum("SELECT SUM(currentBalanceMinor) FROM suppliers") else 0,
            if (financial) sum("SELECT SUM(taxTotalMinor) FROM purchase_invoices WHERE status='COMPLETED'") - sum("SELECT SUM(taxMinor) FROM purchase_returns") else 0,
            if (financial) sum("SELECT SUM(taxTotalMinor) FROM sales_invoices WHERE status='COMPLETED'") - sum("SELECT SUM(taxMinor) FROM sales_returns") else 0, all)
    }

    /**
     * Reads the first column of the first row and returns 0 when there is no row or the value is
     * NULL.
     */
    private fun sum(q: String, args: Array<Any> = emptyArray()) = db.query(q, args).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0 }
    /**
     * Totals only non-voided vouchers of the given type in the period, or returns 0 without
     * querying when financial is false.
     */
    private fun voucher(financial: Boolean, from: Long, until: Long, type: String) = if (financial) sum("SELECT SUM(amountMinor) FROM vouchers WHERE isVoided=0 AND type=? AND voucherDateUtc>=? AND voucherDateUtc<?", arrayOf<Any>(type, from, until)) else 0
}
