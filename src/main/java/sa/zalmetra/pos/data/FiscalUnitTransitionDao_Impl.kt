/*
 * Implements FiscalUnitTransitionDao with prepared SQLite statements run through performSuspending
 * on the shared RoomDatabase. The only write, insert, goes through an INSERT OR ABORT adapter
 * inside a write transaction. Every query runs read-only, binds its argument, steps the statement
 * and builds the result, and a finally block closes the statement whether mapping succeeds or
 * throws. The count queries and the pending list share one filter: issued PHASE_TWO documents
 * whose newest transmission event is missing or is not REPORTED, CLEARED or REJECTED. That filter
 * is limited either to one unit or to every unit that appears as an oldUnitId.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import sa.zalmetra.pos.fiscal.FiscalPendingDocument

@Suppress("UNCHECKED_CAST")
public class FiscalUnitTransitionDao_Impl(
  __db: RoomDatabase,
) : FiscalUnitTransitionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFiscalUnitTransitionEntity:
      EntityInsertAdapter<FiscalUnitTransitionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFiscalUnitTransitionEntity = object :
        EntityInsertAdapter<FiscalUnitTransitionEntity>() {
      // OR ABORT means a duplicate id fails the statement and the exception reaches the caller of
      // insert; nothing already stored is changed.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `fiscal_unit_transitions` (`id`,`oldUnitId`,`newUnitId`,`oldLastNumber`,`oldUnreported`,`reason`,`userId`,`createdAtUtc`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FiscalUnitTransitionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.oldUnitId)
        statement.bindText(3, entity.newUnitId)
        statement.bindLong(4, entity.oldLastNumber)
        // oldUnreported is an Int in the entity, but SQLite integers are bound as longs, so it is
        // widened here and narrowed back with toInt when it is read.
        statement.bindLong(5, entity.oldUnreported.toLong())
        statement.bindText(6, entity.reason)
        statement.bindText(7, entity.userId)
        statement.bindLong(8, entity.createdAtUtc)
      }
    }
  }

  /**
   * The false and true flags ask for a writable connection and a transaction, so the insert runs
   * inside a transaction.
   */
  public override suspend fun insert(value: FiscalUnitTransitionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFiscalUnitTransitionEntity.insert(_connection, value)
  }

  public override suspend fun all(): List<FiscalUnitTransitionEntity> {
    val _sql: String = "SELECT * FROM fiscal_unit_transitions ORDER BY createdAtUtc"
    // The true and false flags ask for a read-only connection without a transaction, as every
    // query in this class does.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before stepping, so the SELECT * result
        // maps correctly whatever the table's column order; a missing column throws before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOldUnitId: Int = getColumnIndexOrThrow(_stmt, "oldUnitId")
        val _columnIndexOfNewUnitId: Int = getColumnIndexOrThrow(_stmt, "newUnitId")
        val _columnIndexOfOldLastNumber: Int = getColumnIndexOrThrow(_stmt, "oldLastNumber")
        val _columnIndexOfOldUnreported: Int = getColumnIndexOrThrow(_stmt, "oldUnreported")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<FiscalUnitTransitionEntity> = mutableListOf()
        // Rows arrive oldest first by createdAtUtc; an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: FiscalUnitTransitionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOldUnitId: String
          _tmpOldUnitId = _stmt.getText(_columnIndexOfOldUnitId)
          val _tmpNewUnitId: String
          _tmpNewUnitId = _stmt.getText(_columnIndexOfNewUnitId)
          val _tmpOldLastNumber: Long
          _tmpOldLastNumber = _stmt.getLong(_columnIndexOfOldLastNumber)
          val _tmpOldUnreported: Int
          _tmpOldUnreported = _stmt.getLong(_columnIndexOfOldUnreported).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item =
              FiscalUnitTransitionEntity(_tmpId,_tmpOldUnitId,_tmpNewUnitId,_tmpOldLastNumber,_tmpOldUnreported,_tmpReason,_tmpUserId,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isRetired(unitId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM fiscal_unit_transitions WHERE oldUnitId=?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: Boolean
        // EXISTS always yields one row holding 0 or 1, so the else branch is only a fallback; a
        // value of 1 maps to true.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun fromUnit(unitId: String): FiscalUnitTransitionEntity? {
    val _sql: String = "SELECT * FROM fiscal_unit_transitions WHERE oldUnitId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOldUnitId: Int = getColumnIndexOrThrow(_stmt, "oldUnitId")
        val _columnIndexOfNewUnitId: Int = getColumnIndexOrThrow(_stmt, "newUnitId")
        val _columnIndexOfOldLastNumber: Int = getColumnIndexOrThrow(_stmt, "oldLastNumber")
        val _columnIndexOfOldUnreported: Int = getColumnIndexOrThrow(_stmt, "oldUnreported")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: FiscalUnitTransitionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOldUnitId: String
          _tmpOldUnitId = _stmt.getText(_columnIndexOfOldUnitId)
          val _tmpNewUnitId: String
          _tmpNewUnitId = _stmt.getText(_columnIndexOfNewUnitId)
          val _tmpOldLastNumber: Long
          _tmpOldLastNumber = _stmt.getLong(_columnIndexOfOldLastNumber)
          val _tmpOldUnreported: Int
          _tmpOldUnreported = _stmt.getLong(_columnIndexOfOldUnreported).toInt()
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _result =
              FiscalUnitTransitionEntity(_tmpId,_tmpOldUnitId,_tmpNewUnitId,_tmpOldLastNumber,_tmpOldUnreported,_tmpReason,_tmpUserId,_tmpCreatedAtUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unreportedOf(unitId: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM fiscal_documents d WHERE d.unitId=? AND d.lifecycle='ISSUED' AND d.mode='PHASE_TWO' AND COALESCE((SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=d.id ORDER BY e.ordinal DESC LIMIT 1),'') NOT IN ('REPORTED','CLEARED','REJECTED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: Int
        // COUNT(*) returns one row even when nothing matches, giving 0. For example, a unit with
        // three issued PHASE_TWO documents, one without events and two whose latest event is
        // CLEARED, yields 1.
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun retiredUnreported(): Int {
    // Uses the same filter as unreportedOf but binds no argument. The IN subquery covers every
    // retired unit at once, so a document counts when its unit was retired by any transition.
    val _sql: String =
        "SELECT COUNT(*) FROM fiscal_documents d WHERE d.lifecycle='ISSUED' AND d.mode='PHASE_TWO' AND d.unitId IN (SELECT oldUnitId FROM fiscal_unit_transitions) AND COALESCE((SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=d.id ORDER BY e.ordinal DESC LIMIT 1),'') NOT IN ('REPORTED','CLEARED','REJECTED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun retiredUnreportedList(limit: Int): List<FiscalPendingDocument> {
    val _sql: String =
        "SELECT d.id AS documentId, d.subtype AS subtype, d.issuedAtUtc AS issuedAtUtc FROM fiscal_documents d WHERE d.lifecycle='ISSUED' AND d.mode='PHASE_TWO' AND d.unitId IN (SELECT oldUnitId FROM fiscal_unit_transitions) AND COALESCE((SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=d.id ORDER BY e.ordinal DESC LIMIT 1),'') NOT IN ('REPORTED','CLEARED','REJECTED') ORDER BY d.issuedAtUtc LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit caps the rows after sorting by issuedAtUtc, so the oldest pending documents come
        // first. A limit of 0 gives an empty list, and in SQLite a negative limit removes the cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<FiscalPendingDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalPendingDocument
          val _tmpDocumentId: String
          // Columns are read by position, which relies on the SELECT listing documentId, subtype
          // and issuedAtUtc in exactly that order.
          _tmpDocumentId = _stmt.getText(0)
          val _tmpSubtype: String
          _tmpSubtype = _stmt.getText(1)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(2)
          _item = FiscalPendingDocument(_tmpDocumentId,_tmpSubtype,_tmpIssuedAtUtc)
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
     * The list is empty because every field binds as text or a long, so no type converters are
     * needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
