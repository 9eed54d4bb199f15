/*
 * Stores and reads purchase returns and their lines in two SQLite tables through Room's connection
 * API. Writes go through two insert adapters that are built once in the constructor. Each adapter
 * owns its INSERT text and the mapping of entity fields to 1-based placeholders, and the insert
 * methods run it inside a write transaction. Reads prepare a statement, bind any arguments, find
 * each column's position by name, then step row by row, building entities field by field, and
 * close the statement in a finally block. One method returns a Flow that re-runs its query
 * whenever purchase_returns changes; the rest are one-shot suspending reads sharing only the
 * database passed in.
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
 * Implements PurchaseReturnDao over the given RoomDatabase. It keeps no state beyond the database
 * and two insert adapters, and every call prepares and closes its own statement.
 */
@Suppress("KotlinRedundantDiagnosticSuppress")
class PurchaseReturnDao_Impl(
  __db: RoomDatabase,
) : PurchaseReturnDao {
  /**
   * Source of every connection used below; both the suspending calls and the observing Flow are
   * opened against it.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insert of a return header; it holds the INSERT text for
   * purchase_returns and the order in which fields are bound.
   */
  private val __insertAdapterOfPurchaseReturnEntity: EntityInsertAdapter<PurchaseReturnEntity>

  /**
   * Same role as the header adapter but for purchase_return_lines, reused for every batch passed
   * to insertLines.
   */
  private val __insertAdapterOfPurchaseReturnLineEntity: EntityInsertAdapter<PurchaseReturnLineEntity>
  init {
    this.__db = __db
    // The column list in the INSERT below and the bind indexes must stay in step: placeholder n
    // takes the nth listed column, so adding or reordering a column means changing both the query
    // string and every bind index after it.
    this.__insertAdapterOfPurchaseReturnEntity = object : EntityInsertAdapter<PurchaseReturnEntity>() {
      // OR ABORT makes a constraint violation, for example a duplicate of a unique or primary key,
      // fail the statement with an exception instead of replacing or skipping the row, and the
      // enclosing transaction then rolls back.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `purchase_returns` (`id`,`number`,`invoiceId`,`supplierId`,`returnedAtUtc`,`totalMinor`,`taxMinor`,`refundedMinor`,`supplierReductionMinor`,`accountId`,`voucherId`,`supplierCreditNumber`,`reason`,`userId`,`fingerprint`,`costVarianceMinor`,`retainedPriceMinor`,`supplierCreditDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills the 18 placeholders from one entity. Non-nullable properties are bound directly,
      // while nullable ones are checked first so that a Kotlin null is stored as SQL NULL rather
      // than handed to bindText or bindLong.
      protected override fun bind(statement: SQLiteStatement, entity: PurchaseReturnEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.invoiceId)
        statement.bindText(4, entity.supplierId)
        // Bound as a 64-bit integer, the same value the read queries sort and filter on.
        statement.bindLong(5, entity.returnedAtUtc)
        statement.bindLong(6, entity.totalMinor)
        statement.bindLong(7, entity.taxMinor)
        statement.bindLong(8, entity.refundedMinor)
        statement.bindLong(9, entity.supplierReductionMinor)
        // Copied into a local so the null check and the bind read the same value. accountId,
        // voucherId and supplierCreditDate are the only header fields that take this null branch.
        val _tmpAccountId: String? = entity.accountId
        if (_tmpAccountId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpAccountId)
        }
        val _tmpVoucherId: String? = entity.voucherId
        if (_tmpVoucherId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpVoucherId)
        }
        // Back to non-null text columns; supplierCreditNumber is always bound as text here,
        // whereas supplierCreditDate may be stored as NULL.
        statement.bindText(12, entity.supplierCreditNumber)
        statement.bindText(13, entity.reason)
        statement.bindText(14, entity.userId)
        statement.bindText(15, entity.fingerprint)
        // costVarianceMinor and retainedPriceMinor are bound with bindLong, so the stored values
        // keep the full Long range with no rounding.
        statement.bindLong(16, entity.costVarianceMinor)
        statement.bindLong(17, entity.retainedPriceMinor)
        // Last placeholder, index 18, matching the 18th listed column. A null date is stored as
        // NULL, and the read paths turn it back into null through isNull.
        val _tmpSupplierCreditDate: String? = entity.supplierCreditDate
        if (_tmpSupplierCreditDate == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpSupplierCreditDate)
        }
      }
    }
    // Twelve placeholders for the line table. returnId is bound like any other text, so any rule
    // that a line must point at an existing return is left to the table's schema and is not
    // checked here.
    this.__insertAdapterOfPurchaseReturnLineEntity = object : EntityInsertAdapter<PurchaseReturnLineEntity>() {
      // Same abort-on-conflict rule as the header insert: one conflicting line fails the statement
      // with an exception.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `purchase_return_lines` (`id`,`returnId`,`originalLineId`,`productId`,`productName`,`quantityMilli`,`totalMinor`,`taxMinor`,`bookCostMinor`,`entitledGrossMinor`,`entitledTaxMinor`,`manualUnitGrossMinor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Only manualUnitGrossMinor is nullable among the line fields; the other eleven are bound
      // unconditionally.
      protected override fun bind(statement: SQLiteStatement, entity: PurchaseReturnLineEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.returnId)
        statement.bindText(3, entity.originalLineId)
        statement.bindText(4, entity.productId)
        statement.bindText(5, entity.productName)
        // quantityMilli is bound as a Long, like the amount columns after it.
        statement.bindLong(6, entity.quantityMilli)
        statement.bindLong(7, entity.totalMinor)
        statement.bindLong(8, entity.taxMinor)
        statement.bindLong(9, entity.bookCostMinor)
        statement.bindLong(10, entity.entitledGrossMinor)
        statement.bindLong(11, entity.entitledTaxMinor)
        // A null manualUnitGrossMinor becomes SQL NULL. linesForInvoice maps NULL back to null, so
        // the absence of a value survives the round trip instead of reading back as 0.
        val _tmpManualUnitGrossMinor: Long? = entity.manualUnitGrossMinor
        if (_tmpManualUnitGrossMinor == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpManualUnitGrossMinor)
        }
      }
    }
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the insert uses a writer connection
   * inside a transaction, and an abort from a conflict propagates as an exception with nothing
   * written. The header and its lines are written in separate calls, each in its own transaction.
   * A failure in insertLines therefore does not undo an earlier header insert, unless the caller
   * wraps both calls in one outer transaction.
   */
  public override suspend fun insert(value: PurchaseReturnEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPurchaseReturnEntity.insert(_connection, value)
  }

  /**
   * The adapter prepares the INSERT once and steps it for each element in list order within this
   * single transaction. A conflict on any element rolls back the elements this call already
   * inserted, and an empty list inserts nothing.
   */
  public override suspend fun insertLines(values: List<PurchaseReturnLineEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPurchaseReturnLineEntity.insert(_connection, values)
  }

  /**
   * Returns a Flow that runs the query when collected and again after each write that invalidates
   * purchase_returns. Writes only to purchase_return_lines are not in the watched table list and
   * trigger no new emission.
   */
  public override fun observe(): Flow<List<PurchaseReturnEntity>> {
    // Newest first, with id breaking ties in ascending order so rows with the same timestamp keep
    // a stable order. For example, rows (2000,"b"), (1000,"b") and (1000,"a") come out as
    // (2000,"b"), (1000,"a"), (1000,"b").
    val _sql: String = "SELECT * FROM purchase_returns ORDER BY returnedAtUtc DESC,id"
    // The false argument means each re-run is not wrapped in a transaction; the array names the
    // tables whose changes re-trigger the block.
    return createFlow(__db, false, arrayOf("purchase_returns")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally closes the statement even when a column lookup or a row mapping throws, so a
      // failed run does not leave it open.
      try {
        // Positions are looked up by name rather than assumed from SELECT *, so the mapping holds
        // whatever the physical column order is. A column missing from the result set throws here,
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfRefundedMinor: Int = getColumnIndexOrThrow(_stmt, "refundedMinor")
        val _columnIndexOfSupplierReductionMinor: Int = getColumnIndexOrThrow(_stmt, "supplierReductionMinor")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfSupplierCreditNumber: Int = getColumnIndexOrThrow(_stmt, "supplierCreditNumber")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfCostVarianceMinor: Int = getColumnIndexOrThrow(_stmt, "costVarianceMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt, "retainedPriceMinor")
        val _columnIndexOfSupplierCreditDate: Int = getColumnIndexOrThrow(_stmt, "supplierCreditDate")
        // Starts empty, so a table with no rows emits an empty list rather than null.
        val _result: MutableList<PurchaseReturnEntity> = mutableListOf()
        // step advances one row and returns false after the last one, ending the loop; each pass
        // builds exactly one entity.
        while (_stmt.step()) {
          val _item: PurchaseReturnEntity
          val _tmpId: String
          // Non-null properties are read without an isNull check; only the three nullable columns
          // further down are guarded.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpSupplierId: String
          _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpRefundedMinor: Long
          _tmpRefundedMinor = _stmt.getLong(_columnIndexOfRefundedMinor)
          val _tmpSupplierReductionMinor: Long
          _tmpSupplierReductionMinor = _stmt.getLong(_columnIndexOfSupplierReductionMinor)
          // Checked with isNull first because only that check tells a NULL cell apart from a
          // stored value, which keeps a missing accountId as null.
          val _tmpAccountId: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmpVoucherId: String?
          if (_stmt.isNull(_columnIndexOfVoucherId)) {
            _tmpVoucherId = null
          } else {
            _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          }
          val _tmpSupplierCreditNumber: String
          _tmpSupplierCreditNumber = _stmt.getText(_columnIndexOfSupplierCreditNumber)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpCostVarianceMinor: Long
          _tmpCostVarianceMinor = _stmt.getLong(_columnIndexOfCostVarianceMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpSupplierCreditDate: String?
          if (_stmt.isNull(_columnIndexOfSupplierCreditDate)) {
            _tmpSupplierCreditDate = null
          } else {
            _tmpSupplierCreditDate = _stmt.getText(_columnIndexOfSupplierCreditDate)
          }
          // Arguments are positional and must follow the entity constructor's parameter order.
          // Swapping two neighbours of the same type, such as taxMinor and refundedMinor, would
          // still compile and silently mix the values.
          _item = PurchaseReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpSupplierId,_tmpReturnedAtUtc,_tmpTotalMinor,_tmpTaxMinor,_tmpRefundedMinor,_tmpSupplierReductionMinor,_tmpAccountId,_tmpVoucherId,_tmpSupplierCreditNumber,_tmpReason,_tmpUserId,_tmpFingerprint,_tmpCostVarianceMinor,_tmpRetainedPriceMinor,_tmpSupplierCreditDate)
          _result.add(_item)
        }
        // The block's last expression is its value, so this list becomes the Flow's next emission.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads with isReadOnly true and no transaction, returning the row whose id equals the argument,
   * or null when none matches.
   */
  public override suspend fun find(id: String): PurchaseReturnEntity? {
    val _sql: String = "SELECT * FROM purchase_returns WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The id is bound as a parameter rather than joined into the SQL text, so its characters
        // are matched literally.
        _stmt.bindText(1, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfRefundedMinor: Int = getColumnIndexOrThrow(_stmt, "refundedMinor")
        val _columnIndexOfSupplierReductionMinor: Int = getColumnIndexOrThrow(_stmt, "supplierReductionMinor")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfSupplierCreditNumber: Int = getColumnIndexOrThrow(_stmt, "supplierCreditNumber")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfCostVarianceMinor: Int = getColumnIndexOrThrow(_stmt, "costVarianceMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt, "retainedPriceMinor")
        val _columnIndexOfSupplierCreditDate: Int = getColumnIndexOrThrow(_stmt, "supplierCreditDate")
        val _result: PurchaseReturnEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpSupplierId: String
          _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpRefundedMinor: Long
          _tmpRefundedMinor = _stmt.getLong(_columnIndexOfRefundedMinor)
          val _tmpSupplierReductionMinor: Long
          _tmpSupplierReductionMinor = _stmt.getLong(_columnIndexOfSupplierReductionMinor)
          val _tmpAccountId: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmpVoucherId: String?
          if (_stmt.isNull(_columnIndexOfVoucherId)) {
            _tmpVoucherId = null
          } else {
            _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          }
          val _tmpSupplierCreditNumber: String
          _tmpSupplierCreditNumber = _stmt.getText(_columnIndexOfSupplierCreditNumber)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpCostVarianceMinor: Long
          _tmpCostVarianceMinor = _stmt.getLong(_columnIndexOfCostVarianceMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpSupplierCreditDate: String?
          if (_stmt.isNull(_columnIndexOfSupplierCreditDate)) {
            _tmpSupplierCreditDate = null
          } else {
            _tmpSupplierCreditDate = _stmt.getText(_columnIndexOfSupplierCreditDate)
          }
          _result = PurchaseReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpSupplierId,_tmpReturnedAtUtc,_tmpTotalMinor,_tmpTaxMinor,_tmpRefundedMinor,_tmpSupplierReductionMinor,_tmpAccountId,_tmpVoucherId,_tmpSupplierCreditNumber,_tmpReason,_tmpUserId,_tmpFingerprint,_tmpCostVarianceMinor,_tmpRetainedPriceMinor,_tmpSupplierCreditDate)
        } else {
          // No row means no match, which gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every return recorded against one invoice, oldest first with id as the tie-break; an
   * invoice with no returns yields an empty list.
   */
  public override suspend fun forInvoice(id: String): List<PurchaseReturnEntity> {
    // Sorts ascending, the reverse of observe: returns at 1000 and 2000 come back as 1000 then
    // 2000.
    val _sql: String = "SELECT * FROM purchase_returns WHERE invoiceId=? ORDER BY returnedAtUtc,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binds the invoice id, not a return id, into the single placeholder of the WHERE clause.
        _stmt.bindText(1, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfRefundedMinor: Int = getColumnIndexOrThrow(_stmt, "refundedMinor")
        val _columnIndexOfSupplierReductionMinor: Int = getColumnIndexOrThrow(_stmt, "supplierReductionMinor")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfSupplierCreditNumber: Int = getColumnIndexOrThrow(_stmt, "supplierCreditNumber")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfCostVarianceMinor: Int = getColumnIndexOrThrow(_stmt, "costVarianceMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt, "retainedPriceMinor")
        val _columnIndexOfSupplierCreditDate: Int = getColumnIndexOrThrow(_stmt, "supplierCreditDate")
        // Filled in query order, so the sequence follows the ORDER BY above.
        val _result: MutableList<PurchaseReturnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PurchaseReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpSupplierId: String
          _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpRefundedMinor: Long
          _tmpRefundedMinor = _stmt.getLong(_columnIndexOfRefundedMinor)
          val _tmpSupplierReductionMinor: Long
          _tmpSupplierReductionMinor = _stmt.getLong(_columnIndexOfSupplierReductionMinor)
          val _tmpAccountId: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmpVoucherId: String?
          if (_stmt.isNull(_columnIndexOfVoucherId)) {
            _tmpVoucherId = null
          } else {
            _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          }
          val _tmpSupplierCreditNumber: String
          _tmpSupplierCreditNumber = _stmt.getText(_columnIndexOfSupplierCreditNumber)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpCostVarianceMinor: Long
          _tmpCostVarianceMinor = _stmt.getLong(_columnIndexOfCostVarianceMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpSupplierCreditDate: String?
          if (_stmt.isNull(_columnIndexOfSupplierCreditDate)) {
            _tmpSupplierCreditDate = null
          } else {
            _tmpSupplierCreditDate = _stmt.getText(_columnIndexOfSupplierCreditDate)
          }
          // Same positional construction as in the other readers. Any change to the entity's
          // fields must be mirrored in all five methods here that build a PurchaseReturnEntity and
          // in the insert adapter.
          _item = PurchaseReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpSupplierId,_tmpReturnedAtUtc,_tmpTotalMinor,_tmpTaxMinor,_tmpRefundedMinor,_tmpSupplierReductionMinor,_tmpAccountId,_tmpVoucherId,_tmpSupplierCreditNumber,_tmpReason,_tmpUserId,_tmpFingerprint,_tmpCostVarianceMinor,_tmpRetainedPriceMinor,_tmpSupplierCreditDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects the lines of every return whose invoiceId matches, however many returns the invoice
   * has. The inner join leaves out lines whose returnId has no matching return row.
   */
  public override suspend fun linesForInvoice(id: String): List<PurchaseReturnLineEntity> {
    // Only l.* is selected, so names such as id, totalMinor and taxMinor resolve to the line's
    // columns; selecting r's columns too would put a second set of those names into the result.
    // There is no ORDER BY, so the line order is whatever SQLite produces.
    val _sql: String = "SELECT l.* FROM purchase_return_lines l JOIN purchase_returns r ON r.id=l.returnId WHERE r.invoiceId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bound value filters on the parent return's invoiceId; the lines themselves carry no
        // invoice column.
        _stmt.bindText(1, id)
        // These indexes refer to the joined result set, which holds only line columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReturnId: Int = getColumnIndexOrThrow(_stmt, "returnId")
        val _columnIndexOfOriginalLineId: Int = getColumnIndexOrThrow(_stmt, "originalLineId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "quantityMilli")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfBookCostMinor: Int = getColumnIndexOrThrow(_stmt, "bookCostMinor")
        val _columnIndexOfEntitledGrossMinor: Int = getColumnIndexOrThrow(_stmt, "entitledGrossMinor")
        val _columnIndexOfEntitledTaxMinor: Int = getColumnIndexOrThrow(_stmt, "entitledTaxMinor")
        val _columnIndexOfManualUnitGrossMinor: Int = getColumnIndexOrThrow(_stmt, "manualUnitGrossMinor")
        // An invoice without returns, or whose returns have no lines, yields an empty list.
        val _result: MutableList<PurchaseReturnLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PurchaseReturnLineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpReturnId: String
          _tmpReturnId = _stmt.getText(_columnIndexOfReturnId)
          val _tmpOriginalLineId: String
          _tmpOriginalLineId = _stmt.getText(_columnIndexOfOriginalLineId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpProductName: String
          _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(_columnIndexOfQuantityMilli)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpBookCostMinor: Long
          _tmpBookCostMinor = _stmt.getLong(_columnIndexOfBookCostMinor)
          val _tmpEntitledGrossMinor: Long
          _tmpEntitledGrossMinor = _stmt.getLong(_columnIndexOfEntitledGrossMinor)
          val _tmpEntitledTaxMinor: Long
          _tmpEntitledTaxMinor = _stmt.getLong(_columnIndexOfEntitledTaxMinor)
          // A NULL here comes back as null rather than 0, keeping a missing manualUnitGrossMinor
          // distinct from an explicit zero.
          val _tmpManualUnitGrossMinor: Long?
          if (_stmt.isNull(_columnIndexOfManualUnitGrossMinor)) {
            _tmpManualUnitGrossMinor = null
          } else {
            _tmpManualUnitGrossMinor = _stmt.getLong(_columnIndexOfManualUnitGrossMinor)
          }
          // Positional arguments follow the same twelve-column order that the line insert adapter
          // binds.
          _item = PurchaseReturnLineEntity(_tmpId,_tmpReturnId,_tmpOriginalLineId,_tmpProductId,_tmpProductName,_tmpQuantityMilli,_tmpTotalMinor,_tmpTaxMinor,_tmpBookCostMinor,_tmpEntitledGrossMinor,_tmpEntitledTaxMinor,_tmpManualUnitGrossMinor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rows whose returnedAtUtc lies in a half-open range, from inclusive and until
   * exclusive, oldest first. With from=1000 and until=2000, a row at 1000 is included and one at
   * 2000 is not. Adjacent ranges such as [1000,2000) and [2000,3000) therefore cover each
   * timestamp once, and until less than or equal to from yields an empty list.
   */
  public override suspend fun between(from: Long, until: Long): List<PurchaseReturnEntity> {
    val _sql: String = "SELECT * FROM purchase_returns WHERE returnedAtUtc>=? AND returnedAtUtc<? ORDER BY returnedAtUtc,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are bound by position: index 1 is the lower bound and index 2 the upper,
        // matching the order of the question marks in the query.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfRefundedMinor: Int = getColumnIndexOrThrow(_stmt, "refundedMinor")
        val _columnIndexOfSupplierReductionMinor: Int = getColumnIndexOrThrow(_stmt, "supplierReductionMinor")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfSupplierCreditNumber: Int = getColumnIndexOrThrow(_stmt, "supplierCreditNumber")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfCostVarianceMinor: Int = getColumnIndexOrThrow(_stmt, "costVarianceMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt, "retainedPriceMinor")
        val _columnIndexOfSupplierCreditDate: Int = getColumnIndexOrThrow(_stmt, "supplierCreditDate")
        // Filled oldest first; an empty range gives an empty list.
        val _result: MutableList<PurchaseReturnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PurchaseReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpSupplierId: String
          _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpRefundedMinor: Long
          _tmpRefundedMinor = _stmt.getLong(_columnIndexOfRefundedMinor)
          val _tmpSupplierReductionMinor: Long
          _tmpSupplierReductionMinor = _stmt.getLong(_columnIndexOfSupplierReductionMinor)
          val _tmpAccountId: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmpVoucherId: String?
          if (_stmt.isNull(_columnIndexOfVoucherId)) {
            _tmpVoucherId = null
          } else {
            _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          }
          val _tmpSupplierCreditNumber: String
          _tmpSupplierCreditNumber = _stmt.getText(_columnIndexOfSupplierCreditNumber)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpCostVarianceMinor: Long
          _tmpCostVarianceMinor = _stmt.getLong(_columnIndexOfCostVarianceMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpSupplierCreditDate: String?
          if (_stmt.isNull(_columnIndexOfSupplierCreditDate)) {
            _tmpSupplierCreditDate = null
          } else {
            _tmpSupplierCreditDate = _stmt.getText(_columnIndexOfSupplierCreditDate)
          }
          _item = PurchaseReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpSupplierId,_tmpReturnedAtUtc,_tmpTotalMinor,_tmpTaxMinor,_tmpRefundedMinor,_tmpSupplierReductionMinor,_tmpAccountId,_tmpVoucherId,_tmpSupplierCreditNumber,_tmpReason,_tmpUserId,_tmpFingerprint,_tmpCostVarianceMinor,_tmpRetainedPriceMinor,_tmpSupplierCreditDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the whole table with no filter and no ORDER BY, so the query defines no row order and
   * callers needing a sequence must sort. The full list is held in memory at once.
   */
  public override suspend fun all(): List<PurchaseReturnEntity> {
    val _sql: String = "SELECT * FROM purchase_returns"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfRefundedMinor: Int = getColumnIndexOrThrow(_stmt, "refundedMinor")
        val _columnIndexOfSupplierReductionMinor: Int = getColumnIndexOrThrow(_stmt, "supplierReductionMinor")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfSupplierCreditNumber: Int = getColumnIndexOrThrow(_stmt, "supplierCreditNumber")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfCostVarianceMinor: Int = getColumnIndexOrThrow(_stmt, "costVarianceMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt, "retainedPriceMinor")
        val _columnIndexOfSupplierCreditDate: Int = getColumnIndexOrThrow(_stmt, "supplierCreditDate")
        // An empty table gives an empty list.
        val _result: MutableList<PurchaseReturnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PurchaseReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpSupplierId: String
          _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpRefundedMinor: Long
          _tmpRefundedMinor = _stmt.getLong(_columnIndexOfRefundedMinor)
          val _tmpSupplierReductionMinor: Long
          _tmpSupplierReductionMinor = _stmt.getLong(_columnIndexOfSupplierReductionMinor)
          val _tmpAccountId: String?
          if (_stmt.isNull(_columnIndexOfAccountId)) {
            _tmpAccountId = null
          } else {
            _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          }
          val _tmpVoucherId: String?
          if (_stmt.isNull(_columnIndexOfVoucherId)) {
            _tmpVoucherId = null
          } else {
            _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          }
          val _tmpSupplierCreditNumber: String
          _tmpSupplierCreditNumber = _stmt.getText(_columnIndexOfSupplierCreditNumber)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpCostVarianceMinor: Long
          _tmpCostVarianceMinor = _stmt.getLong(_columnIndexOfCostVarianceMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpSupplierCreditDate: String?
          if (_stmt.isNull(_columnIndexOfSupplierCreditDate)) {
            _tmpSupplierCreditDate = null
          } else {
            _tmpSupplierCreditDate = _stmt.getText(_columnIndexOfSupplierCreditDate)
          }
          _item = PurchaseReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpSupplierId,_tmpReturnedAtUtc,_tmpTotalMinor,_tmpTaxMinor,_tmpRefundedMinor,_tmpSupplierReductionMinor,_tmpAccountId,_tmpVoucherId,_tmpSupplierCreditNumber,_tmpReason,_tmpUserId,_tmpFingerprint,_tmpCostVarianceMinor,_tmpRetainedPriceMinor,_tmpSupplierCreditDate)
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
     * Returns an empty list because every column is bound and read as plain text or integers, so
     * this DAO needs no type converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
