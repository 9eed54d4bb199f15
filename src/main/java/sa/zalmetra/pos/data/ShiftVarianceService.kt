/*
 * Settles the gap between counted and expected takings for one payment channel of a closed shift.
 * The pending and history streams come straight from the variance DAO. approve runs inside a
 * single Room transaction: it checks the actor, the shift, the channel and the account, and then
 * writes a voucher. For balance adjustments it also moves the channel account and an offsetting
 * system account, with a ledger entry for each, before saving the settlement and an audit row. If
 * any require fails, all writes made in that call roll back together.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import sa.zalmetra.pos.domain.expectedCard
import sa.zalmetra.pos.domain.expectedCash
import sa.zalmetra.pos.domain.expectedTransfer
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr
import java.util.UUID

/**
 * settlementAllowed is called first inside the transaction, so a throw from it prevents every
 * write; the default does nothing.
 */
class ShiftVarianceService(private val db: AppDatabase, private val settlementAllowed: suspend () -> Unit = {}) {
    val pending: Flow<List<ShiftVarianceRow>> = db.shiftVariances().pending()
    val history: Flow<List<ShiftVarianceSettlement>> = db.shiftVariances().history()

    suspend fun approve(shiftId: String, channel: String, treatment: String, accountId: String, reason: String, userId: String): ShiftVarianceSettlement = db.withTransaction {
        settlementAllowed()
        val actor = db.securityDao().findUserById(userId)
        require(actor?.isActive == true && actor.role == "ADMIN") { tr("تسوية فروق الإقفال للمدير فقط") }
        require(AccessControl.has(actor, AppPermission.FINANCE)) { tr("ليس لديك صلاحية تنفيذ هذه العملية") }
        require(reason.trim().length in 3..1000) { tr("اكتب سبب التسوية بعد مراجعة الإقفال") }
        require(treatment in setOf("ADJUST_BALANCE", "RECOVERED", "COUNT_ERROR")) { tr("اختر طريقة التسوية") }

        val shift = db.shiftDao().findById(shiftId) ?: throw IllegalArgumentException(tr("المناوبة غير موجودة"))
        require(shift.status == "CLOSED" && shift.closedAtUtc != null) { tr("أغلق المناوبة قبل مراجعة الفرق") }

        val expected: Long
        val actual: Long
        when (channel) {
            "CASH" -> { expected = shift.expectedCash; actual = shift.actualCashMinor }
            "BANK" -> { expected = shift.expectedTransfer; actual = shift.actualTransferMinor ?: throw IllegalArgumentException(tr("مبلغ التحويل غير مسجل")) }
            "CARD" -> { expected = shift.expectedCard; actual = shift.actualCardMinor ?: throw IllegalArgumentException(tr("مبلغ الشبكة غير مسجل")) }
            else -> error(tr("طريقة دفع غير صحيحة"))
        }
        // The signed difference is actual minus expected. For example, expected 10000 and actual
        // 9500 give -500, a shortage. subtractExact throws on overflow instead of wrapping.
        val variance = Math.subtractExact(actual, expected)
        require(variance != 0L) { tr("لا يوجد فرق يحتاج تسوية") }
        // amount is the magnitude of the variance, so -500 becomes 500; negateExact throws for
        // Long.MIN_VALUE.
        val amount = if (variance < 0L) Math.negateExact(variance) else variance
        // There is one settlement per shift and channel. A repeat call with the same treatment,
        // account and trimmed reason returns the saved row without posting again, and a call that
        // differs in any of them is rejected. This check runs before the account and permission
        // checks below.
        val settlementId = "$shiftId:$channel"
        db.shiftVariances().find(settlementId)?.let { existing ->
            require(existing.treatment == treatment && existing.accountId == accountId && existing.reason == reason.trim()) { tr("الفرق تمت تسويته سابقًا؛ راجع السند المحفوظ") }
            return@withTransaction existing
        }

        // Ledger corrections also need the voucher permission matching the direction of the variance.
        if (treatment == "ADJUST_BALANCE") {
            require(AccessControl.has(actor, if (variance < 0L) AppPermission.VOUCHER_EXPENSE else AppPermission.VOUCHER_RECEIPT)) { tr("ليس لديك صلاحية تنفيذ هذه العملية") }
        }
        val account = db.financeDao().findAccount(accountId) ?: throw IllegalArgumentException(tr("اختر الحساب المالي"))
        // The account must be active and its type must equal the channel; for cash it must also be
        // the shift's own account.
        require(account.isActive && account.type == channel && (channel != "CASH" || account.id == shift.accountId)) { tr("الحساب لا يطابق فرق الإقفال") }
        // RECOVERED is accepted only for a cash shortage.
        require(treatment != "RECOVERED" || (channel == "CASH" && variance < 0L)) { tr("تعويض العجز نقدًا متاح للعجز النقدي فقط") }
        if (treatment == "ADJUST_BALANCE") {
            // first() takes the current shift list once; balance corrections are refused while any
            // shift is still OPEN.
            require(db.shiftDao().observeShifts().first().all { it.status != "OPEN" }) { tr("أغلق المناوبات المفتوحة قبل ترحيل تصحيح الرصيد؛ مراجعة خطأ العد أو التعويض متاحة دون تغيير الرصيد") }
        }

        val now = System.currentTimeMillis()
        // The entry time is at least one millisecond after closing, even if the clock reads
        // earlier. For example, closed at 1000 with now at 900 gives 1001.
        val entryAt = maxOf(now, Math.addExact(requireNotNull(shift.closedAtUtc), 1L))
        val voucherId = UUID.randomUUID().toString()
        val voucherNumber = "V-${ProgramsRepository(db).nextNumber("VOUCHERS")}"
        val description = tr("تسوية فرق إقفال {0} • {1}", shift.number, channel) + " • " + reason.trim()
        // The voucher type is SETTLEMENT for non-ledger treatments, EXPENSE for a shortage and
        // RECEIPT for a surplus; the amount is always positive.
        db.financeDao().insertVoucher(VoucherEntity(voucherId, voucherNumber, if (treatment != "ADJUST_BALANCE") "SETTLEMENT" else if (variance < 0L) "EXPENSE" else "RECEIPT", account.id, amountMinor = amount, description = description, externalReference = "SHIFT_VARIANCE:$settlementId", voucherDateUtc = entryAt, createdByUserId = userId))
        if (treatment == "ADJUST_BALANCE") {
            // The channel account moves by the signed variance, so a balance of 2000 with a
            // variance of -500 becomes 1500. A cash account may not go below zero.
            val next = Math.addExact(account.balanceMinor, variance)
            if (account.type == "CASH" && next < 0L) throw IllegalArgumentException(tr("رصيد الصندوق الدفتري لا يكفي؛ راجع الرصيد الافتتاحي والتسويات السابقة"))
            db.financeDao().updateAccount(account.copy(balanceMinor = next))
            db.financeDao().insertEntry(AccountEntryEntity(UUID.randomUUID().toString(), account.id, "SHIFT_VARIANCE", variance, account.balanceMinor, next, "VOUCHER", voucherId, description, entryAt))
            val systemId = if (variance < 0L) "system-shift-shortage" else "system-shift-surplus"
            val systemType = if (variance < 0L) "EXPENSE" else "INCOME"
            // The offsetting system account is created on first use with the first free number.
            val system = db.financeDao().findAccount(systemId) ?: run {
                val usedNumbers = db.financeDao().observeAccounts().first().map { it.number }.toSet()
                val baseNumber = if (variance < 0L) "SYS-VAR-SHORT" else "SYS-VAR-PLUS"
                // Takes the first free number: if the base number is used, it tries the base with
                // -1, then -2, and so on.
                val systemNumber = generateSequence(0) { it + 1 }.map { if (it == 0) baseNumber else "$baseNumber-$it" }.first { it !in usedNumbers }
                val systemName = tr(if (variance < 0L) "فروق عجز الإقفال" else "فروق فائض الإقفال")
                FinancialAccountEntity(id = systemId, number = systemNumber, name = systemName, type = systemType, isSystem = true).also { db.financeDao().upsertAccounts(listOf(it)) }
            }
            // An existing system account of the wrong type, or an inactive one, blocks the
            // posting.
            require(system.type == systemType && system.isActive) { tr("حساب تسوية الفروق يحتاج مراجعة المدير") }
            // The system account always grows by the positive amount, whether it is the shortage
            // expense account or the surplus income account.
            val systemNext = Math.addExact(system.balanceMinor, amount)
            db.financeDao().updateAccount(system.copy(balanceMinor = systemNext))
            db.financeDao().insertEntry(AccountEntryEntity(UUID.randomUUID().toString(), system.id, "SHIFT_VARIANCE", amount, system.balanceMinor, systemNext, "VOUCHER", voucherId, description, entryAt))
        }
        // The settlement keeps the signed variance and the trimmed reason, which the duplicate
        // check above compares against.
        val settlement = ShiftVarianceSettlement(settlementId, shiftId, channel, variance, treatment, account.id, voucherId, voucherNumber, userId, entryAt, reason.trim())

        db.shiftVariances().insert(settlement)
        // The audit detail joins the voucher number, shift, channel, treatment and signed
        // variance.
        db.securityDao().insertAudit(AuditLogEntity(UUID.randomUUID().toString(), "SHIFT_VARIANCE_APPROVE", "VOUCHER", voucherId, userId, voucherNumber + " • " + shiftId + " • " + channel + " • " + treatment + " • " + variance))
        settlement
    }
}
