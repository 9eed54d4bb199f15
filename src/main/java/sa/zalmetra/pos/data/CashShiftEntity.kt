/*
 * Room entity for one row of the cash_shifts table: a cash shift with its opening and closing
 * times, running totals per payment channel, and the final count. Defaults let a shift be created
 * with only id, number, user, account, open time and opening cash; every total starts at zero and
 * status starts at "OPEN".
 */
package sa.zalmetra.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cash_shifts")
data class CashShiftEntity(
    @PrimaryKey val id: String,
    val number: String,
    val userId: String,
    val accountId: String,
    val openedAtUtc: Long,
    val closedAtUtc: Long? = null,
    val status: String = "OPEN",
    val openingCashMinor: Long,
    val cashSalesMinor: Long = 0,
    val cardSalesMinor: Long = 0,
    val transferSalesMinor: Long = 0,
    val receiptsMinor: Long = 0,
    val paymentsMinor: Long = 0,
    val expensesMinor: Long = 0,
    val cashPurchasesMinor: Long = 0,
    val cashAdjustmentMinor: Long = 0,
    val cardAdjustmentMinor: Long = 0,
    val transferAdjustmentMinor: Long = 0,
    val actualCardMinor: Long? = null,
    val actualTransferMinor: Long? = null,
    val expectedCashMinor: Long = 0,
    val actualCashMinor: Long = 0,
    val differenceMinor: Long = 0,
    val notes: String? = null,
    val balancesSnapshotJson: String = ""
)
