/*
 * Implements ReportDeliveryDao with SQLite statements over the given Room database. The
 * constructor builds one upsert adapter pairing an INSERT with an UPDATE keyed on id, which save
 * runs in a write transaction. observePending and pending run the same pending-status query and
 * map rows by column name. The first returns a Flow that re-queries whenever report_deliveries
 * changes, and the second reads once.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ReportDeliveryDao_Impl(
  __db: RoomDatabase,
) : ReportDeliveryDao {
  /**
   * Connection source for every query and transaction, taken from the constructor argument of the
   * same name.
   */
  private val __db: RoomDatabase

  private val __upsertAdapterOfReportDeliveryEntity: EntityUpsertAdapter<ReportDeliveryEntity>
  init {
    this.__db = __db
    // The upsert tries the INSERT first and, if it fails on an existing id, runs the UPDATE
    // instead, so save both creates and replaces a delivery.
    this.__upsertAdapterOfReportDeliveryEntity = EntityUpsertAdapter<ReportDeliveryEntity>(object : EntityInsertAdapter<ReportDeliveryEntity>() {
      // Column order here fixes the bind indices 1 to 9 used below, so adding a field means
      // updating both statement lists and both bind methods.
      protected override fun createQuery(): String = "INSERT INTO `report_deliveries` (`id`,`shiftId`,`channel`,`destination`,`message`,`status`,`error`,`nextChunk`,`createdAtUtc`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReportDeliveryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.shiftId)
        statement.bindText(3, entity.channel)
        statement.bindText(4, entity.destination)
        statement.bindText(5, entity.message)
        statement.bindText(6, entity.status)
        // error is the only nullable column, so it alone binds NULL explicitly instead of text.
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpError)
        }
        // SQLite integers are bound as Long, so nextChunk widens from Int here and is narrowed
        // back with toInt when read.
        statement.bindLong(8, entity.nextChunk.toLong())
        statement.bindLong(9, entity.createdAtUtc)
      }
    }, object : EntityDeleteOrUpdateAdapter<ReportDeliveryEntity>() {
      // Rewrites every column of the matching row, including id with its own value; the tenth
      // placeholder is the id in the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `report_deliveries` SET `id` = ?,`shiftId` = ?,`channel` = ?,`destination` = ?,`message` = ?,`status` = ?,`error` = ?,`nextChunk` = ?,`createdAtUtc` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ReportDeliveryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.shiftId)
        statement.bindText(3, entity.channel)
        statement.bindText(4, entity.destination)
        statement.bindText(5, entity.message)
        statement.bindText(6, entity.status)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpError)
        }
        statement.bindLong(8, entity.nextChunk.toLong())
        statement.bindLong(9, entity.createdAtUtc)
        statement.bindText(10, entity.id)
      }
    })
  }

  /**
   * The arguments false and true ask for a writable connection inside a transaction, so the insert
   * and any fallback update commit together.
   */
  public override suspend fun save(value: ReportDeliveryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfReportDeliveryEntity.upsert(_connection, value)
  }

  /**
   * Emits the pending list when collected and again each time report_deliveries is written through
   * this database, re-running the whole query each time.
   */
  public override fun observePending(): Flow<List<ReportDeliveryEntity>> {
    val _sql: String = "SELECT * FROM report_deliveries WHERE status NOT IN ('SENT', 'DRAFT_OPENED') ORDER BY createdAtUtc"
    // false means each re-query runs outside a transaction; the table array names what invalidates
    // the flow.
    return createFlow(__db, false, arrayOf("report_deliveries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are resolved by name once, before stepping, and throw if a column is missing
        // rather than reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfNextChunk: Int = getColumnIndexOrThrow(_stmt, "nextChunk")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<ReportDeliveryEntity> = mutableListOf()
        // step advances one row at a time and returns false after the last, so an empty table
        // yields an empty list, never null.
        while (_stmt.step()) {
          val _item: ReportDeliveryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpNextChunk: Int
          _tmpNextChunk = _stmt.getLong(_columnIndexOfNextChunk).toInt()
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          // Arguments go positionally in the entity's constructor order, so reordering its fields
          // would silently swap same-typed String values.
          _item = ReportDeliveryEntity(_tmpId,_tmpShiftId,_tmpChannel,_tmpDestination,_tmpMessage,_tmpStatus,_tmpError,_tmpNextChunk,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a read or mapping throws mid-loop.
        _stmt.close()
      }
    }
  }

  public override suspend fun pending(): List<ReportDeliveryEntity> {
    val _sql: String = "SELECT * FROM report_deliveries WHERE status NOT IN ('SENT', 'DRAFT_OPENED') ORDER BY createdAtUtc"
    // true and false request a read-only connection with no transaction; the mapping below matches
    // observePending row for row.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfDestination: Int = getColumnIndexOrThrow(_stmt, "destination")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfNextChunk: Int = getColumnIndexOrThrow(_stmt, "nextChunk")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<ReportDeliveryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReportDeliveryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpDestination: String
          _tmpDestination = _stmt.getText(_columnIndexOfDestination)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpNextChunk: Int
          _tmpNextChunk = _stmt.getLong(_columnIndexOfNextChunk).toInt()
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item = ReportDeliveryEntity(_tmpId,_tmpShiftId,_tmpChannel,_tmpDestination,_tmpMessage,_tmpStatus,_tmpError,_tmpNextChunk,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        // Rows come back in createdAtUtc order, so callers see the oldest pending delivery first.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps to String, Int or Long directly, needing no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
