/*
 * Builds an operational sales report for the window from inclusive to until exclusive, reading
 * fiscal documents, journal entries, invoices and shifts inside one Room transaction. period turns
 * fiscal rows and ordinary invoices into signed OperationalSaleEvent records and collects
 * FiscalReconciliationIssue codes wherever stored figures disagree. It then passes the events to
 * reconcileShifts. Every check appends to one shared issue list through flag. A size limit, an
 * unknown document kind or an exact-arithmetic overflow instead ends the report with an exception.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.withTransaction
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.SalesInvoiceEntity

class FiscalOperationalReader(private val db: AppDatabase) {
    init { check(false) }

    suspend fun period(from: Long, until: Long, user: String): FiscalOperationalReport = db.withTransaction {
        val fiscal = FiscalReportReader(db).period(from, until, user)
        val issues = mutableListOf<FiscalReconciliationIssue>()
        val events = fiscal.rows.map { row ->
            val d = row.document
            // An unrecognised kind throws and aborts the whole report rather than producing an
            // event.
            val kind = when (d.kind) {
                "INVOICE" -> OperationalEventKind.FISCAL_INVOICE
                "DEBIT" -> OperationalEventKind.FISCAL_DEBIT
                "CREDIT" -> OperationalEventKind.FISCAL_CREDIT
                else -> error("Unknown fiscal document kind")
            }
            // Applies the row's sign with overflow checking; for example, sign -1 and net 1000
            // give -1000.
            fun signed(value: Long) = Math.multiplyExact(row.sign, value)
            OperationalSaleEvent("fiscal:${d.id}", d.id, d.originalId, "${d.unitId}/${d.number}", kind,
                d.issuedAtUtc, d.shiftId, signed(d.netMinor), signed(d.taxMinor), signed(d.totalMinor),
                signed(d.roundingMinor), signed(row.costMinor))
        }.toMutableList()
        val journal = db.financeDao().fiscalPeriodEntries(from, until)
        // Exceeding the cap throws before any per-document work, so the caller gets no partial
        // report.
        require(journal.size <= 100_000) { "Select a smaller report period" }
        val byReference = journal.groupBy { it.referenceId }
        // Looks up each distinct account once; an account that is not found maps to null, which
        // fails the revenue check below.
        val accountsById = journal.map { it.accountId }.distinct().associateWith { db.financeDao().findAccount(it) }
        val effectsByDocument = db.fiscalDocuments().periodEffects(from, until).groupBy { it.documentId }
        fiscal.rows.forEach { row ->
            val d = row.document
            val entries = byReference[d.id].orEmpty()
            // all is true for an empty list, so a document with no journal entries passes these
            // two checks but fails the settlement and revenue checks.
            issues.flag(d.id, entries.all { it.type == "FISCAL" && it.referenceType == "FISCAL_DOCUMENT" }, "JOURNAL_REFERENCE")
            issues.flag(d.id, entries.all { Math.subtractExact(it.balanceAfterMinor, it.balanceBeforeMinor) == it.amountMinor }, "JOURNAL_BALANCE_DELTA")
            val targets = effectsByDocument[d.id].orEmpty().filter { it.kind == "ACCOUNT" }
            val required = targets.associate { it.targetId to it.amount }
            val settlements = entries.filter { it.accountId in required }
            // Each required account must appear exactly once with its exact amount, and no account
            // may be missing or repeated.
            val settlementOk = settlements.size == required.size && settlements.groupBy { it.accountId }.all { (id, lines) ->
                lines.size == 1 && required[id] == lines.single().amountMinor
            } && settlements.map { it.accountId }.toSet() == required.keys
            issues.flag(d.id, settlementOk, "JOURNAL_SETTLEMENT")
            val revenue = entries.filterNot { it.accountId in required }
            // Whatever is not a settlement must be a single INCOME line equal to the signed net;
            // two revenue lines, or none, are flagged.
            val revenueOk = revenue.size == 1 && accountsById[revenue[0].accountId]?.type == "INCOME" &&
                revenue[0].amountMinor == Math.multiplyExact(row.sign, d.netMinor)
            issues.flag(d.id, revenueOk, "JOURNAL_NET_REVENUE")
        }
        val ordinary = db.salesDao().getInvoicesBetween(from, until - 1)
        require(ordinary.size <= 10_000) { "Select a smaller report period" }
        val fiscalIds = fiscal.rows.map { it.document.id }.toSet()
        ordinary.forEach { invoice ->
            if (invoice.id in fiscalIds || invoice.fiscalMode != "NORMAL") {
                issues.flag(invoice.id, false, "UNREVIEWED_OPERATIONAL_PROJECTION")
                return@forEach
            }
            if (invoice.status !in setOf("COMPLETED", "REFUNDED")) {
                issues.flag(invoice.id, false, "UNKNOWN_ORDINARY_STATUS")
                return@forEach
            }
            // The end is exclusive, so an invoice timestamped exactly at until is left out; a null
            // refund time never falls in the range.
            val inPeriod = invoice.invoiceDateUtc in from until until
            val refundInPeriod = invoice.status == "REFUNDED" && invoice.refundedAtUtc in from until until
            issues.flag(invoice.id, invoice.status != "REFUNDED" || invoice.refundedAtUtc != null, "MISSING_ORDINARY_REFUND_TIME")
            issues.flag(invoice.id, invoice.refundedAtUtc == null || invoice.status == "REFUNDED", "INCONSISTENT_ORDINARY_REFUND")
            val cost = FiscalMath.sum(db.salesDao().getSalesReportLines(listOf(invoice.id)).map { it.costMinor })
            // An invoice sold and refunded in the same window yields two events that cancel; a
            // grand total of 1150 with tax 150 gives net 1000, then -1000.
            if (inPeriod) events += ordinaryEvent(invoice, cost, refund = false)
            if (refundInPeriod) events += ordinaryEvent(invoice, cost, refund = true)
        }
        reconcileShifts(events, issues)
        // Sorting by time and then by eventId gives a stable order when timestamps tie.
        FiscalOperationalReport(fiscal, issues, events.sortedWith(compareBy({ it.occurredAtUtc }, { it.eventId })))
    }

    /**
     * Refund events take their time and shift from the refund fields and point back to the
     * invoice's own id; rounding is always zero for ordinary events.
     */
    private fun ordinaryEvent(invoice: SalesInvoiceEntity, costSum: Long, refund: Boolean): OperationalSaleEvent {
        val sign = if (refund) -1L else 1L
        val kind = if (refund) OperationalEventKind.ORDINARY_REFUND else OperationalEventKind.ORDINARY_SALE
        return OperationalSaleEvent("ordinary:${invoice.id}:${if (refund) "refund" else "sale"}", invoice.id,
            invoice.id.takeIf { refund }, invoice.invoiceNumber, kind, if (refund) requireNotNull(invoice.refundedAtUtc) else invoice.invoiceDateUtc,
            if (refund) invoice.refundedShiftId else invoice.shiftId,
            Math.multiplyExact(sign, Math.subtractExact(invoice.grandTotalMinor, invoice.taxTotalMinor)),
            Math.multiplyExact(sign, invoice.taxTotalMinor),
            Math.multiplyExact(sign, invoice.grandTotalMinor),
            0, Math.multiplyExact(sign, costSum))
    }

    /**
     * A passing check adds nothing, so the issue list holds only failures.
     */
    private fun MutableList<FiscalReconciliationIssue>.flag(documentId: String, ok: Boolean, code: String) {
        if (!ok) add(FiscalReconciliationIssue(documentId, code))
    }

    /**
     * For each distinct shift among the events, starts from the ordinary settlements per method,
     * adds fiscal account effects by account type, and compares the sums with the shift's stored
     * totals; for example, ordinary CASH 5000 plus a cash effect of 2000 must equal a
     * cashSalesMinor of 7000.
     */
    private suspend fun reconcileShifts(events: List<OperationalSaleEvent>, issues: MutableList<FiscalReconciliationIssue>) {
        events.mapNotNull { it.shiftId }.distinct().forEach { shiftId ->
            val shift = db.shiftDao().findById(shiftId) ?: return@forEach issues.flag(shiftId, false, "MISSING_SHIFT")
            val documents = db.fiscalDocuments().shiftSettlementEffects(shiftId)
            require(documents.size <= 100_000) { "Shift exceeds reconciliation limit" }
            val totals = mutableMapOf<String, Long>()
            db.salesDao().ordinaryShiftSettlements(shiftId).forEach { totals[it.method] = it.amountMinor }
            val accountTypes = documents.map { it.targetId }.distinct().associateWith { db.financeDao().findAccount(it)?.type }
            documents.forEach { effect ->
                // Bank accounts settle as transfers
                val method = when (accountTypes[effect.targetId]) {
                    "CASH" -> "CASH"
                    "CARD" -> "CARD"
                    "BANK" -> "TRANSFER"
                    else -> return@forEach issues.flag(shiftId, false, "UNKNOWN_SETTLEMENT_ACCOUNT")
                }
                // Effects whose account is missing or of another type were flagged above and are
                // left out of these totals.
                totals[method] = Math.addExact(totals[method] ?: 0L, effect.amount)
            }
            issues.flag(shiftId, shift.cashSalesMinor == (totals["CASH"] ?: 0L), "SHIFT_CASH")
            issues.flag(shiftId, shift.cardSalesMinor == (totals["CARD"] ?: 0L), "SHIFT_CARD")
            issues.flag(shiftId, shift.transferSalesMinor == (totals["TRANSFER"] ?: 0L), "SHIFT_BANK")
        }
    }
}
