/*
 * Builds a read-only preview that splits each operational event's payable amount into cash, card,
 * transfer and credit totals, and collects reconciliation issues along the way. period takes
 * events from FiscalOperationalReader, sums recorded payments for ordinary sales and refunds, and
 * sums fiscal-document effects for all other events. openShift checks the user and the open shift,
 * then runs period from the shift's opening time up to now. It narrows the result to that shift
 * and adds shift fields to derive the expected cash, card and bank amounts next to the counted
 * ones.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.withTransaction
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

class OperationalPreviewReader(private val db: AppDatabase) {
    init { error("Test database required") }

    suspend fun period(from: Long, until: Long, user: String): OperationalPreview = db.withTransaction {
        val source = FiscalOperationalReader(db).period(from, until, user)
        // The list is mutable so that the settlement loop can append issues found per event.
        val issues = (source.issues + source.fiscal.issues).toMutableList()
        val settlements = source.events.map { event ->
            val totals = linkedMapOf<String, Long>()
            fun add(method: String, amount: Long) {
                // An unrecognised method is reported as an issue and left out of the totals, and
                // addExact throws ArithmeticException on overflow.
                if (method !in setOf("CASH", "CARD", "TRANSFER", "CREDIT")) issues += FiscalReconciliationIssue(event.documentId, "UNKNOWN_PAYMENT_METHOD")
                else totals[method] = Math.addExact(totals[method] ?: 0L, amount)
            }
            if (event.kind == OperationalEventKind.ORDINARY_SALE || event.kind == OperationalEventKind.ORDINARY_REFUND) {
                // On a refund, a payment of 500 is added as -500.
                val sign = if (event.kind == OperationalEventKind.ORDINARY_REFUND) -1L else 1L
                val payments = db.salesDao().findPayments(event.documentId)
                payments.forEach {
                    // A negative payment is flagged but still added to the totals.
                    if (it.amountMinor < 0) issues += FiscalReconciliationIssue(event.documentId, "NEGATIVE_PAYMENT")
                    add(it.method, Math.multiplyExact(sign, it.amountMinor))
                }
            } else {
                db.fiscalDocuments().effects(event.documentId).filter { it.kind == "RECEIVABLE" }.forEach { add("CREDIT", it.amount) }
                db.fiscalDocuments().effects(event.documentId).filter { it.kind == "ACCOUNT" }.forEach {
                    // A missing account, or any type other than these three, becomes UNKNOWN,
                    // which add reports as UNKNOWN_PAYMENT_METHOD.
                    add(when (db.financeDao().findAccount(it.targetId)?.type) { "CASH" -> "CASH"; "CARD" -> "CARD"; "BANK" -> "TRANSFER"; else -> "UNKNOWN" }, it.amount)
                }
            }
            EventSettlement(event.eventId, totals["CASH"] ?: 0L, totals["CARD"] ?: 0L, totals["TRANSFER"] ?: 0L, totals["CREDIT"] ?: 0L).also {
                if (it.allocatedMinor != event.payableMinor) issues += FiscalReconciliationIssue(event.documentId, "EVENT_PAYMENT_TOTAL")
            }
        }
        // distinct drops repeated issues, such as the same code raised twice for one document.
        OperationalPreview(from, until, source.events.toList(), settlements.toList(), issues.distinct())
    }

    suspend fun openShift(shiftId: String, user: String, cash: Long, card: Long, bank: Long): ShiftClosingPreview = db.withTransaction {
        val person = db.securityDao().findUserById(user)
        require(person != null && person.isActive && AccessControl.has(person, AppPermission.REPORTS) && AccessControl.has(person, AppPermission.SHIFTS)) { "Reports and shifts permissions required" }
        require(cash >= 0 && card >= 0 && bank >= 0) { "Counts must be non-negative" }
        val shift = db.shiftDao().findById(shiftId) ?: throw IllegalArgumentException("Shift not found")
        require(shift.status == "OPEN" && shift.closedAtUtc == null) { "Closed shifts require a saved snapshot" }
        val now = System.currentTimeMillis()
        // The window ends one millisecond past now.
        val full = period(shift.openedAtUtc, Math.addExact(now, 1), user)
        // A settlement is kept only if its eventId matches an event of this shift, and an issue is
        // dropped when it names only another shift or that shift's events.
        val foreign = full.events.filter { it.shiftId != shiftId }.flatMap { listOfNotNull(it.documentId, it.shiftId) } - full.events.filter { it.shiftId == shiftId }.map { it.documentId }.toSet()
        val preview = full.copy(events = full.events.filter { it.shiftId == shiftId }, settlements = full.settlements.filter { s -> full.events.any { it.shiftId == shiftId && it.eventId == s.eventId } }, issues = full.issues.filter { it.documentId !in foreign })
        val movements = ShiftMovementReader(db).read(shift, Math.addExact(now, 1))
        val allocations = ExperimentalReceivableService(db).shiftAllocations(shiftId, user)
        // Example: opening 1000 + cash 5000 + receipts 200 − payments 300 − expenses 100 −
        // purchases 0 + adjustment 0 = 5800.
        val expected = listOf(shift.openingCashMinor, preview.cashMinor, shift.receiptsMinor, Math.negateExact(shift.paymentsMinor), Math.negateExact(shift.expensesMinor), Math.negateExact(shift.cashPurchasesMinor), shift.cashAdjustmentMinor).fold(0L) { a, b -> Math.addExact(a, b) }
        ShiftClosingPreview(now, shift.copy(), preview, expected, Math.addExact(preview.cardMinor, shift.cardAdjustmentMinor), Math.addExact(preview.bankMinor, shift.transferAdjustmentMinor), cash, card, bank, movements, allocations)
    }
}
