/*
 * Rebuilds a shift's cash, card and bank movement totals from its vouchers and purchase payments,
 * and checks each item's journal entries against the amounts it should have posted. The totals are
 * then compared with the figures stored on the shift. Failed checks are collected as issues rather
 * than thrown; only the row-count limits and exact-arithmetic overflow throw. The result bundles
 * the loaded vouchers, the purchase rows and the issues.
 */
package sa.zalmetra.pos.fiscal

import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.isFinancial

internal class ShiftMovementReader(private val db: AppDatabase) {
    suspend fun read(shift: CashShiftEntity, until: Long): ShiftMovementReview {
        val issues = mutableListOf<FiscalReconciliationIssue>()
        // Records an issue only when the check fails, so one id can collect several issues.
        fun flag(id: String, ok: Boolean, code: String) { if (!ok) issues.add(FiscalReconciliationIssue(id, code)) }
        // Each expected account must carry exactly one matching journal entry with a consistent balance step
        suspend fun journal(id: String, type: String, expected: Map<String, Long>) {
            val entries = db.financeDao().referenceEntries(id)
            require(entries.size <= 10000) { "Journal review limit exceeded" }
            // Passes only when there is one entry per expected account, and each entry has the
            // expected amount, type and VOUCHER reference and a balance step equal to its amount.
            // The key-set comparison rejects entries on accounts that were not expected. Example:
            // expected {cash: -500, category: 500} passes with exactly those two entries; a third
            // entry fails the size check.
            val valid = entries.size == expected.size && entries.groupBy { it.accountId }.all { (account, rows) ->
                rows.size == 1 && expected[account] == rows.single().amountMinor && rows.single().type == type &&
                    rows.single().referenceType == "VOUCHER" &&
                    Math.subtractExact(rows.single().balanceAfterMinor, rows.single().balanceBeforeMinor) == rows.single().amountMinor
            } && entries.map { it.accountId }.toSet() == expected.keys
            flag(id, valid, "MOVEMENT_JOURNAL")
        }
        val vouchers = db.financeDao().shiftVouchers(shift.id)
        require(vouchers.size <= 10000) { "Shift voucher limit exceeded" }
        // The first four hold positive magnitudes of movements on the shift's own account; cash,
        // card and bank hold signed adjustments.
        var receipts = 0L; var payments = 0L; var expenses = 0L; var purchases = 0L
        var cash = 0L; var card = 0L; var bank = 0L
        for (v in vouchers) {
            // Voided vouchers are flagged and skipped, so they add nothing to any total.
            if (v.isVoided) { flag(v.id, false, "VOIDED_VOUCHER_REQUIRES_REVIEW"); continue }
            if (v.type !in setOf("RECEIPT", "PAYMENT", "EXPENSE", "TRANSFER") || v.amountMinor <= 0L) {
                flag(v.id, false, "INVALID_VOUCHER"); continue
            }
            val first = db.financeDao().findAccount(v.accountId)
            val second = v.counterAccountId?.let { db.financeDao().findAccount(it) }
            // Transfers need a distinct financial counter account; other vouchers must not name one
            if (first == null || !first.isFinancial() ||
                (if (v.type == "TRANSFER") (second == null || !second.isFinancial() || second.id == first.id)
                else v.counterAccountId != null)
            ) {
                flag(v.id, false, "INVALID_MOVEMENT_ACCOUNT"); continue
            }
            // A receipt adds to the first account and every other type subtracts. A transfer's
            // counter account gets the opposite sign, so a 300 transfer gives the first account
            // -300 and the counter +300.
            val positive = if (v.type == "RECEIPT") v.amountMinor else Math.negateExact(v.amountMinor)
            val pairs = listOfNotNull(first to positive, second?.let { it to Math.negateExact(positive) })
            // Keys cannot collide because a transfer's two accounts must differ.
            val delta = pairs.associate { it.first.id to it.second }.toMutableMap()
            if (v.type == "EXPENSE") {
                val entries = db.financeDao().referenceEntries(v.id)
                // The single entry outside the movement accounts must be the expense category
                val mismatched = entries.filter { it.accountId !in delta }.singleOrNull()
                val validCategory = mismatched?.let { db.financeDao().findAccount(it.accountId)?.type == "EXPENSE" } == true
                // The category entry is expected to carry +amount, balancing the -amount on the
                // paying account.
                if (validCategory) delta[mismatched!!.accountId] = v.amountMinor else flag(v.id, false, "MISSING_EXPENSE_CATEGORY")
            }
            journal(v.id, v.type, delta)
            // Cash counts only the shift's own account, while card and bank are matched by account
            // type.
            val cashDelta = FiscalMath.sum(pairs.filter { it.first.id == shift.accountId }.map { it.second })
            val cardDelta = FiscalMath.sum(pairs.filter { it.first.type == "CARD" }.map { it.second })
            val bankDelta = FiscalMath.sum(pairs.filter { it.first.type == "BANK" }.map { it.second })
            card = Math.addExact(card, cardDelta); bank = Math.addExact(bank, bankDelta)
            // Inflows on receipts and outflows on payments and expenses go to their totals as
            // positive magnitudes. Anything else goes to the signed cash adjustment, so a 200
            // transfer out of shift cash gives cash -200.
            when { v.type == "RECEIPT" && cashDelta > 0 -> receipts = Math.addExact(receipts, cashDelta)
                v.type == "PAYMENT" && cashDelta < 0 -> payments = Math.subtractExact(payments, cashDelta)
                v.type == "EXPENSE" && cashDelta < 0 -> expenses = Math.subtractExact(expenses, cashDelta)
                else -> cash = Math.addExact(cash, cashDelta) }
        }
        // Rows are selected by shift, user and time window, so rows belonging to another shift are
        // flagged instead of counted.
        val purchaseRows = db.purchaseDao().shiftReview(shift.id, shift.userId, shift.openedAtUtc, until)
        require(purchaseRows.size <= 10000) { "Shift purchase limit exceeded" }
        for (p in purchaseRows) {
            if (p.shiftId != shift.id) { flag(p.id, false, "PURCHASE_SHIFT_UNKNOWN"); continue }
            if (p.status != "COMPLETED" || p.paidTotalMinor < 0L) { flag(p.id, false, "INVALID_PURCHASE"); continue }
            // Zero-paid purchases moved no money, so no journal is checked.
            if (p.paidTotalMinor == 0L) continue
            val account = p.paymentAccountId?.let { db.financeDao().findAccount(it) }
            if (account == null || !account.isFinancial()) { flag(p.id, false, "INVALID_PURCHASE_ACCOUNT"); continue }
            // A purchase payment must be a single entry reducing the payment account by the paid
            // total.
            journal(p.id, "PURCHASE_PAYMENT", mapOf(account.id to Math.negateExact(p.paidTotalMinor)))
            if (account.id == shift.accountId) purchases = Math.addExact(purchases, p.paidTotalMinor)
            if (account.type == "CARD") card = Math.subtractExact(card, p.paidTotalMinor)
            if (account.type == "BANK") bank = Math.subtractExact(bank, p.paidTotalMinor)
        }
        // Each rebuilt total is compared with the shift's stored figure, and every mismatch
        // becomes an issue under the shift id.
        flag(shift.id, receipts == shift.receiptsMinor, "SHIFT_RECEIPTS"); flag(shift.id, payments == shift.paymentsMinor, "SHIFT_PAYMENTS")
        flag(shift.id, expenses == shift.expensesMinor, "SHIFT_EXPENSES"); flag(shift.id, purchases == shift.cashPurchasesMinor, "SHIFT_PURCHASES")
        flag(shift.id, cash == shift.cashAdjustmentMinor, "SHIFT_CASH_ADJUSTMENT"); flag(shift.id, card == shift.cardAdjustmentMinor, "SHIFT_CARD_ADJUSTMENT")
        flag(shift.id, bank == shift.transferAdjustmentMinor, "SHIFT_BANK_ADJUSTMENT")
        return ShiftMovementReview(vouchers, purchaseRows, issues)
    }
}
