/*
 * Stores sales returns, their lines and their refund payments in three SQLite tables through Room,
 * and reads them back as entity objects. Writes go through three insert adapters built once in
 * init, each binding entity fields to numbered placeholders and running inside a write transaction
 * opened by performSuspending. Reads prepare a SELECT, resolve every column position by name once,
 * then step through the rows and copy each column into a positional entity constructor, closing
 * the statement in a finally block. Lines and payments point at their return through returnId, so
 * the invoice-wide lookups join back to sales_returns on invoiceId. Each insert call runs in its
 * own transaction, so a header and its lines written by separate calls commit separately unless
 * the caller wraps them in a wider transaction. Only observe returns a Flow that re-runs on
 * change; every other method is a suspend call that runs its query once.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements SalesReturnDao over a single RoomDatabase: the three insert adapters and every query
 * share that database, and the annotation only silences unchecked-cast and deprecation warnings in
 * the class body.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SalesReturnDao_Impl(
  __db: RoomDatabase,
) : SalesReturnDao {
  /**
   * The database every method runs against; performSuspending and createFlow take it to get a
   * connection and, for the insert methods, a transaction around the block.
   */
  private val __db: RoomDatabase

  /**
   * Writes rows into sales_returns. It is built once in init and reused by every insert call, so
   * its SQL text and bind order are fixed for the life of this object.
   */
  private val __insertAdapterOfSalesReturnEntity: EntityInsertAdapter<SalesReturnEntity>

  /**
   * Writes rows into sales_return_lines. insertLines hands it a whole list, and it binds and steps
   * each element in turn on the connection it is given.
   */
  private val __insertAdapterOfSalesReturnLineEntity: EntityInsertAdapter<SalesReturnLineEntity>

  /**
   * Writes rows into sales_return_payments, used only by insertPayments, with the same reuse and
   * bind rules as the other two adapters.
   */
  private val __insertAdapterOfSalesReturnPaymentEntity:
      EntityInsertAdapter<SalesReturnPaymentEntity>
  /**
   * The database is assigned before the adapters are built. The adapters keep no database
   * reference of their own: each insert call passes them the connection that performSuspending
   * opened.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSalesReturnEntity = object : EntityInsertAdapter<SalesReturnEntity>() {
      // INSERT OR ABORT makes a row that breaks a table constraint fail the statement with an
      // exception instead of replacing or skipping the existing row. The 21 names in the column
      // list line up one for one with the 21 placeholders and with the 21 bind positions below.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sales_returns` (`id`,`number`,`invoiceId`,`returnedAtUtc`,`shiftId`,`userId`,`netMinor`,`taxMinor`,`grossMinor`,`roundingMinor`,`costMinor`,`discountMinor`,`debtReductionMinor`,`retainedPriceMinor`,`restoredPoints`,`reversedUnits`,`reversedPoints`,`reason`,`fingerprint`,`fiscalDocumentId`,`allQuantitiesReturned`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills the placeholders by 1-based position in the same order as the column list. Adding or
      // moving a column means shifting every later index. SQLite accepts a Long or text value in
      // most columns, so a misplaced index usually stores the value in the wrong column without
      // raising any error.
      protected override fun bind(statement: SQLiteStatement, entity: SalesReturnEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.invoiceId)
        statement.bindLong(4, entity.returnedAtUtc)
        statement.bindText(5, entity.shiftId)
        statement.bindText(6, entity.userId)
        statement.bindLong(7, entity.netMinor)
        statement.bindLong(8, entity.taxMinor)
        statement.bindLong(9, entity.grossMinor)
        statement.bindLong(10, entity.roundingMinor)
        statement.bindLong(11, entity.costMinor)
        statement.bindLong(12, entity.discountMinor)
        statement.bindLong(13, entity.debtReductionMinor)
        statement.bindLong(14, entity.retainedPriceMinor)
        statement.bindLong(15, entity.restoredPoints)
        statement.bindLong(16, entity.reversedUnits)
        statement.bindLong(17, entity.reversedPoints)
        statement.bindText(18, entity.reason)
        statement.bindText(19, entity.fingerprint)
        // fiscalDocumentId is the only nullable field of a return. bindText takes a non-null
        // String, so a null is bound explicitly as SQL NULL, and the readers below turn NULL back
        // into Kotlin null.
        val _tmpFiscalDocumentId: String? = entity.fiscalDocumentId
        if (_tmpFiscalDocumentId == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpFiscalDocumentId)
        }
        // SQLite has no boolean column type, so the flag is stored as 1 for true and 0 for false.
        // The readers treat any non-zero value as true.
        val _tmp: Int = if (entity.allQuantitiesReturned) 1 else 0
        statement.bindLong(21, _tmp.toLong())
      }
    }
    this.__insertAdapterOfSalesReturnLineEntity = object :
        EntityInsertAdapter<SalesReturnLineEntity>() {
      // Eighteen columns and eighteen placeholders. Every field except manualUnitGrossMinor is
      // bound as a non-null value, and the same ABORT-on-conflict rule as for the header row
      // applies to each line.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sales_return_lines` (`id`,`returnId`,`originalLineId`,`productId`,`nameAr`,`nameEn`,`quantityMilli`,`stockMilli`,`costMinor`,`netMinor`,`taxMinor`,`grossMinor`,`entitledNetMinor`,`entitledTaxMinor`,`entitledGrossMinor`,`discountMinor`,`manualUnitGrossMinor`,`snapshotJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Uses the same positional scheme as the header adapter. The Milli and Minor quantities are
      // bound as Long integers exactly as the entity holds them, with no scaling or rounding on
      // the way into the table.
      protected override fun bind(statement: SQLiteStatement, entity: SalesReturnLineEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.returnId)
        statement.bindText(3, entity.originalLineId)
        statement.bindText(4, entity.productId)
        statement.bindText(5, entity.nameAr)
        statement.bindText(6, entity.nameEn)
        statement.bindLong(7, entity.quantityMilli)
        statement.bindLong(8, entity.stockMilli)
        statement.bindLong(9, entity.costMinor)
        statement.bindLong(10, entity.netMinor)
        statement.bindLong(11, entity.taxMinor)
        statement.bindLong(12, entity.grossMinor)
        statement.bindLong(13, entity.entitledNetMinor)
        statement.bindLong(14, entity.entitledTaxMinor)
        statement.bindLong(15, entity.entitledGrossMinor)
        statement.bindLong(16, entity.discountMinor)
        // manualUnitGrossMinor is optional. A null is written as NULL rather than 0, and the
        // readers map NULL back to null, so a missing value and an amount of zero stay
        // distinguishable after a round trip.
        val _tmpManualUnitGrossMinor: Long? = entity.manualUnitGrossMinor
        if (_tmpManualUnitGrossMinor == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpManualUnitGrossMinor)
        }
        // snapshotJson is stored as plain text; nothing in this class parses, validates or trims
        // it, so whatever string the entity carries is written as is.
        statement.bindText(18, entity.snapshotJson)
      }
    }
    this.__insertAdapterOfSalesReturnPaymentEntity = object :
        EntityInsertAdapter<SalesReturnPaymentEntity>() {
      // Eight columns and eight placeholders. The last two columns, collectionKey and entryId, are
      // the only nullable ones in the payments table.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sales_return_payments` (`id`,`returnId`,`sourceKey`,`accountId`,`method`,`amountMinor`,`collectionKey`,`entryId`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds the payment fields by position in column-list order; method is stored as the
      // entity's String as is, and amountMinor as a Long.
      protected override fun bind(statement: SQLiteStatement, entity: SalesReturnPaymentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.returnId)
        statement.bindText(3, entity.sourceKey)
        statement.bindText(4, entity.accountId)
        statement.bindText(5, entity.method)
        statement.bindLong(6, entity.amountMinor)
        // A payment stored with a NULL collectionKey is never counted by collectionRefunded,
        // because `collectionKey=?` compared with NULL is never true in SQL.
        val _tmpCollectionKey: String? = entity.collectionKey
        if (_tmpCollectionKey == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCollectionKey)
        }
        // entryId gets the same null handling as collectionKey: null is bound as NULL, and a value
        // is bound as text.
        val _tmpEntryId: String? = entity.entryId
        if (_tmpEntryId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpEntryId)
        }
      }
    }
  }

  /**
   * performSuspending(db, false, true) opens a writable connection inside a transaction. If INSERT
   * OR ABORT fails, the exception leaves the block, the transaction rolls back and the exception
   * reaches the caller of insert.
   */
  public override suspend fun insert(value: SalesReturnEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSalesReturnEntity.insert(_connection, value)
  }

  /**
   * The adapter prepares the INSERT once and then binds and steps it for each element. The whole
   * list shares one transaction, so a constraint failure on the third line also undoes the first
   * two. An empty list writes nothing and returns normally.
   */
  public override suspend fun insertLines(values: List<SalesReturnLineEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSalesReturnLineEntity.insert(_connection, values)
  }

  /**
   * Payments go in as one batch under one transaction. Either every element of the list is stored
   * or, if any element fails its constraints, none of them are.
   */
  public override suspend fun insertPayments(values: List<SalesReturnPaymentEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSalesReturnPaymentEntity.insert(_connection, values)
  }

  /**
   * Returns a Flow of every stored return. Collecting it runs the query at once and runs it again
   * after later changes, so a screen that collects it sees new returns without polling.
   */
  public override fun observe(): Flow<List<SalesReturnEntity>> {
    // Newest return first; returns with the same returnedAtUtc are ordered by id ascending. For
    // example, rows (600,"c"), (500,"b") and (500,"a") come out as c, a, b.
    val _sql: String = "SELECT * FROM sales_returns ORDER BY returnedAtUtc DESC,id"
    // createFlow(db, false, ["sales_returns"]) re-runs the block whenever sales_returns is
    // invalidated by a committed write. Only that table is listed, so inserting lines or payments
    // alone does not cause a new emission.
    return createFlow(__db, false, arrayOf("sales_returns")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement on every path, including when a column
      // lookup or a row read throws partway through.
      try {
        // Column positions are looked up by name once per run, not once per row.
        // getColumnIndexOrThrow throws when a name is missing from the result, so a renamed or
        // dropped column fails loudly here instead of being read from the wrong position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfDebtReductionMinor: Int = getColumnIndexOrThrow(_stmt,
            "debtReductionMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt,
            "retainedPriceMinor")
        val _columnIndexOfRestoredPoints: Int = getColumnIndexOrThrow(_stmt, "restoredPoints")
        val _columnIndexOfReversedUnits: Int = getColumnIndexOrThrow(_stmt, "reversedUnits")
        val _columnIndexOfReversedPoints: Int = getColumnIndexOrThrow(_stmt, "reversedPoints")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFiscalDocumentId: Int = getColumnIndexOrThrow(_stmt, "fiscalDocumentId")
        val _columnIndexOfAllQuantitiesReturned: Int = getColumnIndexOrThrow(_stmt,
            "allQuantitiesReturned")
        // The list starts empty, so a table with no rows yields an empty list rather than null.
        val _result: MutableList<SalesReturnEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop.
        // Each pass builds a new entity from the current row only.
        while (_stmt.step()) {
          val _item: SalesReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpDebtReductionMinor: Long
          _tmpDebtReductionMinor = _stmt.getLong(_columnIndexOfDebtReductionMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpRestoredPoints: Long
          _tmpRestoredPoints = _stmt.getLong(_columnIndexOfRestoredPoints)
          val _tmpReversedUnits: Long
          _tmpReversedUnits = _stmt.getLong(_columnIndexOfReversedUnits)
          val _tmpReversedPoints: Long
          _tmpReversedPoints = _stmt.getLong(_columnIndexOfReversedPoints)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          // The NULL check comes before the read, so a NULL fiscalDocumentId becomes Kotlin null.
          // The non-null columns above are read directly, on the expectation that they always hold
          // a value.
          val _tmpFiscalDocumentId: String?
          if (_stmt.isNull(_columnIndexOfFiscalDocumentId)) {
            _tmpFiscalDocumentId = null
          } else {
            _tmpFiscalDocumentId = _stmt.getText(_columnIndexOfFiscalDocumentId)
          }
          val _tmpAllQuantitiesReturned: Boolean
          val _tmp: Int
          // The stored flag is read as a Long and compared with zero: 1 gives true, 0 gives false,
          // and any other stored number also gives true.
          _tmp = _stmt.getLong(_columnIndexOfAllQuantitiesReturned).toInt()
          _tmpAllQuantitiesReturned = _tmp != 0
          // The constructor is called positionally, so the arguments must follow its parameter
          // order. Swapping two String or two Long arguments still compiles and would silently
          // exchange the fields.
          _item = SalesReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpReturnedAtUtc,_tmpShiftId,_tmpUserId,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpRoundingMinor,_tmpCostMinor,_tmpDiscountMinor,_tmpDebtReductionMinor,_tmpRetainedPriceMinor,_tmpRestoredPoints,_tmpReversedUnits,_tmpReversedPoints,_tmpReason,_tmpFingerprint,_tmpFiscalDocumentId,_tmpAllQuantitiesReturned)
          _result.add(_item)
        }
        // As the last expression of the try block, the list is the block's value, and createFlow
        // emits it as one item of the Flow.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every return in one read with no filter and no ORDER BY, so the rows come back in
   * whatever order SQLite produces. A caller that needs a stable order has to sort the result
   * itself.
   */
  public override suspend fun all(): List<SalesReturnEntity> {
    val _sql: String = "SELECT * FROM sales_returns"
    // performSuspending(db, true, false) asks for a read-only connection without a transaction,
    // because the block only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfDebtReductionMinor: Int = getColumnIndexOrThrow(_stmt,
            "debtReductionMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt,
            "retainedPriceMinor")
        val _columnIndexOfRestoredPoints: Int = getColumnIndexOrThrow(_stmt, "restoredPoints")
        val _columnIndexOfReversedUnits: Int = getColumnIndexOrThrow(_stmt, "reversedUnits")
        val _columnIndexOfReversedPoints: Int = getColumnIndexOrThrow(_stmt, "reversedPoints")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFiscalDocumentId: Int = getColumnIndexOrThrow(_stmt, "fiscalDocumentId")
        val _columnIndexOfAllQuantitiesReturned: Int = getColumnIndexOrThrow(_stmt,
            "allQuantitiesReturned")
        // Stays empty when the table is empty; the mapping loop below is the same one observe
        // uses, with the same NULL and boolean handling.
        val _result: MutableList<SalesReturnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpDebtReductionMinor: Long
          _tmpDebtReductionMinor = _stmt.getLong(_columnIndexOfDebtReductionMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpRestoredPoints: Long
          _tmpRestoredPoints = _stmt.getLong(_columnIndexOfRestoredPoints)
          val _tmpReversedUnits: Long
          _tmpReversedUnits = _stmt.getLong(_columnIndexOfReversedUnits)
          val _tmpReversedPoints: Long
          _tmpReversedPoints = _stmt.getLong(_columnIndexOfReversedPoints)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFiscalDocumentId: String?
          if (_stmt.isNull(_columnIndexOfFiscalDocumentId)) {
            _tmpFiscalDocumentId = null
          } else {
            _tmpFiscalDocumentId = _stmt.getText(_columnIndexOfFiscalDocumentId)
          }
          val _tmpAllQuantitiesReturned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllQuantitiesReturned).toInt()
          _tmpAllQuantitiesReturned = _tmp != 0
          // Each row becomes its own entity instance, and all of them are appended in the order
          // SQLite returned them.
          _item = SalesReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpReturnedAtUtc,_tmpShiftId,_tmpUserId,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpRoundingMinor,_tmpCostMinor,_tmpDiscountMinor,_tmpDebtReductionMinor,_tmpRetainedPriceMinor,_tmpRestoredPoints,_tmpReversedUnits,_tmpReversedPoints,_tmpReason,_tmpFingerprint,_tmpFiscalDocumentId,_tmpAllQuantitiesReturned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the return whose id equals the argument, or null when there is none. It reads at most
   * one row from the result.
   */
  public override suspend fun find(id: String): SalesReturnEntity? {
    // The single placeholder receives the id, which is bound as a parameter and never inserted
    // into the SQL text.
    val _sql: String = "SELECT * FROM sales_returns WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter indexes in SQLite start at 1, unlike result-column indexes, which start at 0.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The columns are resolved even when no row will match, so a schema mismatch throws here
        // whether or not the id exists.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfDebtReductionMinor: Int = getColumnIndexOrThrow(_stmt,
            "debtReductionMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt,
            "retainedPriceMinor")
        val _columnIndexOfRestoredPoints: Int = getColumnIndexOrThrow(_stmt, "restoredPoints")
        val _columnIndexOfReversedUnits: Int = getColumnIndexOrThrow(_stmt, "reversedUnits")
        val _columnIndexOfReversedPoints: Int = getColumnIndexOrThrow(_stmt, "reversedPoints")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFiscalDocumentId: Int = getColumnIndexOrThrow(_stmt, "fiscalDocumentId")
        val _columnIndexOfAllQuantitiesReturned: Int = getColumnIndexOrThrow(_stmt,
            "allQuantitiesReturned")
        // The result is decided by one call to step: if a first row exists, it is mapped;
        // otherwise the result is null. Any further matching rows would not be read.
        val _result: SalesReturnEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpDebtReductionMinor: Long
          _tmpDebtReductionMinor = _stmt.getLong(_columnIndexOfDebtReductionMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpRestoredPoints: Long
          _tmpRestoredPoints = _stmt.getLong(_columnIndexOfRestoredPoints)
          val _tmpReversedUnits: Long
          _tmpReversedUnits = _stmt.getLong(_columnIndexOfReversedUnits)
          val _tmpReversedPoints: Long
          _tmpReversedPoints = _stmt.getLong(_columnIndexOfReversedPoints)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFiscalDocumentId: String?
          if (_stmt.isNull(_columnIndexOfFiscalDocumentId)) {
            _tmpFiscalDocumentId = null
          } else {
            _tmpFiscalDocumentId = _stmt.getText(_columnIndexOfFiscalDocumentId)
          }
          val _tmpAllQuantitiesReturned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllQuantitiesReturned).toInt()
          _tmpAllQuantitiesReturned = _tmp != 0
          // Builds the single result from the first matching row, with the same positional
          // argument order as the list readers.
          _result =
              SalesReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpReturnedAtUtc,_tmpShiftId,_tmpUserId,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpRoundingMinor,_tmpCostMinor,_tmpDiscountMinor,_tmpDebtReductionMinor,_tmpRetainedPriceMinor,_tmpRestoredPoints,_tmpReversedUnits,_tmpReversedPoints,_tmpReason,_tmpFingerprint,_tmpFiscalDocumentId,_tmpAllQuantitiesReturned)
        } else {
          // No matching id gives null rather than an exception, so callers must handle a missing
          // return themselves.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every return recorded against one invoice, oldest first, so a caller can go through them
   * in the order they happened.
   */
  public override suspend fun forInvoice(id: String): List<SalesReturnEntity> {
    // Sorted by returnedAtUtc ascending with id as tie-break, the reverse of observe's time order.
    // Rows (300,"b"), (100,"x") and (300,"a") come out as x, a, b.
    val _sql: String = "SELECT * FROM sales_returns WHERE invoiceId=? ORDER BY returnedAtUtc,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parameter named id is matched against invoiceId, not against the return's own id
        // column.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfDebtReductionMinor: Int = getColumnIndexOrThrow(_stmt,
            "debtReductionMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt,
            "retainedPriceMinor")
        val _columnIndexOfRestoredPoints: Int = getColumnIndexOrThrow(_stmt, "restoredPoints")
        val _columnIndexOfReversedUnits: Int = getColumnIndexOrThrow(_stmt, "reversedUnits")
        val _columnIndexOfReversedPoints: Int = getColumnIndexOrThrow(_stmt, "reversedPoints")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFiscalDocumentId: Int = getColumnIndexOrThrow(_stmt, "fiscalDocumentId")
        val _columnIndexOfAllQuantitiesReturned: Int = getColumnIndexOrThrow(_stmt,
            "allQuantitiesReturned")
        // An invoice with no returns gives an empty list.
        val _result: MutableList<SalesReturnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpDebtReductionMinor: Long
          _tmpDebtReductionMinor = _stmt.getLong(_columnIndexOfDebtReductionMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpRestoredPoints: Long
          _tmpRestoredPoints = _stmt.getLong(_columnIndexOfRestoredPoints)
          val _tmpReversedUnits: Long
          _tmpReversedUnits = _stmt.getLong(_columnIndexOfReversedUnits)
          val _tmpReversedPoints: Long
          _tmpReversedPoints = _stmt.getLong(_columnIndexOfReversedPoints)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFiscalDocumentId: String?
          if (_stmt.isNull(_columnIndexOfFiscalDocumentId)) {
            _tmpFiscalDocumentId = null
          } else {
            _tmpFiscalDocumentId = _stmt.getText(_columnIndexOfFiscalDocumentId)
          }
          val _tmpAllQuantitiesReturned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllQuantitiesReturned).toInt()
          _tmpAllQuantitiesReturned = _tmp != 0
          _item = SalesReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpReturnedAtUtc,_tmpShiftId,_tmpUserId,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpRoundingMinor,_tmpCostMinor,_tmpDiscountMinor,_tmpDebtReductionMinor,_tmpRetainedPriceMinor,_tmpRestoredPoints,_tmpReversedUnits,_tmpReversedPoints,_tmpReason,_tmpFingerprint,_tmpFiscalDocumentId,_tmpAllQuantitiesReturned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects the lines of every return that belongs to the given invoice, across all of its
   * returns, in one query.
   */
  public override suspend fun invoiceLines(id: String): List<SalesReturnLineEntity> {
    // Selecting `l.*` keeps only the line columns. Both tables have columns such as id, netMinor
    // and costMinor, so the name lookups below refer to the line's values, not the return's. The
    // inner join drops any line whose returnId matches no stored return, and with no ORDER BY the
    // row order is unspecified.
    val _sql: String =
        "SELECT l.* FROM sales_return_lines l JOIN sales_returns r ON r.id=l.returnId WHERE r.invoiceId=?"
    // This runs as a plain read-only query without a transaction, so it sees whatever is committed
    // when it runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The id column here is the line's own id, because of `l.*`; the parent return id is read
        // from returnId.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReturnId: Int = getColumnIndexOrThrow(_stmt, "returnId")
        val _columnIndexOfOriginalLineId: Int = getColumnIndexOrThrow(_stmt, "originalLineId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "quantityMilli")
        val _columnIndexOfStockMilli: Int = getColumnIndexOrThrow(_stmt, "stockMilli")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfEntitledNetMinor: Int = getColumnIndexOrThrow(_stmt, "entitledNetMinor")
        val _columnIndexOfEntitledTaxMinor: Int = getColumnIndexOrThrow(_stmt, "entitledTaxMinor")
        val _columnIndexOfEntitledGrossMinor: Int = getColumnIndexOrThrow(_stmt,
            "entitledGrossMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfManualUnitGrossMinor: Int = getColumnIndexOrThrow(_stmt,
            "manualUnitGrossMinor")
        val _columnIndexOfSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "snapshotJson")
        // An invoice without returns, or with returns that have no lines, gives an empty list.
        val _result: MutableList<SalesReturnLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesReturnLineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpReturnId: String
          _tmpReturnId = _stmt.getText(_columnIndexOfReturnId)
          val _tmpOriginalLineId: String
          _tmpOriginalLineId = _stmt.getText(_columnIndexOfOriginalLineId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(_columnIndexOfQuantityMilli)
          val _tmpStockMilli: Long
          _tmpStockMilli = _stmt.getLong(_columnIndexOfStockMilli)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpEntitledNetMinor: Long
          _tmpEntitledNetMinor = _stmt.getLong(_columnIndexOfEntitledNetMinor)
          val _tmpEntitledTaxMinor: Long
          _tmpEntitledTaxMinor = _stmt.getLong(_columnIndexOfEntitledTaxMinor)
          val _tmpEntitledGrossMinor: Long
          _tmpEntitledGrossMinor = _stmt.getLong(_columnIndexOfEntitledGrossMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpManualUnitGrossMinor: Long?
          if (_stmt.isNull(_columnIndexOfManualUnitGrossMinor)) {
            _tmpManualUnitGrossMinor = null
          } else {
            _tmpManualUnitGrossMinor = _stmt.getLong(_columnIndexOfManualUnitGrossMinor)
          }
          val _tmpSnapshotJson: String
          _tmpSnapshotJson = _stmt.getText(_columnIndexOfSnapshotJson)
          // The line constructor takes eighteen positional arguments in the same sequence as the
          // INSERT column list of the line adapter.
          _item = SalesReturnLineEntity(_tmpId,_tmpReturnId,_tmpOriginalLineId,_tmpProductId,_tmpNameAr,_tmpNameEn,_tmpQuantityMilli,_tmpStockMilli,_tmpCostMinor,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpEntitledNetMinor,_tmpEntitledTaxMinor,_tmpEntitledGrossMinor,_tmpDiscountMinor,_tmpManualUnitGrossMinor,_tmpSnapshotJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the lines of one return, selected by returnId.
   */
  public override suspend fun lines(id: String): List<SalesReturnLineEntity> {
    // Ordered by id so repeated calls list the same return's lines in the same sequence.
    val _sql: String = "SELECT * FROM sales_return_lines WHERE returnId=? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parameter id is matched against returnId, the parent return's id, not against the
        // line id.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReturnId: Int = getColumnIndexOrThrow(_stmt, "returnId")
        val _columnIndexOfOriginalLineId: Int = getColumnIndexOrThrow(_stmt, "originalLineId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "quantityMilli")
        val _columnIndexOfStockMilli: Int = getColumnIndexOrThrow(_stmt, "stockMilli")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfEntitledNetMinor: Int = getColumnIndexOrThrow(_stmt, "entitledNetMinor")
        val _columnIndexOfEntitledTaxMinor: Int = getColumnIndexOrThrow(_stmt, "entitledTaxMinor")
        val _columnIndexOfEntitledGrossMinor: Int = getColumnIndexOrThrow(_stmt,
            "entitledGrossMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfManualUnitGrossMinor: Int = getColumnIndexOrThrow(_stmt,
            "manualUnitGrossMinor")
        val _columnIndexOfSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "snapshotJson")
        // A return that has no lines yields an empty list.
        val _result: MutableList<SalesReturnLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesReturnLineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpReturnId: String
          _tmpReturnId = _stmt.getText(_columnIndexOfReturnId)
          val _tmpOriginalLineId: String
          _tmpOriginalLineId = _stmt.getText(_columnIndexOfOriginalLineId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(_columnIndexOfQuantityMilli)
          val _tmpStockMilli: Long
          _tmpStockMilli = _stmt.getLong(_columnIndexOfStockMilli)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpEntitledNetMinor: Long
          _tmpEntitledNetMinor = _stmt.getLong(_columnIndexOfEntitledNetMinor)
          val _tmpEntitledTaxMinor: Long
          _tmpEntitledTaxMinor = _stmt.getLong(_columnIndexOfEntitledTaxMinor)
          val _tmpEntitledGrossMinor: Long
          _tmpEntitledGrossMinor = _stmt.getLong(_columnIndexOfEntitledGrossMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpManualUnitGrossMinor: Long?
          if (_stmt.isNull(_columnIndexOfManualUnitGrossMinor)) {
            _tmpManualUnitGrossMinor = null
          } else {
            _tmpManualUnitGrossMinor = _stmt.getLong(_columnIndexOfManualUnitGrossMinor)
          }
          val _tmpSnapshotJson: String
          _tmpSnapshotJson = _stmt.getText(_columnIndexOfSnapshotJson)
          _item = SalesReturnLineEntity(_tmpId,_tmpReturnId,_tmpOriginalLineId,_tmpProductId,_tmpNameAr,_tmpNameEn,_tmpQuantityMilli,_tmpStockMilli,_tmpCostMinor,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpEntitledNetMinor,_tmpEntitledTaxMinor,_tmpEntitledGrossMinor,_tmpDiscountMinor,_tmpManualUnitGrossMinor,_tmpSnapshotJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects the refund payments of every return recorded against one invoice.
   */
  public override suspend fun invoicePayments(id: String): List<SalesReturnPaymentEntity> {
    // `p.*` limits the result to payment columns, so id and returnId resolve to the payment
    // table's values. The inner join skips payments whose returnId matches no return, and with no
    // ORDER BY the row order is unspecified.
    val _sql: String =
        "SELECT p.* FROM sales_return_payments p JOIN sales_returns r ON r.id=p.returnId WHERE r.invoiceId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // amountMinor is read as a Long, exactly as the payment adapter stored it.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReturnId: Int = getColumnIndexOrThrow(_stmt, "returnId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfCollectionKey: Int = getColumnIndexOrThrow(_stmt, "collectionKey")
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entryId")
        val _result: MutableList<SalesReturnPaymentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesReturnPaymentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpReturnId: String
          _tmpReturnId = _stmt.getText(_columnIndexOfReturnId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          // collectionKey is nullable, so it is checked for NULL before being read as text.
          val _tmpCollectionKey: String?
          if (_stmt.isNull(_columnIndexOfCollectionKey)) {
            _tmpCollectionKey = null
          } else {
            _tmpCollectionKey = _stmt.getText(_columnIndexOfCollectionKey)
          }
          // entryId gets the same treatment: NULL becomes null, and any other value is read as
          // text.
          val _tmpEntryId: String?
          if (_stmt.isNull(_columnIndexOfEntryId)) {
            _tmpEntryId = null
          } else {
            _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          }
          // The payment constructor takes its eight arguments in the payment adapter's column
          // order.
          _item = SalesReturnPaymentEntity(_tmpId,_tmpReturnId,_tmpSourceKey,_tmpAccountId,_tmpMethod,_tmpAmountMinor,_tmpCollectionKey,_tmpEntryId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds up amountMinor over every payment carrying the given collectionKey, across all returns
   * and invoices.
   */
  public override suspend fun collectionRefunded(key: String): Long {
    // COALESCE turns the NULL that SUM returns for zero matching rows into 0. Payments of 1500 and
    // 500 under one key give 2000, and a key with no payments gives 0.
    val _sql: String =
        "SELECT COALESCE(SUM(amountMinor),0) FROM sales_return_payments WHERE collectionKey=?"
    // This is one read-only query; it takes no lock across calls, so a total read here can be
    // overtaken by an insert committed afterwards.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The key is bound as text; passing a key that no payment has simply produces 0.
        _stmt.bindText(_argIndex, key)
        val _result: Long
        // An aggregate without GROUP BY returns exactly one row, so the value comes from that row.
        if (_stmt.step()) {
          // Result columns are numbered from 0, and the single SUM expression is the only column.
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the returns whose returnedAtUtc lies in the half-open range from from (inclusive) up
   * to until (exclusive).
   */
  public override suspend fun between(from: Long, until: Long): List<SalesReturnEntity> {
    // With from=1000 and until=2000, a row at 1000 is included and a row at 2000 is not, so
    // back-to-back ranges such as [1000,2000) and [2000,3000) never count a return twice. If until
    // is less than or equal to from, the result is empty. The results are ordered oldest first,
    // with ties broken by id.
    val _sql: String =
        "SELECT * FROM sales_returns WHERE returnedAtUtc>=? AND returnedAtUtc<? ORDER BY returnedAtUtc,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The first placeholder is the inclusive lower bound.
        _stmt.bindLong(_argIndex, from)
        // The index is set directly to 2 because exactly two parameters exist, in the order they
        // appear in the SQL.
        _argIndex = 2
        // The second placeholder is the exclusive upper bound.
        _stmt.bindLong(_argIndex, until)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfDebtReductionMinor: Int = getColumnIndexOrThrow(_stmt,
            "debtReductionMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt,
            "retainedPriceMinor")
        val _columnIndexOfRestoredPoints: Int = getColumnIndexOrThrow(_stmt, "restoredPoints")
        val _columnIndexOfReversedUnits: Int = getColumnIndexOrThrow(_stmt, "reversedUnits")
        val _columnIndexOfReversedPoints: Int = getColumnIndexOrThrow(_stmt, "reversedPoints")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFiscalDocumentId: Int = getColumnIndexOrThrow(_stmt, "fiscalDocumentId")
        val _columnIndexOfAllQuantitiesReturned: Int = getColumnIndexOrThrow(_stmt,
            "allQuantitiesReturned")
        // An empty range gives an empty list rather than null.
        val _result: MutableList<SalesReturnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpDebtReductionMinor: Long
          _tmpDebtReductionMinor = _stmt.getLong(_columnIndexOfDebtReductionMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpRestoredPoints: Long
          _tmpRestoredPoints = _stmt.getLong(_columnIndexOfRestoredPoints)
          val _tmpReversedUnits: Long
          _tmpReversedUnits = _stmt.getLong(_columnIndexOfReversedUnits)
          val _tmpReversedPoints: Long
          _tmpReversedPoints = _stmt.getLong(_columnIndexOfReversedPoints)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFiscalDocumentId: String?
          if (_stmt.isNull(_columnIndexOfFiscalDocumentId)) {
            _tmpFiscalDocumentId = null
          } else {
            _tmpFiscalDocumentId = _stmt.getText(_columnIndexOfFiscalDocumentId)
          }
          val _tmpAllQuantitiesReturned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllQuantitiesReturned).toInt()
          _tmpAllQuantitiesReturned = _tmp != 0
          _item = SalesReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpReturnedAtUtc,_tmpShiftId,_tmpUserId,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpRoundingMinor,_tmpCostMinor,_tmpDiscountMinor,_tmpDebtReductionMinor,_tmpRetainedPriceMinor,_tmpRestoredPoints,_tmpReversedUnits,_tmpReversedPoints,_tmpReason,_tmpFingerprint,_tmpFiscalDocumentId,_tmpAllQuantitiesReturned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the returns recorded under one shiftId. There is no ORDER BY, so callers that total
   * amounts are unaffected by order, but callers that display rows must sort them.
   */
  public override suspend fun shift(shift: String): List<SalesReturnEntity> {
    // The shift value is bound as a parameter and compared by plain equality.
    val _sql: String = "SELECT * FROM sales_returns WHERE shiftId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The parameter named shift fills the shiftId placeholder.
        _stmt.bindText(_argIndex, shift)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfReturnedAtUtc: Int = getColumnIndexOrThrow(_stmt, "returnedAtUtc")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfDebtReductionMinor: Int = getColumnIndexOrThrow(_stmt,
            "debtReductionMinor")
        val _columnIndexOfRetainedPriceMinor: Int = getColumnIndexOrThrow(_stmt,
            "retainedPriceMinor")
        val _columnIndexOfRestoredPoints: Int = getColumnIndexOrThrow(_stmt, "restoredPoints")
        val _columnIndexOfReversedUnits: Int = getColumnIndexOrThrow(_stmt, "reversedUnits")
        val _columnIndexOfReversedPoints: Int = getColumnIndexOrThrow(_stmt, "reversedPoints")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFiscalDocumentId: Int = getColumnIndexOrThrow(_stmt, "fiscalDocumentId")
        val _columnIndexOfAllQuantitiesReturned: Int = getColumnIndexOrThrow(_stmt,
            "allQuantitiesReturned")
        // A shift with no returns yields an empty list.
        val _result: MutableList<SalesReturnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SalesReturnEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpReturnedAtUtc: Long
          _tmpReturnedAtUtc = _stmt.getLong(_columnIndexOfReturnedAtUtc)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpDebtReductionMinor: Long
          _tmpDebtReductionMinor = _stmt.getLong(_columnIndexOfDebtReductionMinor)
          val _tmpRetainedPriceMinor: Long
          _tmpRetainedPriceMinor = _stmt.getLong(_columnIndexOfRetainedPriceMinor)
          val _tmpRestoredPoints: Long
          _tmpRestoredPoints = _stmt.getLong(_columnIndexOfRestoredPoints)
          val _tmpReversedUnits: Long
          _tmpReversedUnits = _stmt.getLong(_columnIndexOfReversedUnits)
          val _tmpReversedPoints: Long
          _tmpReversedPoints = _stmt.getLong(_columnIndexOfReversedPoints)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFiscalDocumentId: String?
          if (_stmt.isNull(_columnIndexOfFiscalDocumentId)) {
            _tmpFiscalDocumentId = null
          } else {
            _tmpFiscalDocumentId = _stmt.getText(_columnIndexOfFiscalDocumentId)
          }
          val _tmpAllQuantitiesReturned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllQuantitiesReturned).toInt()
          _tmpAllQuantitiesReturned = _tmp != 0
          _item = SalesReturnEntity(_tmpId,_tmpNumber,_tmpInvoiceId,_tmpReturnedAtUtc,_tmpShiftId,_tmpUserId,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpRoundingMinor,_tmpCostMinor,_tmpDiscountMinor,_tmpDebtReductionMinor,_tmpRetainedPriceMinor,_tmpRestoredPoints,_tmpReversedUnits,_tmpReversedPoints,_tmpReason,_tmpFingerprint,_tmpFiscalDocumentId,_tmpAllQuantitiesReturned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the lines belonging to any of the given return ids in one query. The SQL is built per
   * call because the number of placeholders depends on the list's size.
   */
  public override suspend fun reportLines(ids: List<String>): List<SalesReturnLineEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The opening of the IN list; the placeholders and the closing parenthesis are added next.
    _stringBuilder.append("SELECT * FROM sales_return_lines WHERE returnId IN (")
    // The size is taken once and sets how many placeholders are written. The binding loop below
    // walks the same list, so the two counts agree.
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one "?" per id, separated by commas. For three ids the SQL ends
    // `IN (?,?,?)`.
    appendPlaceholders(_stringBuilder, _inputSize)
    // Closes the IN list after the placeholders.
    _stringBuilder.append(")")
    // The finished SQL string is prepared inside the read block below.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding starts at 1 and advances once per id, so placeholder k receives the id at
        // position k-1 of the list.
        var _argIndex: Int = 1
        // Duplicate ids are bound twice but do not duplicate rows, because IN only tests whether a
        // line's returnId is in the set.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The column names resolve against sales_return_lines alone, since this query has no join.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReturnId: Int = getColumnIndexOrThrow(_stmt, "returnId")
        val _columnIndexOfOriginalLineId: Int = getColumnIndexOrThrow(_stmt, "originalLineId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "quantityMilli")
        val _columnIndexOfStockMilli: Int = getColumnIndexOrThrow(_stmt, "stockMilli")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfGrossMinor: Int = getColumnIndexOrThrow(_stmt, "grossMinor")
        val _columnIndexOfEntitledNetMinor: Int = getColumnIndexOrThrow(_stmt, "entitledNetMinor")
        val _columnIndexOfEntitledTaxMinor: Int = getColumnIndexOrThrow(_stmt, "entitledTaxMinor")
        val _columnIndexOfEntitledGrossMinor: Int = getColumnIndexOrThrow(_stmt,
            "entitledGrossMinor")
        val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
        val _columnIndexOfManualUnitGrossMinor: Int = getColumnIndexOrThrow(_stmt,
            "manualUnitGrossMinor")
        val _columnIndexOfSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "snapshotJson")
        val _result: MutableList<SalesReturnLineEntity> = mutableListOf()
        while (_stmt.step()) {
          // Separate from the loop variable _item used during binding; each row becomes one new
          // line entity.
          val _item_1: SalesReturnLineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpReturnId: String
          _tmpReturnId = _stmt.getText(_columnIndexOfReturnId)
          val _tmpOriginalLineId: String
          _tmpOriginalLineId = _stmt.getText(_columnIndexOfOriginalLineId)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(_columnIndexOfQuantityMilli)
          val _tmpStockMilli: Long
          _tmpStockMilli = _stmt.getLong(_columnIndexOfStockMilli)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpGrossMinor: Long
          _tmpGrossMinor = _stmt.getLong(_columnIndexOfGrossMinor)
          val _tmpEntitledNetMinor: Long
          _tmpEntitledNetMinor = _stmt.getLong(_columnIndexOfEntitledNetMinor)
          val _tmpEntitledTaxMinor: Long
          _tmpEntitledTaxMinor = _stmt.getLong(_columnIndexOfEntitledTaxMinor)
          val _tmpEntitledGrossMinor: Long
          _tmpEntitledGrossMinor = _stmt.getLong(_columnIndexOfEntitledGrossMinor)
          val _tmpDiscountMinor: Long
          _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
          val _tmpManualUnitGrossMinor: Long?
          if (_stmt.isNull(_columnIndexOfManualUnitGrossMinor)) {
            _tmpManualUnitGrossMinor = null
          } else {
            _tmpManualUnitGrossMinor = _stmt.getLong(_columnIndexOfManualUnitGrossMinor)
          }
          val _tmpSnapshotJson: String
          _tmpSnapshotJson = _stmt.getText(_columnIndexOfSnapshotJson)
          // Built with the same eighteen-argument order as the other line readers, so all three
          // line queries produce identical entities.
          _item_1 = SalesReturnLineEntity(_tmpId,_tmpReturnId,_tmpOriginalLineId,_tmpProductId,_tmpNameAr,_tmpNameEn,_tmpQuantityMilli,_tmpStockMilli,_tmpCostMinor,_tmpNetMinor,_tmpTaxMinor,_tmpGrossMinor,_tmpEntitledNetMinor,_tmpEntitledTaxMinor,_tmpEntitledGrossMinor,_tmpDiscountMinor,_tmpManualUnitGrossMinor,_tmpSnapshotJson)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exposes the type converters this DAO relies on to the database setup code.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to a String, Long or Boolean with no
     * custom conversion.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
