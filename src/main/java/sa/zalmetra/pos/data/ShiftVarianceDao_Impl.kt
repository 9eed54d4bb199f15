/*
 * Implements ShiftVarianceDao directly against Room's SQLite driver API. Inserts go through one
 * adapter built in init, which binds the eleven settlement fields to an INSERT OR ABORT statement.
 * Reads prepare a statement per call, map its columns into ShiftVarianceSettlement or
 * ShiftVarianceRow, and close the statement in finally. find runs once as a suspend read, while
 * history and pending return Flows that re-run their query whenever the tables they list change.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Suppresses warnings for the double-underscore field and local names used throughout.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class ShiftVarianceDao_Impl(
    __db: RoomDatabase,
) : ShiftVarianceDao {
    /**
     * Database shared by every call; performSuspending and createFlow take their connections from
     * it.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by every insert call.
     */
    private val __insertAdapterOfShiftVarianceSettlement: EntityInsertAdapter<ShiftVarianceSettlement>
    init {
        this.__db = __db
        // The anonymous adapter supplies only the SQL and the binding; running the statement is
        // left to EntityInsertAdapter.insert.
        this.__insertAdapterOfShiftVarianceSettlement = object : EntityInsertAdapter<ShiftVarianceSettlement>() {
            // The column order here fixes bind positions 1 to 11 below; OR ABORT makes a duplicate
            // key fail the insert, matching the ABORT strategy on the interface.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `shift_variance_settlements` (`id`,`shiftId`,`channel`,`differenceMinor`,`treatment`,`accountId`,`voucherId`,`voucherNumber`,`approvedBy`,`approvedAtUtc`,`reason`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

            // Positions follow the column list in createQuery; differenceMinor and approvedAtUtc
            // are the only values bound as integers.
            protected override fun bind(statement: SQLiteStatement, entity: ShiftVarianceSettlement) {
                statement.bindText(1, entity.id)
                statement.bindText(2, entity.shiftId)
                statement.bindText(3, entity.channel)
                statement.bindLong(4, entity.differenceMinor)
                statement.bindText(5, entity.treatment)
                statement.bindText(6, entity.accountId)
                statement.bindText(7, entity.voucherId)
                statement.bindText(8, entity.voucherNumber)
                statement.bindText(9, entity.approvedBy)
                statement.bindLong(10, entity.approvedAtUtc)
                statement.bindText(11, entity.reason)
            }
        }
    }

    /**
     * performSuspending with read-only false and transaction true runs the insert as a write
     * inside a transaction, so an aborted insert leaves nothing written.
     */
    public override suspend fun insert(value: ShiftVarianceSettlement): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfShiftVarianceSettlement.insert(_connection, value)
    }

    /**
     * Returns the settlement with the given id, or null, reading at most the first row.
     */
    public override suspend fun find(id: String): ShiftVarianceSettlement? {
        val _sql: String = "SELECT * FROM shift_variance_settlements WHERE id=?"
        // Read-only and outside a transaction, since it only selects.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Bind parameters are 1-based, while the column indices read below are 0-based.
                _stmt.bindText(_argIndex, id)
                // Looking columns up by name keeps SELECT * independent of column order, and
                // throws if the table lacks any expected column.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
                val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
                val _columnIndexOfDifferenceMinor: Int = getColumnIndexOrThrow(_stmt, "differenceMinor")
                val _columnIndexOfTreatment: Int = getColumnIndexOrThrow(_stmt, "treatment")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
                val _columnIndexOfVoucherNumber: Int = getColumnIndexOrThrow(_stmt, "voucherNumber")
                val _columnIndexOfApprovedBy: Int = getColumnIndexOrThrow(_stmt, "approvedBy")
                val _columnIndexOfApprovedAtUtc: Int = getColumnIndexOrThrow(_stmt, "approvedAtUtc")
                val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
                val _result: ShiftVarianceSettlement?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpShiftId: String
                    _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
                    val _tmpChannel: String
                    _tmpChannel = _stmt.getText(_columnIndexOfChannel)
                    val _tmpDifferenceMinor: Long
                    _tmpDifferenceMinor = _stmt.getLong(_columnIndexOfDifferenceMinor)
                    val _tmpTreatment: String
                    _tmpTreatment = _stmt.getText(_columnIndexOfTreatment)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpVoucherId: String
                    _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
                    val _tmpVoucherNumber: String
                    _tmpVoucherNumber = _stmt.getText(_columnIndexOfVoucherNumber)
                    val _tmpApprovedBy: String
                    _tmpApprovedBy = _stmt.getText(_columnIndexOfApprovedBy)
                    val _tmpApprovedAtUtc: Long
                    _tmpApprovedAtUtc = _stmt.getLong(_columnIndexOfApprovedAtUtc)
                    val _tmpReason: String
                    _tmpReason = _stmt.getText(_columnIndexOfReason)
                    // Arguments are positional, so their order must match the
                    // ShiftVarianceSettlement constructor.
                    _result = ShiftVarianceSettlement(_tmpId,_tmpShiftId,_tmpChannel,_tmpDifferenceMinor,_tmpTreatment,_tmpAccountId,_tmpVoucherId,_tmpVoucherNumber,_tmpApprovedBy,_tmpApprovedAtUtc,_tmpReason)
                } else {
                    _result = null
                }
                _result
            } finally {
                // finally closes the statement whether mapping succeeds or throws, so no prepared
                // statement is left open on the connection.
                _stmt.close()
            }
        }
    }

    /**
     * Emits the full settlement list, newest approval first, re-querying whenever
     * shift_variance_settlements changes.
     */
    public override fun history(): Flow<List<ShiftVarianceSettlement>> {
        val _sql: String = "SELECT * FROM shift_variance_settlements ORDER BY approvedAtUtc DESC"
        // The table array is what createFlow watches; a query that also read another table would
        // need that table listed here to refresh on its changes.
        return createFlow(__db, false, arrayOf("shift_variance_settlements")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column indices are looked up once per query run, before the row loop, not once
                // per row.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
                val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
                val _columnIndexOfDifferenceMinor: Int = getColumnIndexOrThrow(_stmt, "differenceMinor")
                val _columnIndexOfTreatment: Int = getColumnIndexOrThrow(_stmt, "treatment")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
                val _columnIndexOfVoucherNumber: Int = getColumnIndexOrThrow(_stmt, "voucherNumber")
                val _columnIndexOfApprovedBy: Int = getColumnIndexOrThrow(_stmt, "approvedBy")
                val _columnIndexOfApprovedAtUtc: Int = getColumnIndexOrThrow(_stmt, "approvedAtUtc")
                val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
                // Starts empty, so a table with no settlements emits an empty list rather than
                // null.
                val _result: MutableList<ShiftVarianceSettlement> = mutableListOf()
                // One settlement is built per row, in the order that ORDER BY produced.
                while (_stmt.step()) {
                    val _item: ShiftVarianceSettlement
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpShiftId: String
                    _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
                    val _tmpChannel: String
                    _tmpChannel = _stmt.getText(_columnIndexOfChannel)
                    val _tmpDifferenceMinor: Long
                    _tmpDifferenceMinor = _stmt.getLong(_columnIndexOfDifferenceMinor)
                    val _tmpTreatment: String
                    _tmpTreatment = _stmt.getText(_columnIndexOfTreatment)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpVoucherId: String
                    _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
                    val _tmpVoucherNumber: String
                    _tmpVoucherNumber = _stmt.getText(_columnIndexOfVoucherNumber)
                    val _tmpApprovedBy: String
                    _tmpApprovedBy = _stmt.getText(_columnIndexOfApprovedBy)
                    val _tmpApprovedAtUtc: Long
                    _tmpApprovedAtUtc = _stmt.getLong(_columnIndexOfApprovedAtUtc)
                    val _tmpReason: String
                    _tmpReason = _stmt.getText(_columnIndexOfReason)
                    _item = ShiftVarianceSettlement(_tmpId,_tmpShiftId,_tmpChannel,_tmpDifferenceMinor,_tmpTreatment,_tmpAccountId,_tmpVoucherId,_tmpVoucherNumber,_tmpApprovedBy,_tmpApprovedAtUtc,_tmpReason)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Maps the union query to ShiftVarianceRow by position, because a union's result column names
     * come only from the first branch's aliases.
     */
    public override fun pending(): Flow<List<ShiftVarianceRow>> {
        // This string is what actually runs; the annotation on the interface holds the same SQL,
        // and the two must be kept in step.
        val _sql: String = "\n" +
                "        SELECT s.id AS shiftId, s.number AS shiftNumber, 'CASH' AS channel, (s.openingCashMinor+s.cashSalesMinor+s.receiptsMinor-s.paymentsMinor-s.expensesMinor-s.cashPurchasesMinor+s.cashAdjustmentMinor) AS expectedMinor,\n" +
                "          s.actualCashMinor AS actualMinor, s.actualCashMinor-(s.openingCashMinor+s.cashSalesMinor+s.receiptsMinor-s.paymentsMinor-s.expensesMinor-s.cashPurchasesMinor+s.cashAdjustmentMinor) AS differenceMinor, s.accountId AS accountId, s.closedAtUtc AS closedAtUtc\n" +
                "        FROM cash_shifts s WHERE s.status='CLOSED' AND s.closedAtUtc IS NOT NULL AND s.actualCashMinor!=(s.openingCashMinor+s.cashSalesMinor+s.receiptsMinor-s.paymentsMinor-s.expensesMinor-s.cashPurchasesMinor+s.cashAdjustmentMinor)\n" +
                "          AND NOT EXISTS(SELECT 1 FROM shift_variance_settlements v WHERE v.shiftId=s.id AND v.channel='CASH')\n" +
                "        UNION ALL\n" +
                "        SELECT s.id, s.number, 'CARD', s.cardSalesMinor+s.cardAdjustmentMinor, s.actualCardMinor,\n" +
                "          s.actualCardMinor-s.cardSalesMinor-s.cardAdjustmentMinor, '', s.closedAtUtc\n" +
                "        FROM cash_shifts s WHERE s.status='CLOSED' AND s.closedAtUtc IS NOT NULL AND s.actualCardMinor IS NOT NULL AND s.actualCardMinor!=s.cardSalesMinor+s.cardAdjustmentMinor\n" +
                "          AND NOT EXISTS(SELECT 1 FROM shift_variance_settlements v WHERE v.shiftId=s.id AND v.channel='CARD')\n" +
                "        UNION ALL\n" +
                "        SELECT s.id, s.number, 'BANK', s.transferSalesMinor+s.transferAdjustmentMinor, s.actualTransferMinor,\n" +
                "          s.actualTransferMinor-s.transferSalesMinor-s.transferAdjustmentMinor, '', s.closedAtUtc\n" +
                "        FROM cash_shifts s WHERE s.status='CLOSED' AND s.closedAtUtc IS NOT NULL AND s.actualTransferMinor IS NOT NULL AND s.actualTransferMinor!=s.transferSalesMinor+s.transferAdjustmentMinor\n" +
                "          AND NOT EXISTS(SELECT 1 FROM shift_variance_settlements v WHERE v.shiftId=s.id AND v.channel='BANK')\n" +
                "        ORDER BY closedAtUtc DESC\n" +
                "    "
        // Watching both tables means a changed shift and a newly inserted settlement both cause a
        // fresh emission; for example, inserting a CASH settlement for a shift drops that shift's
        // CASH row from the next list.
        return createFlow(__db, false, arrayOf("cash_shifts", "shift_variance_settlements")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<ShiftVarianceRow> = mutableListOf()
                // Index order follows the SELECT list: shiftId, shiftNumber, channel, expected,
                // actual, difference, accountId, closedAtUtc.
                while (_stmt.step()) {
                    val _item: ShiftVarianceRow
                    val _tmpShiftId: String
                    _tmpShiftId = _stmt.getText(0)
                    val _tmpShiftNumber: String
                    _tmpShiftNumber = _stmt.getText(1)
                    val _tmpChannel: String
                    _tmpChannel = _stmt.getText(2)
                    val _tmpExpectedMinor: Long
                    _tmpExpectedMinor = _stmt.getLong(3)
                    val _tmpActualMinor: Long
                    // A NULL actual never reaches getLong here: CARD and BANK filter it with IS
                    // NOT NULL, and for CASH a comparison with NULL is not true, so the row is
                    // dropped.
                    _tmpActualMinor = _stmt.getLong(4)
                    val _tmpDifferenceMinor: Long
                    _tmpDifferenceMinor = _stmt.getLong(5)
                    val _tmpAccountId: String
                    // Card and bank rows carry '' as accountId; only cash rows take the shift's
                    // accountId.
                    _tmpAccountId = _stmt.getText(6)
                    val _tmpClosedAtUtc: Long
                    _tmpClosedAtUtc = _stmt.getLong(7)
                    _item = ShiftVarianceRow(_tmpShiftId,_tmpShiftNumber,_tmpChannel,_tmpExpectedMinor,_tmpActualMinor,_tmpDifferenceMinor,_tmpAccountId,_tmpClosedAtUtc)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty because the settlement and row types use only plain text and integer columns, so
         * no type converters are required.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
