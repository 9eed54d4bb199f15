/*
 * Opens a cash shift in one Room transaction: it checks the user's permission and that they have
 * no open shift, uses the first CASH account, takes the next number from the SHIFT sequence,
 * inserts the shift and logs an audit entry.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class OperationsRepository(
    private val database: AppDatabase
) {
    /**
     * A failed require, check or error throws and rolls back the transaction, so the sequence
     * update and insert never persist alone.
     */
    suspend fun openShift(userId: String, openingCashMinor: Long): CashShiftEntity = database.withTransaction {
        val user = database.securityDao().findUserById(userId)
        require(user != null && user.isActive && AccessControl.has(user, AppPermission.SHIFTS)) { tr("ليس لديك صلاحية إدارة المناوبات") }
        settle()
        require(openingCashMinor >= 0)
        check(database.shiftDao().findOpenShift(userId) == null) { tr("توجد مناوبة مفتوحة بالفعل") }
        val cashAccount = database.financeDao().firstByType("CASH") ?: error(tr("لا يوجد حساب صندوق"))
        // Numbering starts at 1 when no SHIFT sequence exists; a last number of 41 gives SH-42.
        val next = (database.programsDao().lastNumber("SHIFT") ?: 0L) + 1L
        database.programsDao().saveSequence(NumberSequenceEntity("SHIFT", next))
        // Expected cash starts equal to the opening amount.
        val shift = CashShiftEntity(id = UUID.randomUUID().toString(), number = "SH-$next", openedByUserId = userId, cashAccountId = cashAccount.id, openedAt = System.currentTimeMillis(), openingCashMinor = openingCashMinor, expectedCashMinor = openingCashMinor)
        database.shiftDao().insert(shift)
        audit("SHIFT_OPEN", "SHIFT", shift.id, userId, tr("فتح مناوبة {0}", shift.number))
        shift
    }

}
