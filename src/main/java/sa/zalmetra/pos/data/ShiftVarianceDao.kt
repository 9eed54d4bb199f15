/*
 * Stores approved settlements of shift variances and finds closed shifts whose counted amount
 * still differs from the expected amount on some channel. pending reads both cash_shifts and
 * shift_variance_settlements, so saving a settlement for a shift and channel removes that pair
 * from the pending list.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ShiftVarianceDao {
    /**
     * ABORT makes a second settlement with the same key throw instead of overwriting the approved
     * record.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(value: ShiftVarianceSettlement)

    @Query("SELECT * FROM shift_variance_settlements WHERE id=:id")
    suspend fun find(id: String): ShiftVarianceSettlement?

    @Query("SELECT * FROM shift_variance_settlements ORDER BY approvedAtUtc DESC")
    fun history(): Flow<List<ShiftVarianceSettlement>>

    /**
     * Three UNION ALL branches, one per channel, each yield a row only when actual differs from
     * expected and no settlement exists for that shift and channel. CASH expected is opening +
     * cash sales + receipts − payments − expenses − cash purchases + cash adjustment:
     * 1000+5000+0−0−200−0+0 = 5800, so 5750 counted gives differenceMinor −50. CARD and BANK use
     * sales plus adjustment, skip NULL actuals and output '' as accountId.
     */
    @Query(
        """
        SELECT s.id AS shiftId, s.number AS shiftNumber, 'CASH' AS channel, (s.openingCashMinor+s.cashSalesMinor+s.receiptsMinor-s.paymentsMinor-s.expensesMinor-s.cashPurchasesMinor+s.cashAdjustmentMinor) AS expectedMinor,
          s.actualCashMinor AS actualMinor, s.actualCashMinor-(s.openingCashMinor+s.cashSalesMinor+s.receiptsMinor-s.paymentsMinor-s.expensesMinor-s.cashPurchasesMinor+s.cashAdjustmentMinor) AS differenceMinor, s.accountId AS accountId, s.closedAtUtc AS closedAtUtc
        FROM cash_shifts s WHERE s.status='CLOSED' AND s.closedAtUtc IS NOT NULL AND s.actualCashMinor!=(s.openingCashMinor+s.cashSalesMinor+s.receiptsMinor-s.paymentsMinor-s.expensesMinor-s.cashPurchasesMinor+s.cashAdjustmentMinor)
          AND NOT EXISTS(SELECT 1 FROM shift_variance_settlements v WHERE v.shiftId=s.id AND v.channel='CASH')
        UNION ALL
        SELECT s.id, s.number, 'CARD', s.cardSalesMinor+s.cardAdjustmentMinor, s.actualCardMinor,
          s.actualCardMinor-s.cardSalesMinor-s.cardAdjustmentMinor, '', s.closedAtUtc
        FROM cash_shifts s WHERE s.status='CLOSED' AND s.closedAtUtc IS NOT NULL AND s.actualCardMinor IS NOT NULL AND s.actualCardMinor!=s.cardSalesMinor+s.cardAdjustmentMinor
          AND NOT EXISTS(SELECT 1 FROM shift_variance_settlements v WHERE v.shiftId=s.id AND v.channel='CARD')
        UNION ALL
        SELECT s.id, s.number, 'BANK', s.transferSalesMinor+s.transferAdjustmentMinor, s.actualTransferMinor,
          s.actualTransferMinor-s.transferSalesMinor-s.transferAdjustmentMinor, '', s.closedAtUtc
        FROM cash_shifts s WHERE s.status='CLOSED' AND s.closedAtUtc IS NOT NULL AND s.actualTransferMinor IS NOT NULL AND s.actualTransferMinor!=s.transferSalesMinor+s.transferAdjustmentMinor
          AND NOT EXISTS(SELECT 1 FROM shift_variance_settlements v WHERE v.shiftId=s.id AND v.channel='BANK')
        ORDER BY closedAtUtc DESC
    """
    )
    fun pending(): Flow<List<ShiftVarianceRow>>
}
