/*
 * Writes and reads rows of the fiscal_corrections table through a Room database, each row carrying
 * a root document id, a rejected document id, a replacement document id and an attempt number.
 * Every insert goes through one prepared insert adapter, which is built once at construction.
 * Every read opens a fresh statement on a connection handed out by performSuspending, binds a
 * single text argument and maps columns by name into a FiscalCorrectionEntity. The statement is
 * then closed in a finally block. Single-row lookups return null when nothing matches, chain
 * returns an empty list, and correctedIn counts joined rows and returns 0 when there are none.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * The suppressed warnings cover the unchecked casts and the double-underscore local names used
 * throughout the class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "DEPRECATION")
public class FiscalCorrectionDao_Impl(
  __db: RoomDatabase,
) : FiscalCorrectionDao {
  /**
   * This is the one database handle shared by the insert and every query; each method passes it to
   * performSuspending, which supplies the connection.
   */
  private val __db: RoomDatabase

  /**
   * The adapter is built once in init and reused for every insert, so the SQL text and the binding
   * order live in one place.
   */
  private val __insertAdapterOfFiscalCorrectionEntity: EntityInsertAdapter<FiscalCorrectionEntity>
  init {
    this.__db = __db
    // This runs after __db is assigned, so the adapter exists before any method can be called on
    // the instance.
    this.__insertAdapterOfFiscalCorrectionEntity = object :
        EntityInsertAdapter<FiscalCorrectionEntity>() {
      // With OR ABORT, a row that breaks a table constraint makes the statement fail and throw to
      // the caller. No existing row is replaced and no insert is silently skipped.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `fiscal_corrections` (`id`,`saleId`,`rootDocumentId`,`rejectedDocumentId`,`replacementDocumentId`,`attempt`,`category`,`reason`,`authorityIssuesJson`,`changedFieldsJson`,`userId`,`createdAtUtc`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 12 must follow the column list in createQuery exactly;
      // reordering one without the other shifts values into the wrong columns. Every text field
      // goes through bindText, so each is expected to be a non-null String.
      protected override fun bind(statement: SQLiteStatement, entity: FiscalCorrectionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.saleId)
        statement.bindText(3, entity.rootDocumentId)
        statement.bindText(4, entity.rejectedDocumentId)
        statement.bindText(5, entity.replacementDocumentId)
        // Attempt is an Int that is widened to Long for SQLite's integer binding. The read paths
        // narrow it back with toInt, so the round trip is exact.
        statement.bindLong(6, entity.attempt.toLong())
        statement.bindText(7, entity.category)
        statement.bindText(8, entity.reason)
        statement.bindText(9, entity.authorityIssuesJson)
        statement.bindText(10, entity.changedFieldsJson)
        statement.bindText(11, entity.userId)
        // The timestamp is stored as the raw Long with no unit conversion, and it is read back the
        // same way.
        statement.bindLong(12, entity.createdAtUtc)
      }
    }
  }

  /**
   * The flags ask for a writable connection with a transaction, so a failing insert leaves no
   * partial row. The read methods below pass the opposite flags: read-only and no transaction.
   */
  public override suspend fun insert(value: FiscalCorrectionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfFiscalCorrectionEntity.insert(_connection, value)
  }

  /**
   * Returns the first row whose rejectedDocumentId equals documentId, or null if there is none.
   * The query has no ORDER BY, so when several rows match, which one SQLite yields first is not
   * fixed by the query.
   */
  public override suspend fun ofRejected(documentId: String): FiscalCorrectionEntity? {
    val _sql: String = "SELECT * FROM fiscal_corrections WHERE rejectedDocumentId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try starts right after prepare, so the statement is closed even when binding or a
      // column lookup throws.
      try {
        _stmt.bindText(1, documentId)
        // Indexes are resolved by name against SELECT *, so the physical column order of the table
        // does not matter. A column that is missing throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSaleId: Int = getColumnIndexOrThrow(_stmt, "saleId")
        val _columnIndexOfRootDocumentId: Int = getColumnIndexOrThrow(_stmt, "rootDocumentId")
        val _columnIndexOfRejectedDocumentId: Int = getColumnIndexOrThrow(_stmt,
            "rejectedDocumentId")
        val _columnIndexOfReplacementDocumentId: Int = getColumnIndexOrThrow(_stmt,
            "replacementDocumentId")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfAuthorityIssuesJson: Int = getColumnIndexOrThrow(_stmt,
            "authorityIssuesJson")
        val _columnIndexOfChangedFieldsJson: Int = getColumnIndexOrThrow(_stmt, "changedFieldsJson")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: FiscalCorrectionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSaleId: String
          _tmpSaleId = _stmt.getText(_columnIndexOfSaleId)
          val _tmpRootDocumentId: String
          _tmpRootDocumentId = _stmt.getText(_columnIndexOfRootDocumentId)
          val _tmpRejectedDocumentId: String
          _tmpRejectedDocumentId = _stmt.getText(_columnIndexOfRejectedDocumentId)
          val _tmpReplacementDocumentId: String
          _tmpReplacementDocumentId = _stmt.getText(_columnIndexOfReplacementDocumentId)
          val _tmpAttempt: Int
          // The value was written from an Int in bind, so narrowing with toInt loses nothing for
          // rows that this class inserted.
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpAuthorityIssuesJson: String
          _tmpAuthorityIssuesJson = _stmt.getText(_columnIndexOfAuthorityIssuesJson)
          val _tmpChangedFieldsJson: String
          _tmpChangedFieldsJson = _stmt.getText(_columnIndexOfChangedFieldsJson)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          // The constructor arguments are positional and follow the same order as the twelve
          // values bound in insert.
          _result =
              FiscalCorrectionEntity(_tmpId,_tmpSaleId,_tmpRootDocumentId,_tmpRejectedDocumentId,_tmpReplacementDocumentId,_tmpAttempt,_tmpCategory,_tmpReason,_tmpAuthorityIssuesJson,_tmpChangedFieldsJson,_tmpUserId,_tmpCreatedAtUtc)
        } else {
          // A false first step means no row matched, which is reported as null rather than as an
          // exception.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the native statement on both the normal path and the
        // exception path.
        _stmt.close()
      }
    }
  }

  /**
   * Works the same way as ofRejected but matches on replacementDocumentId. It returns the first
   * matching row or null, and the order among several matches is again not fixed by the query.
   */
  public override suspend fun ofReplacement(documentId: String): FiscalCorrectionEntity? {
    val _sql: String = "SELECT * FROM fiscal_corrections WHERE replacementDocumentId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, documentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSaleId: Int = getColumnIndexOrThrow(_stmt, "saleId")
        val _columnIndexOfRootDocumentId: Int = getColumnIndexOrThrow(_stmt, "rootDocumentId")
        val _columnIndexOfRejectedDocumentId: Int = getColumnIndexOrThrow(_stmt,
            "rejectedDocumentId")
        val _columnIndexOfReplacementDocumentId: Int = getColumnIndexOrThrow(_stmt,
            "replacementDocumentId")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfAuthorityIssuesJson: Int = getColumnIndexOrThrow(_stmt,
            "authorityIssuesJson")
        val _columnIndexOfChangedFieldsJson: Int = getColumnIndexOrThrow(_stmt, "changedFieldsJson")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: FiscalCorrectionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSaleId: String
          _tmpSaleId = _stmt.getText(_columnIndexOfSaleId)
          val _tmpRootDocumentId: String
          _tmpRootDocumentId = _stmt.getText(_columnIndexOfRootDocumentId)
          val _tmpRejectedDocumentId: String
          _tmpRejectedDocumentId = _stmt.getText(_columnIndexOfRejectedDocumentId)
          val _tmpReplacementDocumentId: String
          _tmpReplacementDocumentId = _stmt.getText(_columnIndexOfReplacementDocumentId)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpAuthorityIssuesJson: String
          _tmpAuthorityIssuesJson = _stmt.getText(_columnIndexOfAuthorityIssuesJson)
          val _tmpChangedFieldsJson: String
          _tmpChangedFieldsJson = _stmt.getText(_columnIndexOfChangedFieldsJson)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _result =
              FiscalCorrectionEntity(_tmpId,_tmpSaleId,_tmpRootDocumentId,_tmpRejectedDocumentId,_tmpReplacementDocumentId,_tmpAttempt,_tmpCategory,_tmpReason,_tmpAuthorityIssuesJson,_tmpChangedFieldsJson,_tmpUserId,_tmpCreatedAtUtc)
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
   * Picks the row for rootId with the highest attempt. For example, rows with attempts 1, 2 and 3
   * yield the attempt-3 row, and no rows yield null. Rows that tie on attempt have no defined
   * winner.
   */
  public override suspend fun latest(rootId: String): FiscalCorrectionEntity? {
    val _sql: String =
        "SELECT * FROM fiscal_corrections WHERE rootDocumentId=? ORDER BY attempt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, rootId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSaleId: Int = getColumnIndexOrThrow(_stmt, "saleId")
        val _columnIndexOfRootDocumentId: Int = getColumnIndexOrThrow(_stmt, "rootDocumentId")
        val _columnIndexOfRejectedDocumentId: Int = getColumnIndexOrThrow(_stmt,
            "rejectedDocumentId")
        val _columnIndexOfReplacementDocumentId: Int = getColumnIndexOrThrow(_stmt,
            "replacementDocumentId")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfAuthorityIssuesJson: Int = getColumnIndexOrThrow(_stmt,
            "authorityIssuesJson")
        val _columnIndexOfChangedFieldsJson: Int = getColumnIndexOrThrow(_stmt, "changedFieldsJson")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: FiscalCorrectionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSaleId: String
          _tmpSaleId = _stmt.getText(_columnIndexOfSaleId)
          val _tmpRootDocumentId: String
          _tmpRootDocumentId = _stmt.getText(_columnIndexOfRootDocumentId)
          val _tmpRejectedDocumentId: String
          _tmpRejectedDocumentId = _stmt.getText(_columnIndexOfRejectedDocumentId)
          val _tmpReplacementDocumentId: String
          _tmpReplacementDocumentId = _stmt.getText(_columnIndexOfReplacementDocumentId)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpAuthorityIssuesJson: String
          _tmpAuthorityIssuesJson = _stmt.getText(_columnIndexOfAuthorityIssuesJson)
          val _tmpChangedFieldsJson: String
          _tmpChangedFieldsJson = _stmt.getText(_columnIndexOfChangedFieldsJson)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _result =
              FiscalCorrectionEntity(_tmpId,_tmpSaleId,_tmpRootDocumentId,_tmpRejectedDocumentId,_tmpReplacementDocumentId,_tmpAttempt,_tmpCategory,_tmpReason,_tmpAuthorityIssuesJson,_tmpChangedFieldsJson,_tmpUserId,_tmpCreatedAtUtc)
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
   * Returns every row for rootId in ascending attempt order. For example, rows stored as attempts
   * 3, 1, 2 come back as 1, 2, 3. When nothing matches, the result is an empty list, never null.
   */
  public override suspend fun chain(rootId: String): List<FiscalCorrectionEntity> {
    val _sql: String = "SELECT * FROM fiscal_corrections WHERE rootDocumentId=? ORDER BY attempt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, rootId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSaleId: Int = getColumnIndexOrThrow(_stmt, "saleId")
        val _columnIndexOfRootDocumentId: Int = getColumnIndexOrThrow(_stmt, "rootDocumentId")
        val _columnIndexOfRejectedDocumentId: Int = getColumnIndexOrThrow(_stmt,
            "rejectedDocumentId")
        val _columnIndexOfReplacementDocumentId: Int = getColumnIndexOrThrow(_stmt,
            "replacementDocumentId")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfAuthorityIssuesJson: Int = getColumnIndexOrThrow(_stmt,
            "authorityIssuesJson")
        val _columnIndexOfChangedFieldsJson: Int = getColumnIndexOrThrow(_stmt, "changedFieldsJson")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<FiscalCorrectionEntity> = mutableListOf()
        // Each step advances to the next row, and the loop ends when step returns false. The list
        // is built in the order SQLite delivers, which is the ORDER BY attempt order.
        while (_stmt.step()) {
          val _item: FiscalCorrectionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSaleId: String
          _tmpSaleId = _stmt.getText(_columnIndexOfSaleId)
          val _tmpRootDocumentId: String
          _tmpRootDocumentId = _stmt.getText(_columnIndexOfRootDocumentId)
          val _tmpRejectedDocumentId: String
          _tmpRejectedDocumentId = _stmt.getText(_columnIndexOfRejectedDocumentId)
          val _tmpReplacementDocumentId: String
          _tmpReplacementDocumentId = _stmt.getText(_columnIndexOfReplacementDocumentId)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpAuthorityIssuesJson: String
          _tmpAuthorityIssuesJson = _stmt.getText(_columnIndexOfAuthorityIssuesJson)
          val _tmpChangedFieldsJson: String
          _tmpChangedFieldsJson = _stmt.getText(_columnIndexOfChangedFieldsJson)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item =
              FiscalCorrectionEntity(_tmpId,_tmpSaleId,_tmpRootDocumentId,_tmpRejectedDocumentId,_tmpReplacementDocumentId,_tmpAttempt,_tmpCategory,_tmpReason,_tmpAuthorityIssuesJson,_tmpChangedFieldsJson,_tmpUserId,_tmpCreatedAtUtc)
          // Each row becomes a new entity, so the list holds no shared instances.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts correction rows whose rejectedDocumentId matches a fiscal_documents row with the given
   * unitId. Because it is an inner join, corrections whose rejected id has no matching document
   * are not counted. The result counts rows, not distinct documents: for example, two corrections
   * rejecting D1 and one rejecting D2, both in that unit, give 3.
   */
  public override suspend fun correctedIn(unitId: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM fiscal_corrections c JOIN fiscal_documents d ON d.id=c.rejectedDocumentId WHERE d.unitId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, unitId)
        val _result: Int
        // An aggregate COUNT always produces exactly one row, so the else branch serves only as a
        // fallback that yields 0.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the count itself; it is read as a Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The companion only reports the type converters this class depends on.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to String, Int or Long without
     * conversion.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
