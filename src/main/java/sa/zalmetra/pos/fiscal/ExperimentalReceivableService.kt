/*
 * Records customer credit collections against sales invoices, and the return of those collections,
 * tying each posted voucher to its own allocation rows, one per invoice. Each public call runs in
 * one Room transaction. authorize checks the user first, and invoice works out how much of an
 * invoice's credit is still open. collect and returnCollection validate a request and pass it to
 * post, which creates the voucher and writes the rows. A reused request key replays through
 * requestMatches and returns the earlier voucher id instead of posting twice, and shiftAllocations
 * re-checks every allocation of a shift against its voucher, invoice and reversals.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.withTransaction
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.isFinancial
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission

/**
 * The beforeCommit hook runs inside the enclosing transaction just after the allocation rows are
 * inserted, so anything it throws rolls back the voucher and the rows together.
 */
class ExperimentalReceivableService(
    private val db: AppDatabase,
    private val beforeCommit: () -> Unit = {},
) {
    init {
        error("Test database required")
    }
    // Every check fails through require with IllegalArgumentException. REPORTS alone is enough for
    // reads, while a voucher type also needs FINANCE and that type's voucher permission.
    private suspend fun authorize(user: String, type: String?) {
        val u = db.securityDao().findUserById(user)
        require(u != null && u.isActive && AccessControl.has(u, AppPermission.REPORTS) &&
            (type == null || (AccessControl.has(u, AppPermission.FINANCE) &&
                AccessControl.has(u, AccessControl.voucherPermission(type))))) {
            "Receivable permissions required"
        }
    }

    suspend fun invoice(id: String, user: String) = db.withTransaction {
        authorize(user, null)
        // An invoice that already has a fiscal document is answered from FiscalCreditLedger, and
        // the sales-table checks below are skipped.
        if (db.fiscalDocuments().document(id) != null) return@withTransaction FiscalCreditLedger(db).balance(id)
        val invoice = requireNotNull(db.salesDao().findInvoice(id))
        require(invoice.fiscalMode == "NORMAL" &&
            invoice.status in setOf("COMPLETED", "REFUNDED"))
        require(!invoice.customerId.isNullOrBlank()) {
            "Credit customer is unknown"
        }
        val payments = db.salesDao().findPayments(id)
        // Payments must be non-negative, use a known method, and add up exactly to the invoice
        // total, so the credit sum below cannot go past the grand total.
        require(payments.all { it.amountMinor >= 0 && it.method in setOf("CASH", "CARD", "TRANSFER", "CREDIT") } &&
            FiscalMath.sum(payments.map { it.amountMinor }) == invoice.grandTotalMinor)
        val credit = FiscalMath.sum(payments.filter { it.method == "CREDIT" }.map { it.amountMinor })
        val allocated = FiscalMath.sum(db.receivableAllocations().invoice(id).map { it.amountMinor })
        // A refunded invoice has no collectable credit, so it passes only with zero allocations
        // and zero remaining. For example, credit 500 and allocated 200 on a completed invoice
        // leaves 300 remaining.
        val effectiveCredit = if (invoice.status == "REFUNDED") 0L else credit
        require(allocated in 0..effectiveCredit) { "Allocation balance mismatch" }
        TrackedInvoiceReceivable(id, credit, allocated, Math.subtractExact(effectiveCredit, allocated))
    }

    suspend fun collect(
        key: String,
        customer: String,
        account: String,
        allocations: Map<String, Long>,
        description: String,
        user: String,
    ) = db.withTransaction {
        authorize(user, "RECEIPT")
        // Amounts must be strictly positive here, because the sign is what later separates
        // receipts from reversals.
        require(key.isNotBlank() && key.length <= 120 &&
            allocations.size in 1..100 && allocations.values.all { it > 0 })
        // Any rows already stored under this key mean a retry. It succeeds only if every parameter
        // matches the earlier request, and otherwise throws a conflict.
        val old = db.receivableAllocations().request(key)
        if (old.isNotEmpty()) return@withTransaction requestMatches(
            old,
            customer,
            account,
            allocations,
            description,
            user,
            null,
        )
        require(db.partnerDao().findCustomer(customer)?.isActive == true)
        // Every invoice is checked before anything is posted, so one bad entry fails the whole
        // request and nothing is written.
        allocations.forEach { (invoiceId, amount) ->
            val document = db.fiscalDocuments().document(invoiceId)
            if (document != null) {
                require(document.kind == "INVOICE" && FiscalCreditLedger(db).customer(invoiceId) == customer)
            } else {
                val invoice = requireNotNull(db.salesDao().findInvoice(invoiceId))
                require(invoice.customerId == customer && invoice.status == "COMPLETED") {
                    "Invoice customer/status mismatch"
                }
            }
            // invoice also re-runs its own permission and consistency checks. It opens a nested
            // transaction inside the current one.
            require(amount <= invoice(invoiceId, user).remainingMinor) { "Collection exceeds remaining credit" }
        }
        post(key, customer, account, allocations, description, user, null)
    }

    suspend fun returnCollection(
        key: String,
        originalKey: String,
        description: String,
        user: String,
        amountsMinor: Map<String, Long>? = null,
    ) = db.withTransaction {
        authorize(user, "PAYMENT")
        // The return key must differ from the original key, otherwise the retry lookup below would
        // find the original positive rows.
        require(key.isNotBlank() && key.length <= 120 && key != originalKey)
        val original = db.receivableAllocations().request(originalKey)
        require(original.isNotEmpty() && original.all { it.amountMinor > 0 && it.reversesKey == null })
        val voucher = requireNotNull(db.financeDao().findVoucher(original.first().voucherId))
        val customer = original.first().customerId
        // Without explicit amounts, the full original allocation of every invoice is returned.
        val amounts = amountsMinor ?: original.associate { it.invoiceId to it.amountMinor }
        require(amounts.isNotEmpty() && amounts.values.all { it > 0 })
        // Reversal rows are stored as negative amounts, and the idempotency comparison is made
        // against these negated values.
        val reversal = amounts.mapValues { (_, amount) -> Math.negateExact(amount) }
        val old = db.receivableAllocations().request(key)
        if (old.isNotEmpty()) return@withTransaction requestMatches(
            old,
            customer,
            voucher.accountId,
            reversal,
            description,
            user,
            originalKey,
        )
        val existing = db.receivableAllocations().reversals(originalKey).groupBy { it.invoiceId }
        for ((invoiceId, returned) in amounts) {
            // single throws if the invoice was not part of the original request.
            val source = original.single { it.invoiceId == invoiceId }
            val already = FiscalMath.sum(existing[invoiceId].orEmpty().map { it.amountMinor })
            // already is the sum of earlier reversal rows and is negative. For example, original
            // 300 with an earlier return of 100 gives 300 + (-100), so at most 200 more can be
            // returned.
            require(returned <= Math.addExact(source.amountMinor, already) &&
                returned <= invoice(invoiceId, user).returnableCollectedMinor) {
                "Collection already returned or paid by a credit note"
            }
        }
        post(key, customer, voucher.accountId, reversal, description, user, originalKey)
    }

    private suspend fun requestMatches(
        old: List<ReceivableAllocationEntity>,
        customer: String,
        account: String,
        allocations: Map<String, Long>,
        description: String,
        user: String,
        reverses: String?,
    ): String {
        // Every stored row must agree with the request and share the first row's voucher, so a key
        // cannot cover rows from two vouchers.
        require(old.all {
            it.customerId == customer &&
                it.createdBy == user &&
                it.reversesKey == reverses &&
                it.voucherId == old.first().voucherId
        }) {
            "Collection request conflict"
        }
        val oldAllocations = old.associate { it.invoiceId to it.amountMinor }
        // Map equality ignores order, so the same invoices and amounts given in any order count as
        // the same request.
        require(oldAllocations == allocations) { "Collection request conflict" }
        val voucher = requireNotNull(db.financeDao().findVoucher(old.first().voucherId))
        // A voided voucher makes a retry fail rather than return its id.
        require(voucher.accountId == account &&
            voucher.description == description && !voucher.isVoided)
        return voucher.id
    }

    suspend fun shiftAllocations(shift: String, user: String): List<ReceivableAllocationEntity> =
        db.withTransaction {
            authorize(user, null)
            val rows = db.receivableAllocations().shift(shift)
            // Oversized shifts are refused rather than reviewed partially.
            require(rows.size <= 10_000) { "Allocation review limit exceeded" }
            rows.groupBy { it.voucherId }.forEach { (voucherId, allocations) ->
                val voucher = requireNotNull(db.financeDao().findVoucher(voucherId))
                // Receipts carry positive rows that reverse nothing, and payments carry negative
                // rows that reverse an earlier key.
                val sign = when (voucher.type) {
                    "RECEIPT" -> 1L
                    "PAYMENT" -> -1L
                    else -> error("Invalid allocation voucher")
                }
                require(!voucher.isVoided &&
                    allocations.all { row ->
                        row.customerId == voucher.customerId &&
                            row.createdBy == voucher.createdByUserId &&
                            row.createdAtUtc == voucher.voucherDateUtc &&
                            if (sign > 0) {
                                row.amountMinor > 0 && row.reversesKey == null
                            } else {
                                row.amountMinor < 0 && row.reversesKey != null
                            }
                    })
                // Every voucher must exactly match its signed allocation rows from a single request.
                require(FiscalMath.sum(allocations.map { it.amountMinor }) == Math.multiplyExact(sign, voucher.amountMinor))
                // The stored request must contain exactly these rows. The comparison is
                // order-sensitive, so request has to return rows in invoiceId order, the order
                // post inserts them.
                require(allocations.map { it.requestKey }.distinct().size == 1)
                require(db.receivableAllocations().request(allocations.first().requestKey) ==
                    allocations.sortedBy { it.invoiceId })
                allocations.forEach { row ->
                    val source = db.fiscalDocuments().document(row.invoiceId)
                    val customer = if (source != null) {
                        FiscalCreditLedger(db).customer(row.invoiceId)
                    } else {
                        db.salesDao().findInvoice(row.invoiceId)?.customerId
                    }
                    require(customer == row.customerId)
                    // The result is discarded. The call is made only so invoice's requires
                    // re-validate the invoice's credit totals.
                    invoice(row.invoiceId, user)
                    val reversesKey = row.reversesKey
                    if (reversesKey != null) {
                        val original = db.receivableAllocations().request(reversesKey)
                            .single { it.invoiceId == row.invoiceId }
                        require(original.amountMinor > 0 &&
                            original.reversesKey == null &&
                            original.customerId == row.customerId)
                        val returned = FiscalMath.sum(db.receivableAllocations()
                            .reversals(reversesKey)
                            .filter { it.invoiceId == row.invoiceId }
                            .map { it.amountMinor })
                        // For example, original 300 with reversals of -100 and -150 gives 250,
                        // which lies within 1..300.
                        require(Math.negateExact(returned) in 1..original.amountMinor)
                    }
                }
            }
            rows
        }

    private suspend fun post(
        key: String,
        customer: String,
        account: String,
        allocations: Map<String, Long>,
        description: String,
        user: String,
        reverses: String?,
    ): String {
        // A posting needs an open shift for the user that is not yet archived in closingArchive.
        val shift = requireNotNull(db.shiftDao().findOpenShift(user)) { "Open shift required" }
        require(shift.closedAtUtc == null && db.closingArchive().find(shift.id) == null)
        val selected = requireNotNull(db.financeDao().findAccount(account))
        require(
            selected.isActive && selected.isFinancial() &&
                (selected.type != "CASH" || account == shift.accountId)
        )
        val amount = FiscalMath.sum(allocations.values.toList())
        // Overflow checks only; the voucher itself updates the balances.
        Math.addExact(selected.balanceMinor, amount)
        when (selected.type) {
            "CASH" -> {
                // A negative cash amount is checked against the payments total using its absolute
                // value.
                if (amount > 0) Math.addExact(shift.receiptsMinor, amount)
                else Math.addExact(shift.paymentsMinor, Math.negateExact(amount))
            }
            "BANK" -> Math.addExact(shift.transferAdjustmentMinor, amount)
            "CARD" -> Math.addExact(shift.cardAdjustmentMinor, amount)
            else -> error("Unsupported collection account")
        }
        val voucher = OperationsRepository(db).createReceivableVoucher(
            if (amount > 0) "RECEIPT" else "PAYMENT",
            account,
            if (amount > 0) amount else Math.negateExact(amount),
            description,
            user,
            customer,
        )
        // ReceivableAllocationSchema.protect is applied to the writable database before the rows
        // are inserted.
        ReceivableAllocationSchema.protect(db.openHelper.writableDatabase)
        db.receivableAllocations().insert(
            allocations.toSortedMap().map { (invoice, value) ->
                ReceivableAllocationEntity(
                    requestKey = key,
                    invoiceId = invoice,
                    voucherId = voucher.id,
                    customerId = customer,
                    amountMinor = value,
                    reversesKey = reverses,
                    createdBy = user,
                    createdAtUtc = voucher.voucherDateUtc,
                )
            })
        // This is the last step before commit, and a failure here undoes everything post wrote.
        beforeCommit()
        return voucher.id
    }
}
