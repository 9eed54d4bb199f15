/*
 * Closes a user's open cash shift inside one Room transaction. It checks the user's shift
 * permission, calls settle(), records expected versus counted cash and saves a JSON snapshot of
 * account balances. When closing reports are configured, it also queues a formatted report for
 * later delivery and then writes an audit entry. Because all of this runs in withTransaction, any
 * failed check or DAO error rolls back the shift update, the queued report and the audit row
 * together.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.domain.getExpectedCash
import sa.zalmetra.pos.reporting.ClosingReportFormatter
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class OperationsRepository(
    internal val database: AppDatabase,
    private val telegramAllowed: suspend () -> Boolean
) {
    /**
     * Returns the updated shift. The user must exist, be active and hold SHIFTS, otherwise require
     * throws before anything is written.
     */
    suspend fun closeShift(
        userId: String,
        actualCashMinor: Long,
        notes: String,
        actualCardMinor: Long = 0L,
        actualTransferMinor: Long = 0L
    ): CashShiftEntity = database.withTransaction {
        val user = database.securityDao().findUserById(userId)
        require(user != null && user.isActive && AccessControl.has(user, AppPermission.SHIFTS)) {
            tr("ليس لديك صلاحية إدارة المناوبات")
        }
        settle()
        val shift = checkNotNull(database.shiftDao().findOpenShift(userId)) { tr("لا توجد مناوبة مفتوحة") }
        require(actualCashMinor >= 0 && actualCardMinor >= 0 && actualTransferMinor >= 0) { tr("المبالغ الفعلية لا تقبل السالب") }
        // Only cash is reconciled: difference is counted minus expected, so expected 50000 and
        // counted 48500 gives -1500, while card and transfer amounts are stored as entered.
        val expectedCash = shift.getExpectedCash()
        val closedAt = System.currentTimeMillis()
        val difference = actualCashMinor - expectedCash
        val snapshot = JSONArray()
        // first() takes the current emission of the accounts flow, so the snapshot holds balances
        // as they stand after settle().
        val accounts = database.financeDao().observeAccounts().first()
            .filter { it.type in setOf("CASH", "CARD", "BANK") }
        accounts.forEach {
            snapshot.put(JSONObject().put("id", it.id).put("name", it.name).put("balance", it.balanceMinor))
        }
        val summaryJson = snapshot.toString()
        val closedShift = shift.copy(
            closedAtUtc = closedAt,
            actualCardMinor = actualCardMinor,
            actualTransferMinor = actualTransferMinor,
            expectedCashMinor = expectedCash,
            actualCashMinor = actualCashMinor,
            differenceMinor = difference,
            notes = notes,
            accountSummaryJson = summaryJson,
            status = "CLOSED"
        )
        database.shiftDao().update(closedShift)
        // إذا كانت الخدمة مُفعّلة، يُولَّد تقرير الإغلاق ويُحفظ للإرسال الأوفلاين.
        val config = database.settingsDao().getClosingReportConfig()
        // A TELEGRAM channel also needs telegramAllowed(); other channels never call it.
        if (config != null && config.isEnabled && (config.channel != "TELEGRAM" || telegramAllowed())) {
            // closedAtUtc was set just above, so requireNotNull cannot fail here, and the query
            // window spans exactly the shift's open-to-close time.
            val invoices = database.salesDao().getInvoicesBetween(closedShift.openedAtUtc, requireNotNull(closedShift.closedAtUtc))
            val vouchers = database.financeDao().getVouchersBetween(closedShift.openedAtUtc, requireNotNull(closedShift.closedAtUtc))
            val cashierName = database.securityDao().findUserById(userId)?.displayName.orEmpty()
            val accountNames = database.financeDao().observeAccounts().first().associate { it.id to it.name }
            val message = ClosingReportFormatter.format(closedShift, cashierName, invoices, vouchers, accountNames, true)
            val destination = if (config.channel == "TELEGRAM") config.telegramChatId else config.emailAddress
            database.reportDeliveryDao().save(
                ReportDeliveryEntity(
                    id = UUID.randomUUID().toString(),
                    shiftId = closedShift.id,
                    channel = config.channel,
                    destination = destination.trim(),
                    payload = message
                )
            )
        }
        // copy() keeps id and number, so shift and closedShift give the same values here.
        audit("SHIFT_CLOSE", "SHIFT", shift.id, userId, tr("إغلاق مناوبة {0}", shift.number))
        closedShift
    }
}
