/*
 * Records receipt and payment vouchers and keeps account balances, ledger entries, supplier
 * balances, open shift totals and the audit log in step. Every entry point funnels into
 * createVoucherRecord, which does all of its writes inside one Room transaction, so a failed check
 * or lookup rolls back everything written before it. post applies a signed amount to one account
 * snapshot and records the balances before and after. The internal variants add a branch flag,
 * customer-credit checks on the open shift, or a supplier settlement for purchase returns.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import sa.zalmetra.shared.tr

class OperationsRepository(private val database: AppDatabase) {

    /**
     * Plain voucher with no customer, supplier or settlement, and the created entity is not
     * returned.
     */
    suspend fun createVoucher(
        type: String,
        accountId: String,
        counterAccountId: String?,
        amountMinor: Long,
        description: String,
        userId: String,
        purpose: String = "GENERAL"
    ) {
        createVoucherRecord(type, accountId, counterAccountId, amountMinor, description, userId, purpose, null)
    }

    private suspend fun createVoucherRecord(
        type: String,
        accountId: String,
        counterAccountId: String?,
        amountMinor: Long,
        description: String,
        userId: String,
        purpose: String,
        customerId: String?,
        settlement: Boolean = false,
        supplierId: String? = null,
        externalReference: String? = null,
        forBranchOffice: Boolean = false
    ): VoucherEntity {
        // Every insert and update below, the audit row included, commits together or not at all.
        return database.withTransaction {
            require(type in setOf("RECEIPT", "PAYMENT"))
            require(amountMinor > 0)
            val finance = database.financeDao()
            // A missing account and an inactive one are rejected with the same localized message.
            val primary = finance.findAccount(accountId)?.takeIf { it.isActive }
                ?: throw IllegalArgumentException(tr("اختر صندوقًا أو حسابًا مفعلاً"))
            val counter = counterAccountId?.let { finance.findAccount(it)?.takeIf { account -> account.isActive }
                ?: throw IllegalArgumentException(tr("اختر حسابًا مقابلاً مفعلاً")) }
            if (counter != null) {
                // post updates from the snapshot it is given, so posting one account as both sides
                // would let the second update overwrite the first.
                require(counter.id != primary.id) { tr("الحساب المقابل يجب أن يختلف عن الحساب الأساسي") }
            }
            val now = Instant.now()
            // Id and number share one sequence, the first UUID segment in upper case, so a
            // receipt's number reads "RV-<yyyyMMdd>-<sequence>" and its id reads
            // "voucher-<sequence>".
            val day = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.systemDefault()).format(now)
            val sequence = UUID.randomUUID().toString().substringBefore('-').uppercase()
            val voucher = VoucherEntity("voucher-$sequence", "${if (type == "RECEIPT") "RV" else "PV"}-$day-$sequence",
                type, purpose, primary.id, counter?.id, customerId, supplierId, externalReference,
                amountMinor, description, userId, now.toEpochMilli())
            database.operationsDao().insertVoucher(voucher)
            // The primary side moves by the signed amount and the counter side by its opposite: a
            // 1000 receipt posts +1000 to the primary and -1000 to the counter.
            val signed = if (type == "RECEIPT") amountMinor else -amountMinor
            post(primary, signed, type, voucher.id, description)
            counter?.let { post(it, -signed, type, voucher.id, description) }
            // The settlement also needs a supplier id, so customer-only calls skip this block.
            if (settlement && supplierId != null) {
                database.partyDao().insertSettlement(SettlementEntity("settlement-${voucher.id}",
                    SettlementTarget.SUPPLIER, supplierId, type, amountMinor, voucher.id, voucher.number, description,
                    userId, now.toEpochMilli()))
                val supplier = checkNotNull(database.partyDao().findSupplier(supplierId))
                // A payment of 500 against a supplier balance of 2000 gives 1500, and a receipt of
                // 500 gives 2500.
                val balanceAfter = supplier.balanceMinor - if (type == "PAYMENT") amountMinor else -amountMinor
                database.partyDao().updateSupplier(supplier.copy(balanceMinor = balanceAfter))
                val account = checkNotNull(database.partyDao().findSupplierAccount(supplier.accountId))
                // These entries use the voucher number as their reference, where the account
                // postings above use the voucher id.
                post(account, if (type == "PAYMENT") -amountMinor else amountMinor,
                    "SUPPLIER_SETTLEMENT", voucher.number, description)
            }
            // Shift totals change only when the user has an open shift. Cash accumulates receipts
            // and payments as positive totals, while card and other accounts add the signed amount
            // to one adjustment.
            val shift = database.shiftDao().findOpenShift(userId)
            if (shift != null) {
                database.shiftDao().replaceShift(
                    when (primary.type) {
                        "CASH" -> if (type == "RECEIPT") {
                            shift.copy(receiptsMinor = shift.receiptsMinor + amountMinor)
                        } else {
                            shift.copy(paymentsMinor = shift.paymentsMinor + amountMinor)
                        }
                        "CARD" -> shift.copy(cardAdjustmentMinor = shift.cardAdjustmentMinor + signed)
                        else -> shift.copy(transferAdjustmentMinor = shift.transferAdjustmentMinor + signed)
                    }
                )
            }
            audit("VOUCHER_CREATED", "VOUCHER", voucher.id, userId, voucher.number)
            voucher
        }
    }

    /**
     * Branch-office voucher with no counter account and no customer.
     */
    internal suspend fun createBranchVoucher(
        type: String, accountId: String, amount: Long, description: String, user: String
    ): VoucherEntity = createVoucherRecord(
        type, accountId, null, amount, description, user, "GENERAL", null, forBranchOffice = true
    )

    // Always rejected.
    internal suspend fun createReceivableVoucher(
        type: String, account: String, amount: Long, description: String, user: String, customer: String
    ): VoucherEntity {
        throw IllegalStateException("Check failed.")
    }

    internal suspend fun createOrdinaryCreditVoucher(
        type: String, account: String, amount: Long, description: String, user: String, customer: String
    ): VoucherEntity {
        require(type in setOf("RECEIPT", "PAYMENT"))
        require(amount > 0L)
        // The open shift is looked up before the transaction, and it gives the only cash account
        // allowed here.
        val shift = requireNotNull(database.shiftDao().findOpenShift(user)) {
            tr("افتح مناوبة قبل تحصيل أو رد الآجل")
        }
        val target = requireNotNull(database.financeDao().findAccount(account))
        // A cash account is accepted only when it is the shift's own account. Card and bank
        // accounts are accepted when active.
        require(
            target.type in setOf("CASH", "CARD", "BANK") && target.isActive &&
                !(target.type == "CASH" && target.id != shift.accountId)
        ) { tr("اختر صندوق المناوبة أو الشبكة أو حسابًا بنكيًا") }
        // Overflow checks before the voucher is recorded.
        Math.addExact(target.balanceMinor, if (type == "RECEIPT") amount else -amount)
        // Math.addExact throws ArithmeticException before any write if the matching shift total
        // would overflow.
        when (target.type) {
            "CASH" -> Math.addExact(if (type == "RECEIPT") shift.receiptsMinor else shift.paymentsMinor, amount)
            "CARD" -> Math.addExact(shift.cardAdjustmentMinor, if (type == "RECEIPT") amount else -amount)
            else -> Math.addExact(shift.transferAdjustmentMinor, if (type == "RECEIPT") amount else -amount)
        }
        // The customer id is stored on the voucher, and supplierId stays null.
        return createVoucherRecord(type, account, null, amount, description, user, "GENERAL", customer,
            settlement = true)
    }

    /**
     * Supplier receipt for a purchase return, tagged "PURCHASE_RETURN:<returnId>" as its external
     * reference.
     */
    internal suspend fun purchaseReturnReceipt(
        account: String, amount: Long, description: String, user: String,
        supplier: String, returnId: String
    ): VoucherEntity = createVoucherRecord("RECEIPT", account, null, amount, description,
        user, "GENERAL", null, true, supplier, "PURCHASE_RETURN:$returnId")

    private suspend fun post(
        account: FinancialAccountEntity,
        signed: Long,
        type: String,
        referenceId: String,
        description: String
    ) {
        // The entry keeps the snapshot balance as "before" and the sum as "after", so its
        // correctness depends on the caller passing a freshly read account.
        val after = account.balanceMinor + signed
        database.financeDao().updateAccount(account.copy(balanceMinor = after))
        database.financeDao().insertEntry(
            AccountEntryEntity(UUID.randomUUID().toString(), account.id, type, signed,
                account.balanceMinor, after, "VOUCHER", referenceId, description)
        )
    }

    /**
     * Writes one audit row with a random id. The caller passes the voucher number as its summary.
     */
    private suspend fun audit(action: String, entityType: String, entityId: String, userId: String, summary: String) {
        database.securityDao().insertAudit(
            AuditLogEntity(UUID.randomUUID().toString(), action, entityType, entityId, userId, summary)
        )
    }

    private fun account(number: String, name: String, type: String, show: Boolean) =
        FinancialAccountEntity(UUID.randomUUID().toString(), number, name, type, 0L, show, true)
}
