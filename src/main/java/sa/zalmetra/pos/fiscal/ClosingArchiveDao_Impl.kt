/*
 * Implements the closing archive DAO over Room's connection API. Insert binds an entity into a
 * prepared INSERT OR ABORT. Find and count each prepare a query, step it once, map the row and
 * always close the statement. All three run through performSuspending, which supplies the
 * connection. The insert adapter is built once in init and reused for every insert.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class ClosingArchiveDao_Impl(
  __db: RoomDatabase,
) : ClosingArchiveDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfClosingArchiveEntity: EntityInsertAdapter<ClosingArchiveEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfClosingArchiveEntity = object : EntityInsertAdapter<ClosingArchiveEntity>() {
      // Column order here fixes the bind indexes below: 1 is shiftId through 5, which is
      // snapshotJson.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `operational_closings` (`shiftId`,`requestKey`,`createdAtUtc`,`createdBy`,`snapshotJson`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClosingArchiveEntity) {
        statement.bindText(1, entity.shiftId)
        statement.bindText(2, entity.requestKey)
        statement.bindLong(3, entity.createdAtUtc)
        statement.bindText(4, entity.createdBy)
        statement.bindText(5, entity.snapshotJson)
      }
    }
  }

  public override suspend fun insert(value: ClosingArchiveEntity) {
    // Runs writable and inside a transaction; a duplicate shiftId aborts the statement and the
    // exception reaches the caller.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfClosingArchiveEntity.insert(_connection, value)
    }
  }

  public override suspend fun find(id: String): ClosingArchiveEntity? {
    val _sql: String = "SELECT * FROM operational_closings WHERE shiftId=?"
    // Runs read-only and without a transaction, since it only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are resolved by name, so the table's column order does not matter; a missing
        // column throws.
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfRequestKey: Int = getColumnIndexOrThrow(_stmt, "requestKey")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "snapshotJson")
        val _result: ClosingArchiveEntity?
        if (_stmt.step()) {
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpRequestKey: String
          _tmpRequestKey = _stmt.getText(_columnIndexOfRequestKey)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpSnapshotJson: String
          _tmpSnapshotJson = _stmt.getText(_columnIndexOfSnapshotJson)
          _result = ClosingArchiveEntity(_tmpShiftId,_tmpRequestKey,_tmpCreatedAtUtc,_tmpCreatedBy,_tmpSnapshotJson)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Runs on every path, including a throw while binding or reading.
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM operational_closings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit value; it is narrowed to Int here.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // COUNT(*) always yields one row, so this branch only guards an empty result.
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Stays empty because every field maps directly to TEXT or INTEGER.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
