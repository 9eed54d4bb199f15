/*
 * Stores and reads cash shift records in the `cash_shifts` table through Room, turning each row
 * into a `CashShiftEntity` and back. Two statement adapters are built once in `init` and reused:
 * `insert` and `update` run them inside a write transaction, binding every entity field to a
 * numbered placeholder. The three reads each prepare a `SELECT *`, look up column positions by
 * name, copy each row into a new entity with explicit NULL checks on the nullable columns, and
 * always close the statement. `observeShifts` is the only live query; it re-emits whenever any
 * write touches `cash_shifts`, including writes made through `insert` and `update`.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class ShiftDao_Impl(
  __db: RoomDatabase,
) : ShiftDao {
  /**
   * Database handle shared by every operation: the write and read methods take their connection
   * from it, and `observeShifts` uses it to learn when `cash_shifts` changes.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT statement text and the binding rule for one entity; built once in `init` and
   * used only by `insert`.
   */
  private val __insertAdapterOfCashShiftEntity: EntityInsertAdapter<CashShiftEntity>

  /**
   * Holds the UPDATE statement text and its binding rule; used only by `update`, which matches the
   * row to overwrite by the entity's `id`.
   */
  private val __updateAdapterOfCashShiftEntity: EntityDeleteOrUpdateAdapter<CashShiftEntity>
  /**
   * Both adapters are assigned here so that each call reuses the same SQL text and binding logic.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCashShiftEntity = object : EntityInsertAdapter<CashShiftEntity>() {
      // OR ABORT means a row that breaks a table constraint, such as a uniqueness rule, makes this
      // one statement fail. The changes it made are undone and the error is thrown back to the
      // caller; nothing is silently replaced. The column list fixes the placeholder order that
      // `bind` below must follow.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `cash_shifts` (`id`,`number`,`userId`,`accountId`,`openedAtUtc`,`closedAtUtc`,`status`,`openingCashMinor`,`cashSalesMinor`,`cardSalesMinor`,`transferSalesMinor`,`receiptsMinor`,`paymentsMinor`,`expensesMinor`,`cashPurchasesMinor`,`cashAdjustmentMinor`,`cardAdjustmentMinor`,`transferAdjustmentMinor`,`actualCardMinor`,`actualTransferMinor`,`expectedCashMinor`,`actualCashMinor`,`differenceMinor`,`notes`,`balancesSnapshotJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1 in the order of the column list, so position 1 is `id`
      // and position 25 is `balancesSnapshotJson`. If a column is added, moved or removed, the SQL
      // text and these numbers must change together, or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: CashShiftEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.userId)
        statement.bindText(4, entity.accountId)
        statement.bindLong(5, entity.openedAtUtc)
        // A shift with no close time is stored as SQL NULL rather than a number. For example, an
        // entity with `closedAtUtc` = null gets `bindNull(6)`, while 1700 gets `bindLong(6,
        // 1700)`. The local copy lets the null check and the bind read one value.
        val _tmpClosedAtUtc: Long? = entity.closedAtUtc
        if (_tmpClosedAtUtc == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpClosedAtUtc)
        }
        // `status` is stored as plain text. `findOpenShift` compares it with the literal 'OPEN',
        // so a caller must write exactly that string for the shift to be found.
        statement.bindText(7, entity.status)
        // The money amounts from here to position 18 are non-null longs, bound as they stand with
        // no scaling or rounding.
        statement.bindLong(8, entity.openingCashMinor)
        statement.bindLong(9, entity.cashSalesMinor)
        statement.bindLong(10, entity.cardSalesMinor)
        statement.bindLong(11, entity.transferSalesMinor)
        statement.bindLong(12, entity.receiptsMinor)
        statement.bindLong(13, entity.paymentsMinor)
        statement.bindLong(14, entity.expensesMinor)
        statement.bindLong(15, entity.cashPurchasesMinor)
        statement.bindLong(16, entity.cashAdjustmentMinor)
        statement.bindLong(17, entity.cardAdjustmentMinor)
        statement.bindLong(18, entity.transferAdjustmentMinor)
        // Card and transfer counted amounts may be null, meaning no value was entered, and are
        // stored as NULL. The cash counted amount at position 22 is never null and is always bound
        // as a number.
        val _tmpActualCardMinor: Long? = entity.actualCardMinor
        if (_tmpActualCardMinor == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpActualCardMinor)
        }
        val _tmpActualTransferMinor: Long? = entity.actualTransferMinor
        if (_tmpActualTransferMinor == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpActualTransferMinor)
        }
        // Expected cash, actual cash and difference are bound exactly as the entity holds them.
        // This adapter does no arithmetic, so any relation between the three is up to whoever
        // builds the entity.
        statement.bindLong(21, entity.expectedCashMinor)
        statement.bindLong(22, entity.actualCashMinor)
        statement.bindLong(23, entity.differenceMinor)
        // Notes may be absent; null becomes SQL NULL rather than an empty string, and reads turn
        // it back into null.
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpNotes)
        }
        // The snapshot text is written unchanged. This code never parses it, so its format is
        // whatever the caller put there.
        statement.bindText(25, entity.balancesSnapshotJson)
      }
    }
    // Built like the insert adapter, but its statement overwrites an existing row instead of
    // adding one.
    this.__updateAdapterOfCashShiftEntity = object : EntityDeleteOrUpdateAdapter<CashShiftEntity>() {
      // Every column is set, including `id`, and the row is chosen by `WHERE id = ?`. If no row
      // has that id, the statement changes nothing and raises no error. OR ABORT makes a
      // constraint failure throw instead of leaving a partial change.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `cash_shifts` SET `id` = ?,`number` = ?,`userId` = ?,`accountId` = ?,`openedAtUtc` = ?,`closedAtUtc` = ?,`status` = ?,`openingCashMinor` = ?,`cashSalesMinor` = ?,`cardSalesMinor` = ?,`transferSalesMinor` = ?,`receiptsMinor` = ?,`paymentsMinor` = ?,`expensesMinor` = ?,`cashPurchasesMinor` = ?,`cashAdjustmentMinor` = ?,`cardAdjustmentMinor` = ?,`transferAdjustmentMinor` = ?,`actualCardMinor` = ?,`actualTransferMinor` = ?,`expectedCashMinor` = ?,`actualCashMinor` = ?,`differenceMinor` = ?,`notes` = ?,`balancesSnapshotJson` = ? WHERE `id` = ?"

      // Positions 1 to 25 are bound exactly as in the insert adapter; position 26 fills the WHERE
      // placeholder.
      protected override fun bind(statement: SQLiteStatement, entity: CashShiftEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.userId)
        statement.bindText(4, entity.accountId)
        statement.bindLong(5, entity.openedAtUtc)
        // Same null handling as in insert: an open shift with no close time keeps NULL in
        // `closedAtUtc`.
        val _tmpClosedAtUtc: Long? = entity.closedAtUtc
        if (_tmpClosedAtUtc == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpClosedAtUtc)
        }
        statement.bindText(7, entity.status)
        statement.bindLong(8, entity.openingCashMinor)
        statement.bindLong(9, entity.cashSalesMinor)
        statement.bindLong(10, entity.cardSalesMinor)
        statement.bindLong(11, entity.transferSalesMinor)
        statement.bindLong(12, entity.receiptsMinor)
        statement.bindLong(13, entity.paymentsMinor)
        statement.bindLong(14, entity.expensesMinor)
        statement.bindLong(15, entity.cashPurchasesMinor)
        statement.bindLong(16, entity.cashAdjustmentMinor)
        statement.bindLong(17, entity.cardAdjustmentMinor)
        statement.bindLong(18, entity.transferAdjustmentMinor)
        // Null counted card and transfer amounts overwrite any earlier stored value with NULL,
        // because every column is rewritten on each update.
        val _tmpActualCardMinor: Long? = entity.actualCardMinor
        if (_tmpActualCardMinor == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpActualCardMinor)
        }
        val _tmpActualTransferMinor: Long? = entity.actualTransferMinor
        if (_tmpActualTransferMinor == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpActualTransferMinor)
        }
        statement.bindLong(21, entity.expectedCashMinor)
        statement.bindLong(22, entity.actualCashMinor)
        statement.bindLong(23, entity.differenceMinor)
        // Passing null notes clears notes that were stored before.
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpNotes)
        }
        statement.bindText(25, entity.balancesSnapshotJson)
        // The WHERE placeholder takes `entity.id` again. Because position 1 binds the same value,
        // an update never changes a row's id; to change it you would need to delete and insert.
        statement.bindText(26, entity.id)
      }
    }
  }

  /**
   * `performSuspending` runs the block off the caller's thread with isReadOnly = false and
   * inTransaction = true. The single INSERT therefore runs in a write transaction, and its commit
   * lets `observeShifts` collectors see the change. Any exception from the adapter, such as a
   * constraint failure, propagates to the caller of this suspend function.
   */
  public override suspend fun insert(`value`: CashShiftEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfCashShiftEntity.insert(_connection, value)
    }
  }

  /**
   * Runs in a write transaction like `insert`. `handle` reports how many rows changed, but that
   * count is dropped here, so the caller cannot tell an update that matched nothing from one that
   * changed a row.
   */
  public override suspend fun update(`value`: CashShiftEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfCashShiftEntity.handle(_connection, value)
    }
  }

  /**
   * `createFlow` runs this query once when collected and again each time `cash_shifts` is reported
   * changed, each time emitting a fresh list. The `false` argument means the read is not wrapped
   * in a transaction. The listed table name is the only one watched for changes.
   */
  public override fun observeShifts(): Flow<List<CashShiftEntity>> {
    // Newest opening time first. Rows with the same `openedAtUtc` have no stated tie order, so
    // their relative order may differ between emissions.
    val _sql: String = "SELECT * FROM cash_shifts ORDER BY openedAtUtc DESC"
    return createFlow(__db, false, arrayOf("cash_shifts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally ensures the statement is closed on every run of the flow, including when
      // reading a row throws.
      try {
        // Positions are looked up by column name because `SELECT *` returns columns in table
        // order, which this code does not fix. A missing name throws at once, before any row is
        // read, instead of later reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfOpenedAtUtc: Int = getColumnIndexOrThrow(_stmt, "openedAtUtc")
        val _columnIndexOfClosedAtUtc: Int = getColumnIndexOrThrow(_stmt, "closedAtUtc")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOpeningCashMinor: Int = getColumnIndexOrThrow(_stmt, "openingCashMinor")
        val _columnIndexOfCashSalesMinor: Int = getColumnIndexOrThrow(_stmt, "cashSalesMinor")
        val _columnIndexOfCardSalesMinor: Int = getColumnIndexOrThrow(_stmt, "cardSalesMinor")
        val _columnIndexOfTransferSalesMinor: Int = getColumnIndexOrThrow(_stmt, "transferSalesMinor")
        val _columnIndexOfReceiptsMinor: Int = getColumnIndexOrThrow(_stmt, "receiptsMinor")
        val _columnIndexOfPaymentsMinor: Int = getColumnIndexOrThrow(_stmt, "paymentsMinor")
        val _columnIndexOfExpensesMinor: Int = getColumnIndexOrThrow(_stmt, "expensesMinor")
        val _columnIndexOfCashPurchasesMinor: Int = getColumnIndexOrThrow(_stmt, "cashPurchasesMinor")
        val _columnIndexOfCashAdjustmentMinor: Int = getColumnIndexOrThrow(_stmt, "cashAdjustmentMinor")
        val _columnIndexOfCardAdjustmentMinor: Int = getColumnIndexOrThrow(_stmt, "cardAdjustmentMinor")
        val _columnIndexOfTransferAdjustmentMinor: Int = getColumnIndexOrThrow(_stmt, "transferAdjustmentMinor")
        val _columnIndexOfActualCardMinor: Int = getColumnIndexOrThrow(_stmt, "actualCardMinor")
        val _columnIndexOfActualTransferMinor: Int = getColumnIndexOrThrow(_stmt, "actualTransferMinor")
        val _columnIndexOfExpectedCashMinor: Int = getColumnIndexOrThrow(_stmt, "expectedCashMinor")
        val _columnIndexOfActualCashMinor: Int = getColumnIndexOrThrow(_stmt, "actualCashMinor")
        val _columnIndexOfDifferenceMinor: Int = getColumnIndexOrThrow(_stmt, "differenceMinor")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfBalancesSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "balancesSnapshotJson")
        // A new list is built on every run. An empty table emits an empty list, never null.
        val _result: MutableList<CashShiftEntity> = mutableListOf()
        // Each `step()` moves to the next row and returns false after the last one, so the loop
        // reads every matching row exactly once.
        while (_stmt.step()) {
          val _item: CashShiftEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpOpenedAtUtc: Long
          _tmpOpenedAtUtc = _stmt.getLong(_columnIndexOfOpenedAtUtc)
          // The NULL check must come before `getLong`, because SQLite returns 0 when a NULL is
          // read as an integer. Without the check an open shift with no close time would come back
          // with `closedAtUtc` = 0 instead of null.
          val _tmpClosedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtUtc)) {
            _tmpClosedAtUtc = null
          } else {
            _tmpClosedAtUtc = _stmt.getLong(_columnIndexOfClosedAtUtc)
          }
          val _tmpStatus: String
          // Non-null text columns are read directly; this relies on the table never holding NULL
          // in them.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOpeningCashMinor: Long
          _tmpOpeningCashMinor = _stmt.getLong(_columnIndexOfOpeningCashMinor)
          val _tmpCashSalesMinor: Long
          _tmpCashSalesMinor = _stmt.getLong(_columnIndexOfCashSalesMinor)
          val _tmpCardSalesMinor: Long
          _tmpCardSalesMinor = _stmt.getLong(_columnIndexOfCardSalesMinor)
          val _tmpTransferSalesMinor: Long
          _tmpTransferSalesMinor = _stmt.getLong(_columnIndexOfTransferSalesMinor)
          val _tmpReceiptsMinor: Long
          _tmpReceiptsMinor = _stmt.getLong(_columnIndexOfReceiptsMinor)
          val _tmpPaymentsMinor: Long
          _tmpPaymentsMinor = _stmt.getLong(_columnIndexOfPaymentsMinor)
          val _tmpExpensesMinor: Long
          _tmpExpensesMinor = _stmt.getLong(_columnIndexOfExpensesMinor)
          val _tmpCashPurchasesMinor: Long
          _tmpCashPurchasesMinor = _stmt.getLong(_columnIndexOfCashPurchasesMinor)
          val _tmpCashAdjustmentMinor: Long
          _tmpCashAdjustmentMinor = _stmt.getLong(_columnIndexOfCashAdjustmentMinor)
          val _tmpCardAdjustmentMinor: Long
          _tmpCardAdjustmentMinor = _stmt.getLong(_columnIndexOfCardAdjustmentMinor)
          val _tmpTransferAdjustmentMinor: Long
          _tmpTransferAdjustmentMinor = _stmt.getLong(_columnIndexOfTransferAdjustmentMinor)
          // The card and transfer counted amounts use the same NULL check, so "not entered" stays
          // distinct from a counted zero.
          val _tmpActualCardMinor: Long?
          if (_stmt.isNull(_columnIndexOfActualCardMinor)) {
            _tmpActualCardMinor = null
          } else {
            _tmpActualCardMinor = _stmt.getLong(_columnIndexOfActualCardMinor)
          }
          val _tmpActualTransferMinor: Long?
          if (_stmt.isNull(_columnIndexOfActualTransferMinor)) {
            _tmpActualTransferMinor = null
          } else {
            _tmpActualTransferMinor = _stmt.getLong(_columnIndexOfActualTransferMinor)
          }
          val _tmpExpectedCashMinor: Long
          _tmpExpectedCashMinor = _stmt.getLong(_columnIndexOfExpectedCashMinor)
          val _tmpActualCashMinor: Long
          _tmpActualCashMinor = _stmt.getLong(_columnIndexOfActualCashMinor)
          val _tmpDifferenceMinor: Long
          _tmpDifferenceMinor = _stmt.getLong(_columnIndexOfDifferenceMinor)
          // A NULL notes value is returned as null, not as an empty string, matching how `bind`
          // stored it.
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpBalancesSnapshotJson: String
          _tmpBalancesSnapshotJson = _stmt.getText(_columnIndexOfBalancesSnapshotJson)
          // Arguments are passed by position, so their order must match the parameter order of the
          // `CashShiftEntity` constructor. If two fields of the same type, such as two long
          // amounts, are swapped, it still compiles and silently mixes up the values.
          _item =
              CashShiftEntity(_tmpId,_tmpNumber,_tmpUserId,_tmpAccountId,_tmpOpenedAtUtc,_tmpClosedAtUtc,_tmpStatus,_tmpOpeningCashMinor,_tmpCashSalesMinor,_tmpCardSalesMinor,_tmpTransferSalesMinor,_tmpReceiptsMinor,_tmpPaymentsMinor,_tmpExpensesMinor,_tmpCashPurchasesMinor,_tmpCashAdjustmentMinor,_tmpCardAdjustmentMinor,_tmpTransferAdjustmentMinor,_tmpActualCardMinor,_tmpActualTransferMinor,_tmpExpectedCashMinor,_tmpActualCashMinor,_tmpDifferenceMinor,_tmpNotes,_tmpBalancesSnapshotJson)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is released whether mapping succeeded or threw. Without this, each re-run
        // of the flow would leave a prepared statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Finds a shift for this user whose status is exactly 'OPEN'. It runs with isReadOnly = true and
   * inTransaction = false. LIMIT 1 with no ORDER BY means that if several open rows exist for one
   * user, the row returned is not defined. The method returns null when none match.
   */
  public override suspend fun findOpenShift(userId: String): CashShiftEntity? {
    val _sql: String = "SELECT * FROM cash_shifts WHERE userId = ? AND status = 'OPEN' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query has one placeholder, so the user id is bound at position 1 before the first
        // `step()`.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfOpenedAtUtc: Int = getColumnIndexOrThrow(_stmt, "openedAtUtc")
        val _columnIndexOfClosedAtUtc: Int = getColumnIndexOrThrow(_stmt, "closedAtUtc")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOpeningCashMinor: Int = getColumnIndexOrThrow(_stmt, "openingCashMinor")
        val _columnIndexOfCashSalesMinor: Int = getColumnIndexOrThrow(_stmt, "cashSalesMinor")
        val _columnIndexOfCardSalesMinor: Int = getColumnIndexOrThrow(_stmt, "cardSalesMinor")
        val _columnIndexOfTransferSalesMinor: Int = getColumnIndexOrThrow(_stmt, "transferSalesMinor")
        val _columnIndexOfReceiptsMinor: Int = getColumnIndexOrThrow(_stmt, "receiptsMinor")
        val _columnIndexOfPaymentsMinor: Int = getColumnIndexOrThrow(_stmt, "paymentsMinor")
        val _columnIndexOfExpensesMinor: Int = getColumnIndexOrThrow(_stmt, "expensesMinor")
        val _columnIndexOfCashPurchasesMinor: Int = getColumnIndexOrThrow(_stmt, "cashPurchasesMinor")
        val _columnIndexOfCashAdjustmentMinor: Int = getColumnIndexOrThrow(_stmt, "cashAdjustmentMinor")
        val _columnIndexOfCardAdjustmentMinor: Int = getColumnIndexOrThrow(_stmt, "cardAdjustmentMinor")
        val _columnIndexOfTransferAdjustmentMinor: Int = getColumnIndexOrThrow(_stmt, "transferAdjustmentMinor")
        val _columnIndexOfActualCardMinor: Int = getColumnIndexOrThrow(_stmt, "actualCardMinor")
        val _columnIndexOfActualTransferMinor: Int = getColumnIndexOrThrow(_stmt, "actualTransferMinor")
        val _columnIndexOfExpectedCashMinor: Int = getColumnIndexOrThrow(_stmt, "expectedCashMinor")
        val _columnIndexOfActualCashMinor: Int = getColumnIndexOrThrow(_stmt, "actualCashMinor")
        val _columnIndexOfDifferenceMinor: Int = getColumnIndexOrThrow(_stmt, "differenceMinor")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfBalancesSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "balancesSnapshotJson")
        // Only the first row is read. `_result` stays null when `step()` finds no row, which is
        // how "no open shift" reaches the caller.
        val _result: CashShiftEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpOpenedAtUtc: Long
          _tmpOpenedAtUtc = _stmt.getLong(_columnIndexOfOpenedAtUtc)
          val _tmpClosedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtUtc)) {
            _tmpClosedAtUtc = null
          } else {
            _tmpClosedAtUtc = _stmt.getLong(_columnIndexOfClosedAtUtc)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOpeningCashMinor: Long
          _tmpOpeningCashMinor = _stmt.getLong(_columnIndexOfOpeningCashMinor)
          val _tmpCashSalesMinor: Long
          _tmpCashSalesMinor = _stmt.getLong(_columnIndexOfCashSalesMinor)
          val _tmpCardSalesMinor: Long
          _tmpCardSalesMinor = _stmt.getLong(_columnIndexOfCardSalesMinor)
          val _tmpTransferSalesMinor: Long
          _tmpTransferSalesMinor = _stmt.getLong(_columnIndexOfTransferSalesMinor)
          val _tmpReceiptsMinor: Long
          _tmpReceiptsMinor = _stmt.getLong(_columnIndexOfReceiptsMinor)
          val _tmpPaymentsMinor: Long
          _tmpPaymentsMinor = _stmt.getLong(_columnIndexOfPaymentsMinor)
          val _tmpExpensesMinor: Long
          _tmpExpensesMinor = _stmt.getLong(_columnIndexOfExpensesMinor)
          val _tmpCashPurchasesMinor: Long
          _tmpCashPurchasesMinor = _stmt.getLong(_columnIndexOfCashPurchasesMinor)
          val _tmpCashAdjustmentMinor: Long
          _tmpCashAdjustmentMinor = _stmt.getLong(_columnIndexOfCashAdjustmentMinor)
          val _tmpCardAdjustmentMinor: Long
          _tmpCardAdjustmentMinor = _stmt.getLong(_columnIndexOfCardAdjustmentMinor)
          val _tmpTransferAdjustmentMinor: Long
          _tmpTransferAdjustmentMinor = _stmt.getLong(_columnIndexOfTransferAdjustmentMinor)
          val _tmpActualCardMinor: Long?
          if (_stmt.isNull(_columnIndexOfActualCardMinor)) {
            _tmpActualCardMinor = null
          } else {
            _tmpActualCardMinor = _stmt.getLong(_columnIndexOfActualCardMinor)
          }
          val _tmpActualTransferMinor: Long?
          if (_stmt.isNull(_columnIndexOfActualTransferMinor)) {
            _tmpActualTransferMinor = null
          } else {
            _tmpActualTransferMinor = _stmt.getLong(_columnIndexOfActualTransferMinor)
          }
          val _tmpExpectedCashMinor: Long
          _tmpExpectedCashMinor = _stmt.getLong(_columnIndexOfExpectedCashMinor)
          val _tmpActualCashMinor: Long
          _tmpActualCashMinor = _stmt.getLong(_columnIndexOfActualCashMinor)
          val _tmpDifferenceMinor: Long
          _tmpDifferenceMinor = _stmt.getLong(_columnIndexOfDifferenceMinor)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpBalancesSnapshotJson: String
          _tmpBalancesSnapshotJson = _stmt.getText(_columnIndexOfBalancesSnapshotJson)
          // Built with the same positional argument order as in `observeShifts`. All three readers
          // must be kept in step when the entity changes.
          _result =
              CashShiftEntity(_tmpId,_tmpNumber,_tmpUserId,_tmpAccountId,_tmpOpenedAtUtc,_tmpClosedAtUtc,_tmpStatus,_tmpOpeningCashMinor,_tmpCashSalesMinor,_tmpCardSalesMinor,_tmpTransferSalesMinor,_tmpReceiptsMinor,_tmpPaymentsMinor,_tmpExpensesMinor,_tmpCashPurchasesMinor,_tmpCashAdjustmentMinor,_tmpCardAdjustmentMinor,_tmpTransferAdjustmentMinor,_tmpActualCardMinor,_tmpActualTransferMinor,_tmpExpectedCashMinor,_tmpActualCashMinor,_tmpDifferenceMinor,_tmpNotes,_tmpBalancesSnapshotJson)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closed in finally so that a failed mapping does not leave the statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Reads a single shift by `id` in a read-only call with no transaction. It returns null when no
   * row has that id, and an empty id string simply matches nothing unless such a row exists.
   */
  public override suspend fun findById(id: String): CashShiftEntity? {
    val _sql: String = "SELECT * FROM cash_shifts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as text at position 1, the only placeholder in the query.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfOpenedAtUtc: Int = getColumnIndexOrThrow(_stmt, "openedAtUtc")
        val _columnIndexOfClosedAtUtc: Int = getColumnIndexOrThrow(_stmt, "closedAtUtc")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOpeningCashMinor: Int = getColumnIndexOrThrow(_stmt, "openingCashMinor")
        val _columnIndexOfCashSalesMinor: Int = getColumnIndexOrThrow(_stmt, "cashSalesMinor")
        val _columnIndexOfCardSalesMinor: Int = getColumnIndexOrThrow(_stmt, "cardSalesMinor")
        val _columnIndexOfTransferSalesMinor: Int = getColumnIndexOrThrow(_stmt, "transferSalesMinor")
        val _columnIndexOfReceiptsMinor: Int = getColumnIndexOrThrow(_stmt, "receiptsMinor")
        val _columnIndexOfPaymentsMinor: Int = getColumnIndexOrThrow(_stmt, "paymentsMinor")
        val _columnIndexOfExpensesMinor: Int = getColumnIndexOrThrow(_stmt, "expensesMinor")
        val _columnIndexOfCashPurchasesMinor: Int = getColumnIndexOrThrow(_stmt, "cashPurchasesMinor")
        val _columnIndexOfCashAdjustmentMinor: Int = getColumnIndexOrThrow(_stmt, "cashAdjustmentMinor")
        val _columnIndexOfCardAdjustmentMinor: Int = getColumnIndexOrThrow(_stmt, "cardAdjustmentMinor")
        val _columnIndexOfTransferAdjustmentMinor: Int = getColumnIndexOrThrow(_stmt, "transferAdjustmentMinor")
        val _columnIndexOfActualCardMinor: Int = getColumnIndexOrThrow(_stmt, "actualCardMinor")
        val _columnIndexOfActualTransferMinor: Int = getColumnIndexOrThrow(_stmt, "actualTransferMinor")
        val _columnIndexOfExpectedCashMinor: Int = getColumnIndexOrThrow(_stmt, "expectedCashMinor")
        val _columnIndexOfActualCashMinor: Int = getColumnIndexOrThrow(_stmt, "actualCashMinor")
        val _columnIndexOfDifferenceMinor: Int = getColumnIndexOrThrow(_stmt, "differenceMinor")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfBalancesSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "balancesSnapshotJson")
        // Reading one row and falling back to null works the same way as in `findOpenShift`.
        val _result: CashShiftEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpOpenedAtUtc: Long
          _tmpOpenedAtUtc = _stmt.getLong(_columnIndexOfOpenedAtUtc)
          // The NULL check keeps an unclosed shift's `closedAtUtc` as null rather than 0.
          val _tmpClosedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfClosedAtUtc)) {
            _tmpClosedAtUtc = null
          } else {
            _tmpClosedAtUtc = _stmt.getLong(_columnIndexOfClosedAtUtc)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOpeningCashMinor: Long
          _tmpOpeningCashMinor = _stmt.getLong(_columnIndexOfOpeningCashMinor)
          val _tmpCashSalesMinor: Long
          _tmpCashSalesMinor = _stmt.getLong(_columnIndexOfCashSalesMinor)
          val _tmpCardSalesMinor: Long
          _tmpCardSalesMinor = _stmt.getLong(_columnIndexOfCardSalesMinor)
          val _tmpTransferSalesMinor: Long
          _tmpTransferSalesMinor = _stmt.getLong(_columnIndexOfTransferSalesMinor)
          val _tmpReceiptsMinor: Long
          _tmpReceiptsMinor = _stmt.getLong(_columnIndexOfReceiptsMinor)
          val _tmpPaymentsMinor: Long
          _tmpPaymentsMinor = _stmt.getLong(_columnIndexOfPaymentsMinor)
          val _tmpExpensesMinor: Long
          _tmpExpensesMinor = _stmt.getLong(_columnIndexOfExpensesMinor)
          val _tmpCashPurchasesMinor: Long
          _tmpCashPurchasesMinor = _stmt.getLong(_columnIndexOfCashPurchasesMinor)
          val _tmpCashAdjustmentMinor: Long
          _tmpCashAdjustmentMinor = _stmt.getLong(_columnIndexOfCashAdjustmentMinor)
          val _tmpCardAdjustmentMinor: Long
          _tmpCardAdjustmentMinor = _stmt.getLong(_columnIndexOfCardAdjustmentMinor)
          val _tmpTransferAdjustmentMinor: Long
          _tmpTransferAdjustmentMinor = _stmt.getLong(_columnIndexOfTransferAdjustmentMinor)
          val _tmpActualCardMinor: Long?
          if (_stmt.isNull(_columnIndexOfActualCardMinor)) {
            _tmpActualCardMinor = null
          } else {
            _tmpActualCardMinor = _stmt.getLong(_columnIndexOfActualCardMinor)
          }
          val _tmpActualTransferMinor: Long?
          if (_stmt.isNull(_columnIndexOfActualTransferMinor)) {
            _tmpActualTransferMinor = null
          } else {
            _tmpActualTransferMinor = _stmt.getLong(_columnIndexOfActualTransferMinor)
          }
          val _tmpExpectedCashMinor: Long
          _tmpExpectedCashMinor = _stmt.getLong(_columnIndexOfExpectedCashMinor)
          val _tmpActualCashMinor: Long
          _tmpActualCashMinor = _stmt.getLong(_columnIndexOfActualCashMinor)
          val _tmpDifferenceMinor: Long
          _tmpDifferenceMinor = _stmt.getLong(_columnIndexOfDifferenceMinor)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpBalancesSnapshotJson: String
          _tmpBalancesSnapshotJson = _stmt.getText(_columnIndexOfBalancesSnapshotJson)
          // Uses the same constructor argument order as the other two readers.
          _result =
              CashShiftEntity(_tmpId,_tmpNumber,_tmpUserId,_tmpAccountId,_tmpOpenedAtUtc,_tmpClosedAtUtc,_tmpStatus,_tmpOpeningCashMinor,_tmpCashSalesMinor,_tmpCardSalesMinor,_tmpTransferSalesMinor,_tmpReceiptsMinor,_tmpPaymentsMinor,_tmpExpensesMinor,_tmpCashPurchasesMinor,_tmpCashAdjustmentMinor,_tmpCardAdjustmentMinor,_tmpTransferAdjustmentMinor,_tmpActualCardMinor,_tmpActualTransferMinor,_tmpExpectedCashMinor,_tmpActualCashMinor,_tmpDifferenceMinor,_tmpNotes,_tmpBalancesSnapshotJson)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is released on both the success path and the failure path.
        _stmt.close()
      }
    }
  }

  /**
   * Room reads this list to learn which type converters this access object needs.
   */
  public companion object {
    /**
     * The list is empty because every column is bound and read as plain text or a long, so no type
     * converter is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
