/*
 * Records collections against credit-sale invoices and reverses them, each inside one Room
 * transaction. Both paths authorize the user and return an earlier voucher id when a request key
 * is replayed. They then create a voucher through the operations repository, write a signed
 * collection row and adjust the customer's running balance. A reversal writes a negative row that
 * points at the original key and adds the amount back. `remaining` rebuilds the outstanding due
 * from the ledger and cross-checks each row against its voucher, so any inconsistency makes both
 * operations fail.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class OrdinaryCreditService(
    private val db: AppDatabase,
    private val operations: OperationsRepository,
    private val writeGuard: suspend () -> Unit = {},
    private val beforeCommit: () -> Unit = {}
) {
    val balances: Flow<List<OrdinaryCreditBalance>> = db.ordinaryCredit().balances()
    suspend fun collections(invoice: String) = db.ordinaryCredit().collections(invoice)

    // Requires an active user holding PARTNERS, FINANCE and the requested permission. An unknown
    // user id fails because a null `isActive` is not true, and `writeGuard` runs first so it can
    // refuse before any lookup.
    private suspend fun authorize(userId: String, permission: AppPermission) {
        writeGuard()
        val user = db.securityDao().findUserById(userId)
        require(user?.isActive == true && AccessControl.has(user, AppPermission.PARTNERS) &&
            AccessControl.has(user, AppPermission.FINANCE) && AccessControl.has(user, permission)) {
            tr("ليس لديك صلاحية تحصيل أرصدة العملاء")
        }
    }

    // Outstanding due on a credit invoice: original due minus signed collections (reversals are negative)
    // and sales-return debt reductions, after checking every collection against its voucher.
    private suspend fun remaining(invoiceId: String): Long {
        val sale = db.ordinaryCredit().sale(invoiceId) ?: throw IllegalArgumentException(
            tr("هذه الفاتورة ليست من الآجل المسجل")
        )
        val collections = db.ordinaryCredit().collections(invoiceId)
        collections.forEach { collection ->
            val voucher = db.financeDao().findVoucher(collection.voucherId)
                ?: throw IllegalArgumentException(tr("سند التحصيل المرتبط غير موجود"))
            // A positive row must pair with a RECEIPT of the same amount and a negative row with a
            // PAYMENT of the opposite amount, and a voided voucher always fails the check.
            require(!voucher.isVoided &&
                voucher.customerId == sale.customerId && voucher.accountId == collection.accountId &&
                collection.customerId == sale.customerId &&
                collection.userId == voucher.createdByUserId &&
                ((collection.amountMinor > 0 && voucher.type == "RECEIPT" &&
                collection.amountMinor == voucher.amountMinor) ||
                (collection.amountMinor < 0 && voucher.type == "PAYMENT" &&
                -collection.amountMinor == voucher.amountMinor))) { tr("سند التحصيل لا يطابق دفتر العميل") }
        }
        // The exact-arithmetic calls throw ArithmeticException on overflow instead of wrapping
        // around.
        val collected = collections.fold(0L) { acc, collection -> Math.addExact(acc, collection.amountMinor) }
        val afterSigned = Math.subtractExact(sale.originalDueMinor, collected)
        val returnedDebt = db.salesReturns().forInvoice(invoiceId)
            .map { it.debtReductionMinor }
            .let(PurchaseReturnMath::sum)
        // Example: due 1000, rows +400, -400 and +300 give collected 300 and afterSigned 700;
        // returns reducing debt by 200 leave 500.
        val remaining = Math.subtractExact(afterSigned, returnedDebt)
        require(remaining in 0..sale.originalDueMinor) {
            tr("سجل التحصيل غير متطابق؛ راجع الإدارة")
        }
        return remaining
    }

    suspend fun collect(key: String, invoiceId: String, accountId: String, amount: Long,
                        description: String, userId: String): String = db.withTransaction {
        authorize(userId, AppPermission.VOUCHER_RECEIPT)
        // A bare `require` throws IllegalArgumentException with a default message.
        require(key.isNotBlank() && key.length <= 120 && amount > 0 &&
            description.isNotBlank() && description.length <= 500)
        // Replaying a key with identical fields returns the earlier voucher id without writing
        // anything. A differing field, or a key used for a reversal, fails instead.
        db.ordinaryCredit().request(key)?.let { request ->
            require(request.invoiceId == invoiceId && request.accountId == accountId &&
                request.amountMinor == amount && request.description == description &&
                request.userId == userId && request.reversesKey == null) {
                tr("تعارض طلب التحصيل")
            }
            val existingVoucher = db.financeDao().findVoucher(request.voucherId)
            require(existingVoucher != null && !existingVoucher.isVoided) {
                tr("سند التحصيل غير متاح")
            }
            return@withTransaction request.voucherId
        }
        val invoice = requireNotNull(db.salesDao().findInvoice(invoiceId))
        require(invoice.status == "COMPLETED")
        val creditSale = requireNotNull(db.ordinaryCredit().sale(invoiceId))
        require(creditSale.customerId == invoice.customerId &&
            creditSale.originalDueMinor == invoice.dueTotalMinor && creditSale.originalDueMinor > 0) {
            tr("فاتورة الآجل لا تطابق سجل المستحق")
        }
        // This runs inside the same transaction, so it sees any rows written earlier in it.
        require(amount <= remaining(invoiceId)) { tr("المبلغ أكبر من المستحق على الفاتورة") }
        val customer = requireNotNull(db.partnerDao().findCustomer(creditSale.customerId))
        // Checking that the balance covers the amount keeps the subtraction below from going
        // negative.
        require(customer.isActive && customer.currentBalanceMinor >= amount)
        val voucher = operations.createOrdinaryCreditVoucher(
            "RECEIPT", accountId, amount, description, userId, customer.id
        )
        db.ordinaryCredit().collection(OrdinaryCreditCollection(
            key, invoiceId, customer.id, voucher.id, accountId, amount, description, userId
        ))
        db.partnerDao().upsertCustomer(customer.copy(
            currentBalanceMinor = Math.subtractExact(customer.currentBalanceMinor, amount)
        ))
        // The hook runs after every write but before commit, so an exception thrown here rolls the
        // whole collection back.
        beforeCommit()
        voucher.id
    }

    suspend fun reverse(key: String, originalKey: String, description: String,
                        userId: String): String = db.withTransaction {
        authorize(userId, AppPermission.VOUCHER_PAYMENT)
        require(key.isNotBlank() && key.length <= 120 && description.isNotBlank() &&
            description.length <= 500 && key != originalKey)
        // Only a positive, non-reversal collection can be reversed.
        val original = requireNotNull(db.ordinaryCredit().request(originalKey))
        require(original.amountMinor > 0 && original.reversesKey == null)
        // A collection that a sales return has already refunded in part cannot have its voucher
        // paid back a second time.
        val refunded = db.salesReturns().collectionRefunded(originalKey)
        require(refunded == 0L) {
            tr("هذا التحصيل رُد منه مبلغ بمرتجع أصناف؛ لا يمكن رد سنده مرة ثانية")
        }
        // Replay is checked only after the original has been validated, so a replay of an original
        // that has since become ineligible also fails.
        db.ordinaryCredit().request(key)?.let { request ->
            require(request.reversesKey == originalKey && request.userId == userId &&
                request.description == description) { tr("تعارض طلب رد التحصيل") }
            return@withTransaction request.voucherId
        }
        // This allows at most one reversal per original key.
        require(db.ordinaryCredit().collections(original.invoiceId)
            .none { it.reversesKey == originalKey }) { tr("تم رد هذا التحصيل بالفعل") }
        require(db.salesDao().findInvoice(original.invoiceId)?.status == "COMPLETED")
        // The call is made only for its consistency checks and the value it returns is ignored. It
        // runs before the negative row is written.
        remaining(original.invoiceId)
        val customer = requireNotNull(db.partnerDao().findCustomer(original.customerId))
        require(customer.isActive) { tr("استعد العميل المؤرشف أولًا قبل رد التحصيل") }
        val voucher = operations.createOrdinaryCreditVoucher(
            "PAYMENT", original.accountId, original.amountMinor, description, userId, customer.id
        )
        db.ordinaryCredit().collection(OrdinaryCreditCollection(
            key, original.invoiceId, customer.id, voucher.id, original.accountId,
            -original.amountMinor, description, userId, originalKey
        ))
        // This restores exactly the amount that `collect` subtracted from the customer's balance.
        db.partnerDao().upsertCustomer(customer.copy(
            currentBalanceMinor = Math.addExact(customer.currentBalanceMinor, original.amountMinor)
        ))
        beforeCommit()
        voucher.id
    }
}
