/*
 * Stores fiscal documents, their lines and their effects in three SQLite tables through Room, and
 * reads them back as entity objects. Writes go through three insert adapters built once in init.
 * Each adapter pairs an INSERT OR ABORT statement with a bind routine whose parameter positions
 * follow its column list, and each insert method runs its adapter in a write transaction of its
 * own. Reads prepare a statement, bind arguments, look up column positions by name, step through
 * the rows and build entities field by field, always closing the statement in finally. Several
 * reads leave out documents whose operationKey starts with CORRECT:, and the credit, period and
 * shift reads reach lines and effects by joining them to their document.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Only silences compiler warnings for the class body; it has no effect on how any query runs.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class FiscalDocumentDao_Impl(
  __db: RoomDatabase,
) : FiscalDocumentDao {
  /**
   * Database handle that every method passes to performSuspending; it is the only state besides
   * the three adapters, and no connection or statement is kept between calls.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for fiscal_documents, set once in init and used only by insertDocument.
   */
  private val __insertAdapterOfFiscalDocumentEntity: EntityInsertAdapter<FiscalDocumentEntity>

  /**
   * Insert adapter for fiscal_lines, set once in init and used only by insertLines.
   */
  private val __insertAdapterOfFiscalLineEntity: EntityInsertAdapter<FiscalLineEntity>

  /**
   * Insert adapter for fiscal_effects, set once in init and used only by insertEffects.
   */
  private val __insertAdapterOfFiscalEffectEntity: EntityInsertAdapter<FiscalEffectEntity>

  /**
   * Assigns the handle and builds the three adapters. Nothing here touches the database: each
   * adapter only holds its SQL text and bind code until an insert method hands it a connection.
   */
  init {
    this.__db = __db
    // The 28 placeholders map by position onto the 28 bind calls below. A new column must be added
    // both to the column list and to bind at the matching index, or values land in the wrong
    // columns.
    this.__insertAdapterOfFiscalDocumentEntity = object : EntityInsertAdapter<FiscalDocumentEntity>() {
      // OR ABORT makes a row that breaks a table constraint fail the statement with an exception,
      // instead of replacing or skipping the existing row. Inside insertDocument's transaction,
      // that exception leaves nothing from the call in the table.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `fiscal_documents` (`id`,`operationKey`,`requestHash`,`number`,`kind`,`subtype`,`originalId`,`unitId`,`issuedAtUtc`,`supplyDate`,`sellerJson`,`buyerJson`,`netMinor`,`taxMinor`,`totalMinor`,`roundingMinor`,`payableMinor`,`reason`,`createdBy`,`shiftId`,`currency`,`taxCurrency`,`calculationVersion`,`snapshotVersion`,`mode`,`lifecycle`,`phaseTwoJson`,`taxBreakdownJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes are 1-based and follow the column order in createQuery: id is 1, operationKey
      // is 2, and so on up to taxBreakdownJson at 28.
      protected override fun bind(statement: SQLiteStatement, entity: FiscalDocumentEntity) {
        statement.bindText(1, entity.id)
        // operationKey is what byOperation looks up, and its CORRECT: prefix is what the credit
        // and period reads filter on, so the text written here decides which reads can see the
        // document.
        statement.bindText(2, entity.operationKey)
        statement.bindText(3, entity.requestHash)
        // Bound as an integer, so MAX(number) in lastNumber and ORDER BY number in latest compare
        // numerically: 10 sorts after 9, not between 1 and 2 as text would.
        statement.bindLong(4, entity.number)
        // kind is plain text; the credit reads match it against the exact string CREDIT, and = on
        // text is case-sensitive in SQLite.
        statement.bindText(5, entity.kind)
        statement.bindText(6, entity.subtype)
        // originalId is the only nullable document field. It is copied to a local so that the null
        // check and the bind see the same value. A null is stored as SQL NULL, which originalId=?
        // in the credit reads never matches.
        val _tmpOriginalId: String? = entity.originalId
        if (_tmpOriginalId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpOriginalId)
        }
        // lastNumber and latest filter on unitId, so the highest number and the newest documents
        // are both counted per unit.
        statement.bindText(8, entity.unitId)
        // Stored as an integer; the period reads compare it with >= and <, so the bounds callers
        // pass must use the same units as the values written here.
        statement.bindLong(9, entity.issuedAtUtc)
        // supplyDate is stored as text and is not compared or sorted by any read in this class.
        statement.bindText(10, entity.supplyDate)
        // sellerJson, buyerJson, phaseTwoJson and taxBreakdownJson are bound as plain text;
        // nothing here parses or checks their contents on the way in or out.
        statement.bindText(11, entity.sellerJson)
        statement.bindText(12, entity.buyerJson)
        // All the Minor amounts are Longs bound unchanged, with no scaling or rounding on the way
        // in or out.
        statement.bindLong(13, entity.netMinor)
        statement.bindLong(14, entity.taxMinor)
        statement.bindLong(15, entity.totalMinor)
        statement.bindLong(16, entity.roundingMinor)
        statement.bindLong(17, entity.payableMinor)
        statement.bindText(18, entity.reason)
        statement.bindText(19, entity.createdBy)
        // shiftSettlementEffects selects effects through this value, so a document's effects count
        // toward the shift stored here.
        statement.bindText(20, entity.shiftId)
        statement.bindText(21, entity.currency)
        statement.bindText(22, entity.taxCurrency)
        statement.bindText(23, entity.calculationVersion)
        // The Int is widened to Long for the bind, and every read narrows it back with toInt, so
        // any Int value comes back unchanged.
        statement.bindLong(24, entity.snapshotVersion.toLong())
        statement.bindText(25, entity.mode)
        statement.bindText(26, entity.lifecycle)
        statement.bindText(27, entity.phaseTwoJson)
        statement.bindText(28, entity.taxBreakdownJson)
      }
    }
    // The 23 placeholders map by position onto the bind calls below, in the same order as the
    // column list.
    this.__insertAdapterOfFiscalLineEntity = object : EntityInsertAdapter<FiscalLineEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `fiscal_lines` (`id`,`documentId`,`ordinal`,`originalLineId`,`productId`,`nameAr`,`nameEn`,`unitCode`,`quantityMilli`,`stockQuantityMilli`,`netUnitPrice`,`category`,`rateBasisPoints`,`reasonCode`,`reason`,`lineAllowanceMinor`,`lineNetMinor`,`lineVatMinor`,`documentAllowanceMinor`,`taxableMinor`,`costMinor`,`inputUnitPrice`,`priceIncludesVat`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Same positional rule as the document adapter: index 1 is id and index 23 is
      // priceIncludesVat.
      protected override fun bind(statement: SQLiteStatement, entity: FiscalLineEntity) {
        statement.bindText(1, entity.id)
        // documentId ties the line to its document; lines, creditedLines and periodLines all
        // filter on it or join through it.
        statement.bindText(2, entity.documentId)
        // Widened from Int. lines() sorts on this column, so it alone decides the order in which a
        // document's lines come back.
        statement.bindLong(3, entity.ordinal.toLong())
        // originalLineId may be null, and a null is stored as SQL NULL rather than as text.
        val _tmpOriginalLineId: String? = entity.originalLineId
        if (_tmpOriginalLineId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpOriginalLineId)
        }
        statement.bindText(5, entity.productId)
        statement.bindText(6, entity.nameAr)
        statement.bindText(7, entity.nameEn)
        statement.bindText(8, entity.unitCode)
        statement.bindLong(9, entity.quantityMilli)
        statement.bindLong(10, entity.stockQuantityMilli)
        // netUnitPrice, and inputUnitPrice further down, are bound as text. The stored value is
        // the entity's string exactly, so SQL sorting or arithmetic on these columns would act on
        // text.
        statement.bindText(11, entity.netUnitPrice)
        statement.bindText(12, entity.category)
        // rateBasisPoints may be null. Storing SQL NULL keeps a line without a rate apart from a
        // line whose rate is 0.
        val _tmpRateBasisPoints: Int? = entity.rateBasisPoints
        if (_tmpRateBasisPoints == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpRateBasisPoints.toLong())
        }
        statement.bindText(14, entity.reasonCode)
        statement.bindText(15, entity.reason)
        // The allowance, net, VAT, taxable and cost amounts are Longs bound without change.
        statement.bindLong(16, entity.lineAllowanceMinor)
        statement.bindLong(17, entity.lineNetMinor)
        statement.bindLong(18, entity.lineVatMinor)
        statement.bindLong(19, entity.documentAllowanceMinor)
        statement.bindLong(20, entity.taxableMinor)
        statement.bindLong(21, entity.costMinor)
        statement.bindText(22, entity.inputUnitPrice)
        // The Boolean is stored as 1 for true and 0 for false. Reads treat any non-zero value as
        // true.
        val _tmp: Int = if (entity.priceIncludesVat) 1 else 0
        statement.bindLong(23, _tmp.toLong())
      }
    }
    // Effects have five columns; amount is the only integer among them.
    this.__insertAdapterOfFiscalEffectEntity = object : EntityInsertAdapter<FiscalEffectEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `fiscal_effects` (`id`,`documentId`,`kind`,`targetId`,`amount`) VALUES (?,?,?,?,?)"

      // All five fields are non-null here, so each one binds directly with no null branch.
      protected override fun bind(statement: SQLiteStatement, entity: FiscalEffectEntity) {
        statement.bindText(1, entity.id)
        // effects, periodEffects and shiftSettlementEffects reach effects only through this
        // column.
        statement.bindText(2, entity.documentId)
        // shiftSettlementEffects keeps only rows whose kind is exactly ACCOUNT.
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.targetId)
        statement.bindLong(5, entity.amount)
      }
    }
  }

  /**
   * The false, true arguments run the insert as a writer inside a transaction and suspend the
   * caller instead of blocking it. A constraint failure throws out of this method, and the row is
   * not kept.
   */
  public override suspend fun insertDocument(value: FiscalDocumentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFiscalDocumentEntity.insert(_connection, value)
  }

  /**
   * The whole list goes in under one transaction. If the third of five rows breaks a table
   * constraint, the first two are rolled back as well and the exception reaches the caller. An
   * empty list writes no rows.
   */
  public override suspend fun insertLines(values: List<FiscalLineEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFiscalLineEntity.insert(_connection, values)
  }

  /**
   * Follows the same all-or-nothing rule as insertLines. Nothing here joins this transaction to
   * those of insertDocument or insertLines, so a caller that needs a document, its lines and its
   * effects to land together must wrap the three calls itself.
   */
  public override suspend fun insertEffects(values: List<FiscalEffectEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFiscalEffectEntity.insert(_connection, values)
  }

  /**
   * Finds a document by operationKey. step() is called only once, so if several rows shared the
   * key only the first one SQLite returns would be read. No match gives null.
   */
  public override suspend fun byOperation(key: String): FiscalDocumentEntity? {
    val _sql: String = "SELECT * FROM fiscal_documents WHERE operationKey=?"
    // The true, false arguments make this a read-only call with no transaction of its own.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Column positions are looked up by name rather than assumed, so SELECT * works whatever
        // order the table's columns are in. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperationKey: Int = getColumnIndexOrThrow(_stmt, "operationKey")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "requestHash")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSubtype: Int = getColumnIndexOrThrow(_stmt, "subtype")
        val _columnIndexOfOriginalId: Int = getColumnIndexOrThrow(_stmt, "originalId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfIssuedAtUtc: Int = getColumnIndexOrThrow(_stmt, "issuedAtUtc")
        val _columnIndexOfSupplyDate: Int = getColumnIndexOrThrow(_stmt, "supplyDate")
        val _columnIndexOfSellerJson: Int = getColumnIndexOrThrow(_stmt, "sellerJson")
        val _columnIndexOfBuyerJson: Int = getColumnIndexOrThrow(_stmt, "buyerJson")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfPayableMinor: Int = getColumnIndexOrThrow(_stmt, "payableMinor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTaxCurrency: Int = getColumnIndexOrThrow(_stmt, "taxCurrency")
        val _columnIndexOfCalculationVersion: Int = getColumnIndexOrThrow(_stmt, "calculationVersion")
        val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfLifecycle: Int = getColumnIndexOrThrow(_stmt, "lifecycle")
        val _columnIndexOfPhaseTwoJson: Int = getColumnIndexOrThrow(_stmt, "phaseTwoJson")
        val _columnIndexOfTaxBreakdownJson: Int = getColumnIndexOrThrow(_stmt, "taxBreakdownJson")
        // Stays null unless the first step() finds a row.
        val _result: FiscalDocumentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          // These getText reads have no null check, so they depend on the non-null columns never
          // holding NULL.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperationKey: String
          _tmpOperationKey = _stmt.getText(_columnIndexOfOperationKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpNumber: Long
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSubtype: String
          _tmpSubtype = _stmt.getText(_columnIndexOfSubtype)
          // isNull is checked before getText, so a stored NULL becomes a Kotlin null instead of
          // being read as text.
          val _tmpOriginalId: String?
          if (_stmt.isNull(_columnIndexOfOriginalId)) {
            _tmpOriginalId = null
          } else {
            _tmpOriginalId = _stmt.getText(_columnIndexOfOriginalId)
          }
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          val _tmpSupplyDate: String
          _tmpSupplyDate = _stmt.getText(_columnIndexOfSupplyDate)
          val _tmpSellerJson: String
          _tmpSellerJson = _stmt.getText(_columnIndexOfSellerJson)
          val _tmpBuyerJson: String
          _tmpBuyerJson = _stmt.getText(_columnIndexOfBuyerJson)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpPayableMinor: Long
          _tmpPayableMinor = _stmt.getLong(_columnIndexOfPayableMinor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTaxCurrency: String
          _tmpTaxCurrency = _stmt.getText(_columnIndexOfTaxCurrency)
          val _tmpCalculationVersion: String
          _tmpCalculationVersion = _stmt.getText(_columnIndexOfCalculationVersion)
          val _tmpSnapshotVersion: Int
          // Read as Long and narrowed to Int to match the entity field written by the adapter.
          _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion).toInt()
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpLifecycle: String
          _tmpLifecycle = _stmt.getText(_columnIndexOfLifecycle)
          val _tmpPhaseTwoJson: String
          _tmpPhaseTwoJson = _stmt.getText(_columnIndexOfPhaseTwoJson)
          val _tmpTaxBreakdownJson: String
          _tmpTaxBreakdownJson = _stmt.getText(_columnIndexOfTaxBreakdownJson)
          // The arguments are passed by position in the entity constructor's order. Swapping two
          // neighbouring String arguments would still compile and would silently put data into the
          // wrong fields.
          _result = FiscalDocumentEntity(_tmpId,_tmpOperationKey,_tmpRequestHash,_tmpNumber,_tmpKind,_tmpSubtype,_tmpOriginalId,_tmpUnitId,_tmpIssuedAtUtc,_tmpSupplyDate,_tmpSellerJson,_tmpBuyerJson,_tmpNetMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpRoundingMinor,_tmpPayableMinor,_tmpReason,_tmpCreatedBy,_tmpShiftId,_tmpCurrency,_tmpTaxCurrency,_tmpCalculationVersion,_tmpSnapshotVersion,_tmpMode,_tmpLifecycle,_tmpPhaseTwoJson,_tmpTaxBreakdownJson)
        } else {
          _result = null
        }
        // Either the built entity or null becomes the value of performSuspending and so the
        // method's result.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Maps a row exactly as byOperation does, but keyed on id. It reads at most one row and returns
   * null when no document has that id.
   */
  public override suspend fun document(id: String): FiscalDocumentEntity? {
    val _sql: String = "SELECT * FROM fiscal_documents WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id binds to the single placeholder, index 1.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperationKey: Int = getColumnIndexOrThrow(_stmt, "operationKey")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "requestHash")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSubtype: Int = getColumnIndexOrThrow(_stmt, "subtype")
        val _columnIndexOfOriginalId: Int = getColumnIndexOrThrow(_stmt, "originalId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfIssuedAtUtc: Int = getColumnIndexOrThrow(_stmt, "issuedAtUtc")
        val _columnIndexOfSupplyDate: Int = getColumnIndexOrThrow(_stmt, "supplyDate")
        val _columnIndexOfSellerJson: Int = getColumnIndexOrThrow(_stmt, "sellerJson")
        val _columnIndexOfBuyerJson: Int = getColumnIndexOrThrow(_stmt, "buyerJson")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfPayableMinor: Int = getColumnIndexOrThrow(_stmt, "payableMinor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTaxCurrency: Int = getColumnIndexOrThrow(_stmt, "taxCurrency")
        val _columnIndexOfCalculationVersion: Int = getColumnIndexOrThrow(_stmt, "calculationVersion")
        val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfLifecycle: Int = getColumnIndexOrThrow(_stmt, "lifecycle")
        val _columnIndexOfPhaseTwoJson: Int = getColumnIndexOrThrow(_stmt, "phaseTwoJson")
        val _columnIndexOfTaxBreakdownJson: Int = getColumnIndexOrThrow(_stmt, "taxBreakdownJson")
        // Remains null when the first step() returns false.
        val _result: FiscalDocumentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperationKey: String
          _tmpOperationKey = _stmt.getText(_columnIndexOfOperationKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpNumber: Long
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSubtype: String
          _tmpSubtype = _stmt.getText(_columnIndexOfSubtype)
          // A document without an original comes back with originalId null, just as it was
          // written.
          val _tmpOriginalId: String?
          if (_stmt.isNull(_columnIndexOfOriginalId)) {
            _tmpOriginalId = null
          } else {
            _tmpOriginalId = _stmt.getText(_columnIndexOfOriginalId)
          }
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          val _tmpSupplyDate: String
          _tmpSupplyDate = _stmt.getText(_columnIndexOfSupplyDate)
          val _tmpSellerJson: String
          _tmpSellerJson = _stmt.getText(_columnIndexOfSellerJson)
          val _tmpBuyerJson: String
          _tmpBuyerJson = _stmt.getText(_columnIndexOfBuyerJson)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpPayableMinor: Long
          _tmpPayableMinor = _stmt.getLong(_columnIndexOfPayableMinor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTaxCurrency: String
          _tmpTaxCurrency = _stmt.getText(_columnIndexOfTaxCurrency)
          val _tmpCalculationVersion: String
          _tmpCalculationVersion = _stmt.getText(_columnIndexOfCalculationVersion)
          val _tmpSnapshotVersion: Int
          _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion).toInt()
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpLifecycle: String
          _tmpLifecycle = _stmt.getText(_columnIndexOfLifecycle)
          val _tmpPhaseTwoJson: String
          _tmpPhaseTwoJson = _stmt.getText(_columnIndexOfPhaseTwoJson)
          val _tmpTaxBreakdownJson: String
          _tmpTaxBreakdownJson = _stmt.getText(_columnIndexOfTaxBreakdownJson)
          _result = FiscalDocumentEntity(_tmpId,_tmpOperationKey,_tmpRequestHash,_tmpNumber,_tmpKind,_tmpSubtype,_tmpOriginalId,_tmpUnitId,_tmpIssuedAtUtc,_tmpSupplyDate,_tmpSellerJson,_tmpBuyerJson,_tmpNetMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpRoundingMinor,_tmpPayableMinor,_tmpReason,_tmpCreatedBy,_tmpShiftId,_tmpCurrency,_tmpTaxCurrency,_tmpCalculationVersion,_tmpSnapshotVersion,_tmpMode,_tmpLifecycle,_tmpPhaseTwoJson,_tmpTaxBreakdownJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every line whose documentId equals id, in ascending ordinal order. For example, lines
   * stored with ordinals 3, 1 and 2 come back as 1, 2, 3. SQLite fixes no order among lines that
   * share an ordinal. An unknown id gives an empty list, never null.
   */
  public override suspend fun lines(id: String): List<FiscalLineEntity> {
    val _sql: String = "SELECT * FROM fiscal_lines WHERE documentId=? ORDER BY ordinal"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are looked up once before the loop and reused for every row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfOriginalLineId: Int = getColumnIndexOrThrow(_stmt, "originalLineId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfUnitCode: Int = getColumnIndexOrThrow(_stmt, "unitCode")
        val _columnIndexOfQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "quantityMilli")
        val _columnIndexOfStockQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "stockQuantityMilli")
        val _columnIndexOfNetUnitPrice: Int = getColumnIndexOrThrow(_stmt, "netUnitPrice")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "rateBasisPoints")
        val _columnIndexOfReasonCode: Int = getColumnIndexOrThrow(_stmt, "reasonCode")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfLineAllowanceMinor: Int = getColumnIndexOrThrow(_stmt, "lineAllowanceMinor")
        val _columnIndexOfLineNetMinor: Int = getColumnIndexOrThrow(_stmt, "lineNetMinor")
        val _columnIndexOfLineVatMinor: Int = getColumnIndexOrThrow(_stmt, "lineVatMinor")
        val _columnIndexOfDocumentAllowanceMinor: Int = getColumnIndexOrThrow(_stmt, "documentAllowanceMinor")
        val _columnIndexOfTaxableMinor: Int = getColumnIndexOrThrow(_stmt, "taxableMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfInputUnitPrice: Int = getColumnIndexOrThrow(_stmt, "inputUnitPrice")
        val _columnIndexOfPriceIncludesVat: Int = getColumnIndexOrThrow(_stmt, "priceIncludesVat")
        // Receives one entity per successful step(); the loop ends when step() returns false.
        val _result: MutableList<FiscalLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalLineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpOrdinal: Int
          // Narrowed to Int to match the entity's ordinal field.
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          // A NULL originalLineId reads back as null.
          val _tmpOriginalLineId: String?
          if (_stmt.isNull(_columnIndexOfOriginalLineId)) {
            _tmpOriginalLineId = null
          } else {
            _tmpOriginalLineId = _stmt.getText(_columnIndexOfOriginalLineId)
          }
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpUnitCode: String
          _tmpUnitCode = _stmt.getText(_columnIndexOfUnitCode)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(_columnIndexOfQuantityMilli)
          val _tmpStockQuantityMilli: Long
          _tmpStockQuantityMilli = _stmt.getLong(_columnIndexOfStockQuantityMilli)
          val _tmpNetUnitPrice: String
          _tmpNetUnitPrice = _stmt.getText(_columnIndexOfNetUnitPrice)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          // The null check comes first because getLong on a NULL column gives 0, which would turn
          // a missing rate into a rate of 0.
          val _tmpRateBasisPoints: Int?
          if (_stmt.isNull(_columnIndexOfRateBasisPoints)) {
            _tmpRateBasisPoints = null
          } else {
            _tmpRateBasisPoints = _stmt.getLong(_columnIndexOfRateBasisPoints).toInt()
          }
          val _tmpReasonCode: String
          _tmpReasonCode = _stmt.getText(_columnIndexOfReasonCode)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpLineAllowanceMinor: Long
          _tmpLineAllowanceMinor = _stmt.getLong(_columnIndexOfLineAllowanceMinor)
          val _tmpLineNetMinor: Long
          _tmpLineNetMinor = _stmt.getLong(_columnIndexOfLineNetMinor)
          val _tmpLineVatMinor: Long
          _tmpLineVatMinor = _stmt.getLong(_columnIndexOfLineVatMinor)
          val _tmpDocumentAllowanceMinor: Long
          _tmpDocumentAllowanceMinor = _stmt.getLong(_columnIndexOfDocumentAllowanceMinor)
          val _tmpTaxableMinor: Long
          _tmpTaxableMinor = _stmt.getLong(_columnIndexOfTaxableMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpInputUnitPrice: String
          _tmpInputUnitPrice = _stmt.getText(_columnIndexOfInputUnitPrice)
          val _tmpPriceIncludesVat: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPriceIncludesVat).toInt()
          // Only a stored 0 reads as false. A 1, or any other non-zero value such as 2, reads as
          // true.
          _tmpPriceIncludesVat = _tmp != 0
          // Built in the same field order as in creditedLines and periodLines, so lines from all
          // three reads have the same shape.
          _item = FiscalLineEntity(_tmpId,_tmpDocumentId,_tmpOrdinal,_tmpOriginalLineId,_tmpProductId,_tmpNameAr,_tmpNameEn,_tmpUnitCode,_tmpQuantityMilli,_tmpStockQuantityMilli,_tmpNetUnitPrice,_tmpCategory,_tmpRateBasisPoints,_tmpReasonCode,_tmpReason,_tmpLineAllowanceMinor,_tmpLineNetMinor,_tmpLineVatMinor,_tmpDocumentAllowanceMinor,_tmpTaxableMinor,_tmpCostMinor,_tmpInputUnitPrice,_tmpPriceIncludesVat)
          _result.add(_item)
        }
        // The list is returned as filled, in the order the ORDER BY ordinal clause produced.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the highest number among one unit's documents. COALESCE turns the NULL that MAX gives
   * over no rows into 0. A unit with documents numbered 1, 2 and 7 gives 7, and a unit with none
   * gives 0. Documents of other units never count.
   */
  public override suspend fun lastNumber(unit: String): Long {
    val _sql: String = "SELECT COALESCE(MAX(number),0) FROM fiscal_documents WHERE unitId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The unit id fills the WHERE placeholder; no other argument is bound.
        _stmt.bindText(_argIndex, unit)
        val _result: Long
        // An aggregate without GROUP BY returns exactly one row, so this branch is the one taken.
        if (_stmt.step()) {
          // Read by position, since the single aggregate column has no table column name to look
          // up.
          _result = _stmt.getLong(0)
        } else {
          // Returns 0, the same value COALESCE gives for an empty unit, so both paths agree.
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects the lines of every CREDIT document whose originalId is id, skipping documents whose
   * operationKey starts with CORRECT:. SQLite's LIKE ignores ASCII case by default, so a
   * lower-case correct: prefix is skipped too. There is no ORDER BY, so lines from several credits
   * come back in no fixed order.
   */
  public override suspend fun creditedLines(id: String): List<FiscalLineEntity> {
    // Selecting l.* returns only the line columns. The name lookups below for id and documentId
    // therefore find the line's own columns, not the document's columns of the same name.
    val _sql: String =
        "SELECT l.* FROM fiscal_lines l JOIN fiscal_documents d ON d.id=l.documentId WHERE d.originalId=? AND d.kind='CREDIT' AND d.operationKey NOT LIKE 'CORRECT:%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The original document's id is the only argument, matched against each credit's
        // originalId.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfOriginalLineId: Int = getColumnIndexOrThrow(_stmt, "originalLineId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfUnitCode: Int = getColumnIndexOrThrow(_stmt, "unitCode")
        val _columnIndexOfQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "quantityMilli")
        val _columnIndexOfStockQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "stockQuantityMilli")
        val _columnIndexOfNetUnitPrice: Int = getColumnIndexOrThrow(_stmt, "netUnitPrice")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "rateBasisPoints")
        val _columnIndexOfReasonCode: Int = getColumnIndexOrThrow(_stmt, "reasonCode")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfLineAllowanceMinor: Int = getColumnIndexOrThrow(_stmt, "lineAllowanceMinor")
        val _columnIndexOfLineNetMinor: Int = getColumnIndexOrThrow(_stmt, "lineNetMinor")
        val _columnIndexOfLineVatMinor: Int = getColumnIndexOrThrow(_stmt, "lineVatMinor")
        val _columnIndexOfDocumentAllowanceMinor: Int = getColumnIndexOrThrow(_stmt, "documentAllowanceMinor")
        val _columnIndexOfTaxableMinor: Int = getColumnIndexOrThrow(_stmt, "taxableMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfInputUnitPrice: Int = getColumnIndexOrThrow(_stmt, "inputUnitPrice")
        val _columnIndexOfPriceIncludesVat: Int = getColumnIndexOrThrow(_stmt, "priceIncludesVat")
        val _result: MutableList<FiscalLineEntity> = mutableListOf()
        // Rows can come from several credits of the same original, so the list may mix lines of
        // different documents; documentId tells them apart.
        while (_stmt.step()) {
          val _item: FiscalLineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          // Holds the id of the credit document, not the id passed in, because these are the
          // credit's own lines.
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpOriginalLineId: String?
          if (_stmt.isNull(_columnIndexOfOriginalLineId)) {
            _tmpOriginalLineId = null
          } else {
            _tmpOriginalLineId = _stmt.getText(_columnIndexOfOriginalLineId)
          }
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpUnitCode: String
          _tmpUnitCode = _stmt.getText(_columnIndexOfUnitCode)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(_columnIndexOfQuantityMilli)
          val _tmpStockQuantityMilli: Long
          _tmpStockQuantityMilli = _stmt.getLong(_columnIndexOfStockQuantityMilli)
          val _tmpNetUnitPrice: String
          _tmpNetUnitPrice = _stmt.getText(_columnIndexOfNetUnitPrice)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          // Nullable in the same way as in lines(): NULL stays null, and is not read as 0.
          val _tmpRateBasisPoints: Int?
          if (_stmt.isNull(_columnIndexOfRateBasisPoints)) {
            _tmpRateBasisPoints = null
          } else {
            _tmpRateBasisPoints = _stmt.getLong(_columnIndexOfRateBasisPoints).toInt()
          }
          val _tmpReasonCode: String
          _tmpReasonCode = _stmt.getText(_columnIndexOfReasonCode)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpLineAllowanceMinor: Long
          _tmpLineAllowanceMinor = _stmt.getLong(_columnIndexOfLineAllowanceMinor)
          val _tmpLineNetMinor: Long
          _tmpLineNetMinor = _stmt.getLong(_columnIndexOfLineNetMinor)
          val _tmpLineVatMinor: Long
          _tmpLineVatMinor = _stmt.getLong(_columnIndexOfLineVatMinor)
          val _tmpDocumentAllowanceMinor: Long
          _tmpDocumentAllowanceMinor = _stmt.getLong(_columnIndexOfDocumentAllowanceMinor)
          val _tmpTaxableMinor: Long
          _tmpTaxableMinor = _stmt.getLong(_columnIndexOfTaxableMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpInputUnitPrice: String
          _tmpInputUnitPrice = _stmt.getText(_columnIndexOfInputUnitPrice)
          val _tmpPriceIncludesVat: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPriceIncludesVat).toInt()
          _tmpPriceIncludesVat = _tmp != 0
          // Gives the same entity shape as lines(), so callers can compare credited lines with the
          // original's lines field by field.
          _item = FiscalLineEntity(_tmpId,_tmpDocumentId,_tmpOrdinal,_tmpOriginalLineId,_tmpProductId,_tmpNameAr,_tmpNameEn,_tmpUnitCode,_tmpQuantityMilli,_tmpStockQuantityMilli,_tmpNetUnitPrice,_tmpCategory,_tmpRateBasisPoints,_tmpReasonCode,_tmpReason,_tmpLineAllowanceMinor,_tmpLineNetMinor,_tmpLineVatMinor,_tmpDocumentAllowanceMinor,_tmpTaxableMinor,_tmpCostMinor,_tmpInputUnitPrice,_tmpPriceIncludesVat)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the CREDIT documents that point at id through originalId, with the same CORRECT:
   * exclusion as creditedLines, so for the same id and database state both reads describe the same
   * set of credits. kind must equal CREDIT exactly, because = on text is case-sensitive.
   */
  public override suspend fun credits(id: String): List<FiscalDocumentEntity> {
    val _sql: String =
        "SELECT * FROM fiscal_documents WHERE originalId=? AND kind='CREDIT' AND operationKey NOT LIKE 'CORRECT:%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound against originalId, not id, so the original document itself is never in the
        // result.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperationKey: Int = getColumnIndexOrThrow(_stmt, "operationKey")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "requestHash")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSubtype: Int = getColumnIndexOrThrow(_stmt, "subtype")
        val _columnIndexOfOriginalId: Int = getColumnIndexOrThrow(_stmt, "originalId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfIssuedAtUtc: Int = getColumnIndexOrThrow(_stmt, "issuedAtUtc")
        val _columnIndexOfSupplyDate: Int = getColumnIndexOrThrow(_stmt, "supplyDate")
        val _columnIndexOfSellerJson: Int = getColumnIndexOrThrow(_stmt, "sellerJson")
        val _columnIndexOfBuyerJson: Int = getColumnIndexOrThrow(_stmt, "buyerJson")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfPayableMinor: Int = getColumnIndexOrThrow(_stmt, "payableMinor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTaxCurrency: Int = getColumnIndexOrThrow(_stmt, "taxCurrency")
        val _columnIndexOfCalculationVersion: Int = getColumnIndexOrThrow(_stmt, "calculationVersion")
        val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfLifecycle: Int = getColumnIndexOrThrow(_stmt, "lifecycle")
        val _columnIndexOfPhaseTwoJson: Int = getColumnIndexOrThrow(_stmt, "phaseTwoJson")
        val _columnIndexOfTaxBreakdownJson: Int = getColumnIndexOrThrow(_stmt, "taxBreakdownJson")
        // Empty when no credit points at the document.
        val _result: MutableList<FiscalDocumentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalDocumentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperationKey: String
          _tmpOperationKey = _stmt.getText(_columnIndexOfOperationKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpNumber: Long
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSubtype: String
          _tmpSubtype = _stmt.getText(_columnIndexOfSubtype)
          // Every row here matched originalId=?, so this branch always takes the getText side for
          // this query.
          val _tmpOriginalId: String?
          if (_stmt.isNull(_columnIndexOfOriginalId)) {
            _tmpOriginalId = null
          } else {
            _tmpOriginalId = _stmt.getText(_columnIndexOfOriginalId)
          }
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          val _tmpSupplyDate: String
          _tmpSupplyDate = _stmt.getText(_columnIndexOfSupplyDate)
          val _tmpSellerJson: String
          _tmpSellerJson = _stmt.getText(_columnIndexOfSellerJson)
          val _tmpBuyerJson: String
          _tmpBuyerJson = _stmt.getText(_columnIndexOfBuyerJson)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpPayableMinor: Long
          _tmpPayableMinor = _stmt.getLong(_columnIndexOfPayableMinor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTaxCurrency: String
          _tmpTaxCurrency = _stmt.getText(_columnIndexOfTaxCurrency)
          val _tmpCalculationVersion: String
          _tmpCalculationVersion = _stmt.getText(_columnIndexOfCalculationVersion)
          val _tmpSnapshotVersion: Int
          // Narrowed to Int exactly as in the single-row reads.
          _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion).toInt()
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpLifecycle: String
          _tmpLifecycle = _stmt.getText(_columnIndexOfLifecycle)
          val _tmpPhaseTwoJson: String
          _tmpPhaseTwoJson = _stmt.getText(_columnIndexOfPhaseTwoJson)
          val _tmpTaxBreakdownJson: String
          _tmpTaxBreakdownJson = _stmt.getText(_columnIndexOfTaxBreakdownJson)
          // One entity per credit; the list keeps the order SQLite returns, which no ORDER BY
          // fixes.
          _item = FiscalDocumentEntity(_tmpId,_tmpOperationKey,_tmpRequestHash,_tmpNumber,_tmpKind,_tmpSubtype,_tmpOriginalId,_tmpUnitId,_tmpIssuedAtUtc,_tmpSupplyDate,_tmpSellerJson,_tmpBuyerJson,_tmpNetMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpRoundingMinor,_tmpPayableMinor,_tmpReason,_tmpCreatedBy,_tmpShiftId,_tmpCurrency,_tmpTaxCurrency,_tmpCalculationVersion,_tmpSnapshotVersion,_tmpMode,_tmpLifecycle,_tmpPhaseTwoJson,_tmpTaxBreakdownJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the effects recorded for one document. The query has no ORDER BY, so their order is
   * not fixed, and an unknown id gives an empty list.
   */
  public override suspend fun effects(id: String): List<FiscalEffectEntity> {
    val _sql: String = "SELECT * FROM fiscal_effects WHERE documentId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Only five columns to look up; each one is read below without a null check.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        // Filled one effect per row until step() returns false.
        val _result: MutableList<FiscalEffectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalEffectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpAmount: Long
          // amount is read as the same Long the adapter bound, unchanged.
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          _item = FiscalEffectEntity(_tmpId,_tmpDocumentId,_tmpKind,_tmpTargetId,_tmpAmount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every document across all units, including those whose operationKey starts with
   * CORRECT:.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM fiscal_documents"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The count is read as Long and narrowed to Int with toInt.
        val _result: Int
        // COUNT(*) returns one row even on an empty table, where the value read is 0.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Returns the same 0 an empty table gives through the query.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit documents of one unit, highest number first. For example, numbers 1 to 10
   * with a limit of 3 give 10, 9, 8. A limit of 0 gives an empty list, and SQLite treats a
   * negative LIMIT as no bound, so -1 returns every document of the unit.
   */
  public override suspend fun latest(unit: String, limit: Int): List<FiscalDocumentEntity> {
    val _sql: String = "SELECT * FROM fiscal_documents WHERE unitId=? ORDER BY number DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The unit id fills the first placeholder, in the WHERE clause.
        _stmt.bindText(_argIndex, unit)
        _argIndex = 2
        // limit fills the second placeholder, the LIMIT value, widened to Long for the integer
        // bind.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperationKey: Int = getColumnIndexOrThrow(_stmt, "operationKey")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "requestHash")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSubtype: Int = getColumnIndexOrThrow(_stmt, "subtype")
        val _columnIndexOfOriginalId: Int = getColumnIndexOrThrow(_stmt, "originalId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfIssuedAtUtc: Int = getColumnIndexOrThrow(_stmt, "issuedAtUtc")
        val _columnIndexOfSupplyDate: Int = getColumnIndexOrThrow(_stmt, "supplyDate")
        val _columnIndexOfSellerJson: Int = getColumnIndexOrThrow(_stmt, "sellerJson")
        val _columnIndexOfBuyerJson: Int = getColumnIndexOrThrow(_stmt, "buyerJson")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfPayableMinor: Int = getColumnIndexOrThrow(_stmt, "payableMinor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTaxCurrency: Int = getColumnIndexOrThrow(_stmt, "taxCurrency")
        val _columnIndexOfCalculationVersion: Int = getColumnIndexOrThrow(_stmt, "calculationVersion")
        val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfLifecycle: Int = getColumnIndexOrThrow(_stmt, "lifecycle")
        val _columnIndexOfPhaseTwoJson: Int = getColumnIndexOrThrow(_stmt, "phaseTwoJson")
        val _columnIndexOfTaxBreakdownJson: Int = getColumnIndexOrThrow(_stmt, "taxBreakdownJson")
        val _result: MutableList<FiscalDocumentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalDocumentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperationKey: String
          _tmpOperationKey = _stmt.getText(_columnIndexOfOperationKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpNumber: Long
          // number is the sort key, so each entity's number is no larger than the one before it in
          // the list.
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSubtype: String
          _tmpSubtype = _stmt.getText(_columnIndexOfSubtype)
          val _tmpOriginalId: String?
          if (_stmt.isNull(_columnIndexOfOriginalId)) {
            _tmpOriginalId = null
          } else {
            _tmpOriginalId = _stmt.getText(_columnIndexOfOriginalId)
          }
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          val _tmpSupplyDate: String
          _tmpSupplyDate = _stmt.getText(_columnIndexOfSupplyDate)
          val _tmpSellerJson: String
          _tmpSellerJson = _stmt.getText(_columnIndexOfSellerJson)
          val _tmpBuyerJson: String
          _tmpBuyerJson = _stmt.getText(_columnIndexOfBuyerJson)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpPayableMinor: Long
          _tmpPayableMinor = _stmt.getLong(_columnIndexOfPayableMinor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTaxCurrency: String
          _tmpTaxCurrency = _stmt.getText(_columnIndexOfTaxCurrency)
          val _tmpCalculationVersion: String
          _tmpCalculationVersion = _stmt.getText(_columnIndexOfCalculationVersion)
          val _tmpSnapshotVersion: Int
          // Narrowed to Int, as in the other document reads.
          _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion).toInt()
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpLifecycle: String
          _tmpLifecycle = _stmt.getText(_columnIndexOfLifecycle)
          val _tmpPhaseTwoJson: String
          _tmpPhaseTwoJson = _stmt.getText(_columnIndexOfPhaseTwoJson)
          val _tmpTaxBreakdownJson: String
          _tmpTaxBreakdownJson = _stmt.getText(_columnIndexOfTaxBreakdownJson)
          _item = FiscalDocumentEntity(_tmpId,_tmpOperationKey,_tmpRequestHash,_tmpNumber,_tmpKind,_tmpSubtype,_tmpOriginalId,_tmpUnitId,_tmpIssuedAtUtc,_tmpSupplyDate,_tmpSellerJson,_tmpBuyerJson,_tmpNetMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpRoundingMinor,_tmpPayableMinor,_tmpReason,_tmpCreatedBy,_tmpShiftId,_tmpCurrency,_tmpTaxCurrency,_tmpCalculationVersion,_tmpSnapshotVersion,_tmpMode,_tmpLifecycle,_tmpPhaseTwoJson,_tmpTaxBreakdownJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns documents issued in the half-open range from inclusive to until exclusive, so
   * back-to-back ranges sharing a boundary never count a document twice. With from=100 and
   * until=200, a document at 100 is included and one at 200 is not. Documents whose operationKey
   * starts with CORRECT: are left out, and the query returns at most 10001 rows.
   */
  public override suspend fun periodDocuments(from: Long, until: Long): List<FiscalDocumentEntity> {
    // Sorting on issuedAtUtc and then number fixes the order even when two documents share an
    // issue time: at time 150, number 4 comes before number 9.
    val _sql: String =
        "SELECT * FROM fiscal_documents WHERE issuedAtUtc>=? AND issuedAtUtc<? AND operationKey NOT LIKE 'CORRECT:%' ORDER BY issuedAtUtc,number LIMIT 10001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // from fills the >= placeholder and until fills the < placeholder. If until is not greater
        // than from, no row can match and the list is empty.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperationKey: Int = getColumnIndexOrThrow(_stmt, "operationKey")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "requestHash")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSubtype: Int = getColumnIndexOrThrow(_stmt, "subtype")
        val _columnIndexOfOriginalId: Int = getColumnIndexOrThrow(_stmt, "originalId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfIssuedAtUtc: Int = getColumnIndexOrThrow(_stmt, "issuedAtUtc")
        val _columnIndexOfSupplyDate: Int = getColumnIndexOrThrow(_stmt, "supplyDate")
        val _columnIndexOfSellerJson: Int = getColumnIndexOrThrow(_stmt, "sellerJson")
        val _columnIndexOfBuyerJson: Int = getColumnIndexOrThrow(_stmt, "buyerJson")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfPayableMinor: Int = getColumnIndexOrThrow(_stmt, "payableMinor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTaxCurrency: Int = getColumnIndexOrThrow(_stmt, "taxCurrency")
        val _columnIndexOfCalculationVersion: Int = getColumnIndexOrThrow(_stmt, "calculationVersion")
        val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfLifecycle: Int = getColumnIndexOrThrow(_stmt, "lifecycle")
        val _columnIndexOfPhaseTwoJson: Int = getColumnIndexOrThrow(_stmt, "phaseTwoJson")
        val _columnIndexOfTaxBreakdownJson: Int = getColumnIndexOrThrow(_stmt, "taxBreakdownJson")
        // Filled in the ORDER BY order, so the list is sorted by time and then by number.
        val _result: MutableList<FiscalDocumentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalDocumentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperationKey: String
          _tmpOperationKey = _stmt.getText(_columnIndexOfOperationKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpNumber: Long
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSubtype: String
          _tmpSubtype = _stmt.getText(_columnIndexOfSubtype)
          val _tmpOriginalId: String?
          if (_stmt.isNull(_columnIndexOfOriginalId)) {
            _tmpOriginalId = null
          } else {
            _tmpOriginalId = _stmt.getText(_columnIndexOfOriginalId)
          }
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpIssuedAtUtc: Long
          // This value always lies in the requested range, since the WHERE clause kept only such
          // rows.
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          val _tmpSupplyDate: String
          _tmpSupplyDate = _stmt.getText(_columnIndexOfSupplyDate)
          val _tmpSellerJson: String
          _tmpSellerJson = _stmt.getText(_columnIndexOfSellerJson)
          val _tmpBuyerJson: String
          _tmpBuyerJson = _stmt.getText(_columnIndexOfBuyerJson)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpPayableMinor: Long
          _tmpPayableMinor = _stmt.getLong(_columnIndexOfPayableMinor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTaxCurrency: String
          _tmpTaxCurrency = _stmt.getText(_columnIndexOfTaxCurrency)
          val _tmpCalculationVersion: String
          _tmpCalculationVersion = _stmt.getText(_columnIndexOfCalculationVersion)
          val _tmpSnapshotVersion: Int
          _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion).toInt()
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpLifecycle: String
          _tmpLifecycle = _stmt.getText(_columnIndexOfLifecycle)
          val _tmpPhaseTwoJson: String
          _tmpPhaseTwoJson = _stmt.getText(_columnIndexOfPhaseTwoJson)
          val _tmpTaxBreakdownJson: String
          _tmpTaxBreakdownJson = _stmt.getText(_columnIndexOfTaxBreakdownJson)
          _item = FiscalDocumentEntity(_tmpId,_tmpOperationKey,_tmpRequestHash,_tmpNumber,_tmpKind,_tmpSubtype,_tmpOriginalId,_tmpUnitId,_tmpIssuedAtUtc,_tmpSupplyDate,_tmpSellerJson,_tmpBuyerJson,_tmpNetMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpRoundingMinor,_tmpPayableMinor,_tmpReason,_tmpCreatedBy,_tmpShiftId,_tmpCurrency,_tmpTaxCurrency,_tmpCalculationVersion,_tmpSnapshotVersion,_tmpMode,_tmpLifecycle,_tmpPhaseTwoJson,_tmpTaxBreakdownJson)
          _result.add(_item)
        }
        // At most 10001 entries; any rows past that are dropped by the LIMIT clause inside the
        // query.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns lines of documents in the same half-open period, with the same CORRECT: exclusion as
   * periodDocuments, capped at 100001 rows and in no fixed order. This cap is separate from the
   * document cap, so one period can reach one limit and not the other.
   */
  public override suspend fun periodLines(from: Long, until: Long): List<FiscalLineEntity> {
    // The join filters on document fields while l.* keeps only line columns in the result.
    val _sql: String =
        "SELECT l.* FROM fiscal_lines l JOIN fiscal_documents d ON d.id=l.documentId WHERE d.issuedAtUtc>=? AND d.issuedAtUtc<? AND d.operationKey NOT LIKE 'CORRECT:%' LIMIT 100001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // from and until bind in the same order as in periodDocuments, so the same pair of values
        // selects lines of the same documents.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfOriginalLineId: Int = getColumnIndexOrThrow(_stmt, "originalLineId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfNameAr: Int = getColumnIndexOrThrow(_stmt, "nameAr")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfUnitCode: Int = getColumnIndexOrThrow(_stmt, "unitCode")
        val _columnIndexOfQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "quantityMilli")
        val _columnIndexOfStockQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "stockQuantityMilli")
        val _columnIndexOfNetUnitPrice: Int = getColumnIndexOrThrow(_stmt, "netUnitPrice")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "rateBasisPoints")
        val _columnIndexOfReasonCode: Int = getColumnIndexOrThrow(_stmt, "reasonCode")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfLineAllowanceMinor: Int = getColumnIndexOrThrow(_stmt, "lineAllowanceMinor")
        val _columnIndexOfLineNetMinor: Int = getColumnIndexOrThrow(_stmt, "lineNetMinor")
        val _columnIndexOfLineVatMinor: Int = getColumnIndexOrThrow(_stmt, "lineVatMinor")
        val _columnIndexOfDocumentAllowanceMinor: Int = getColumnIndexOrThrow(_stmt, "documentAllowanceMinor")
        val _columnIndexOfTaxableMinor: Int = getColumnIndexOrThrow(_stmt, "taxableMinor")
        val _columnIndexOfCostMinor: Int = getColumnIndexOrThrow(_stmt, "costMinor")
        val _columnIndexOfInputUnitPrice: Int = getColumnIndexOrThrow(_stmt, "inputUnitPrice")
        val _columnIndexOfPriceIncludesVat: Int = getColumnIndexOrThrow(_stmt, "priceIncludesVat")
        // Empty when no document in the period has lines.
        val _result: MutableList<FiscalLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalLineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          // Lets callers group these lines under the documents from periodDocuments. The two lists
          // come from separate read calls, so a write landing between the calls could make them
          // disagree.
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpOriginalLineId: String?
          if (_stmt.isNull(_columnIndexOfOriginalLineId)) {
            _tmpOriginalLineId = null
          } else {
            _tmpOriginalLineId = _stmt.getText(_columnIndexOfOriginalLineId)
          }
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpUnitCode: String
          _tmpUnitCode = _stmt.getText(_columnIndexOfUnitCode)
          val _tmpQuantityMilli: Long
          _tmpQuantityMilli = _stmt.getLong(_columnIndexOfQuantityMilli)
          val _tmpStockQuantityMilli: Long
          _tmpStockQuantityMilli = _stmt.getLong(_columnIndexOfStockQuantityMilli)
          val _tmpNetUnitPrice: String
          _tmpNetUnitPrice = _stmt.getText(_columnIndexOfNetUnitPrice)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpRateBasisPoints: Int?
          if (_stmt.isNull(_columnIndexOfRateBasisPoints)) {
            _tmpRateBasisPoints = null
          } else {
            _tmpRateBasisPoints = _stmt.getLong(_columnIndexOfRateBasisPoints).toInt()
          }
          val _tmpReasonCode: String
          _tmpReasonCode = _stmt.getText(_columnIndexOfReasonCode)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpLineAllowanceMinor: Long
          _tmpLineAllowanceMinor = _stmt.getLong(_columnIndexOfLineAllowanceMinor)
          val _tmpLineNetMinor: Long
          _tmpLineNetMinor = _stmt.getLong(_columnIndexOfLineNetMinor)
          val _tmpLineVatMinor: Long
          _tmpLineVatMinor = _stmt.getLong(_columnIndexOfLineVatMinor)
          val _tmpDocumentAllowanceMinor: Long
          _tmpDocumentAllowanceMinor = _stmt.getLong(_columnIndexOfDocumentAllowanceMinor)
          val _tmpTaxableMinor: Long
          _tmpTaxableMinor = _stmt.getLong(_columnIndexOfTaxableMinor)
          val _tmpCostMinor: Long
          _tmpCostMinor = _stmt.getLong(_columnIndexOfCostMinor)
          val _tmpInputUnitPrice: String
          _tmpInputUnitPrice = _stmt.getText(_columnIndexOfInputUnitPrice)
          val _tmpPriceIncludesVat: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPriceIncludesVat).toInt()
          _tmpPriceIncludesVat = _tmp != 0
          _item = FiscalLineEntity(_tmpId,_tmpDocumentId,_tmpOrdinal,_tmpOriginalLineId,_tmpProductId,_tmpNameAr,_tmpNameEn,_tmpUnitCode,_tmpQuantityMilli,_tmpStockQuantityMilli,_tmpNetUnitPrice,_tmpCategory,_tmpRateBasisPoints,_tmpReasonCode,_tmpReason,_tmpLineAllowanceMinor,_tmpLineNetMinor,_tmpLineVatMinor,_tmpDocumentAllowanceMinor,_tmpTaxableMinor,_tmpCostMinor,_tmpInputUnitPrice,_tmpPriceIncludesVat)
          _result.add(_item)
        }
        // At most 100001 entries, in no order this query fixes.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The effects counterpart of periodLines: same period bounds, same CORRECT: exclusion, the same
   * 100001-row cap and no ORDER BY.
   */
  public override suspend fun periodEffects(from: Long, until: Long): List<FiscalEffectEntity> {
    // Selecting e.* keeps only effect columns, so the id and kind lookups below read the effect's
    // own values, not those of the joined document.
    val _sql: String =
        "SELECT e.* FROM fiscal_effects e JOIN fiscal_documents d ON d.id=e.documentId WHERE d.issuedAtUtc>=? AND d.issuedAtUtc<? AND d.operationKey NOT LIKE 'CORRECT:%' LIMIT 100001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same half-open bounds as periodDocuments: from is included and until is not.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        // Empty when no document in the period has effects.
        val _result: MutableList<FiscalEffectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalEffectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          // Matches an id among the documents periodDocuments returns for the same bounds, as long
          // as no write lands between the two calls.
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          _item = FiscalEffectEntity(_tmpId,_tmpDocumentId,_tmpKind,_tmpTargetId,_tmpAmount)
          _result.add(_item)
        }
        // At most 100001 effects, in no fixed order.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns effects of kind ACCOUNT that belong to documents of one shift, up to 100001 rows.
   * Unlike the period reads, it keeps documents whose operationKey starts with CORRECT:, and it
   * applies no issue-time bound.
   */
  public override suspend fun shiftSettlementEffects(shift: String): List<FiscalEffectEntity> {
    // The kind test is on the effect and the shift test is on the document, so the shift is the
    // one stored on the document, not on the effect.
    val _sql: String =
        "SELECT e.* FROM fiscal_effects e JOIN fiscal_documents d ON d.id=e.documentId WHERE d.shiftId=? AND e.kind='ACCOUNT' LIMIT 100001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The shift id is the only argument.
        _stmt.bindText(_argIndex, shift)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        // Empty when the shift has no documents or none of its documents carries an ACCOUNT
        // effect.
        val _result: MutableList<FiscalEffectEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalEffectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpKind: String
          // Always ACCOUNT here, since the WHERE clause fixed it.
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          // Each effect keeps its stored amount; nothing here sums amounts across the shift.
          _item = FiscalEffectEntity(_tmpId,_tmpDocumentId,_tmpKind,_tmpTargetId,_tmpAmount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Holds no state; it only reports this class's converter needs to Room.
   */
  public companion object {
    /**
     * An empty list tells Room that no type converters are needed, because every field above is
     * bound and read directly as text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
