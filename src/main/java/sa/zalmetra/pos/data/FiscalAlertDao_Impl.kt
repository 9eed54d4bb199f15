package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FiscalAlertDao_Impl(
  __db: RoomDatabase,
) : FiscalAlertDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFiscalAlertEntity: EntityInsertAdapter<FiscalAlertEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFiscalAlertEntity = object : EntityInsertAdapter<FiscalAlertEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `fiscal_alerts` (`key`,`level`,`message`,`createdAtUtc`,`resolvedAtUtc`,`notified`,`telegram`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FiscalAlertEntity) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.level)
        statement.bindText(3, entity.message)
        statement.bindLong(4, entity.createdAtUtc)
        val _tmpResolvedAtUtc: Long? = entity.resolvedAtUtc
        if (_tmpResolvedAtUtc == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpResolvedAtUtc)
        }
        val _tmp: Int = if (entity.notified) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.telegram)
      }
    }
  }

  public override suspend fun insertIfAbsent(value: FiscalAlertEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfFiscalAlertEntity.insertAndReturnId(_connection, value)
  }

  public override fun observeActive(): Flow<List<FiscalAlertEntity>> {
    val _sql: String =
        "SELECT * FROM fiscal_alerts WHERE resolvedAtUtc IS NULL ORDER BY CASE level WHEN 'CRITICAL' THEN 0 WHEN 'WARNING' THEN 1 ELSE 2 END, createdAtUtc"
    return createFlow(__db, false, arrayOf("fiscal_alerts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _columnIndexOfResolvedAtUtc: Int = getColumnIndexOrThrow(_stmt, "resolvedAtUtc")
        val _columnIndexOfNotified: Int = getColumnIndexOrThrow(_stmt, "notified")
        val _columnIndexOfTelegram: Int = getColumnIndexOrThrow(_stmt, "telegram")
        val _result: MutableList<FiscalAlertEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalAlertEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpLevel: String
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          val _tmpResolvedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfResolvedAtUtc)) {
            _tmpResolvedAtUtc = null
          } else {
            _tmpResolvedAtUtc = _stmt.getLong(_columnIndexOfResolvedAtUtc)
          }
          val _tmpNotified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNotified).toInt()
          _tmpNotified = _tmp != 0
          val _tmpTelegram: String
          _tmpTelegram = _stmt.getText(_columnIndexOfTelegram)
          _item =
              FiscalAlertEntity(_tmpKey,_tmpLevel,_tmpMessage,_tmpCreatedAtUtc,_tmpResolvedAtUtc,_tmpNotified,_tmpTelegram)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun active(): List<FiscalAlertEntity> {
    val _sql: String = "SELECT * FROM fiscal_alerts WHERE resolvedAtUtc IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _columnIndexOfResolvedAtUtc: Int = getColumnIndexOrThrow(_stmt, "resolvedAtUtc")
        val _columnIndexOfNotified: Int = getColumnIndexOrThrow(_stmt, "notified")
        val _columnIndexOfTelegram: Int = getColumnIndexOrThrow(_stmt, "telegram")
        val _result: MutableList<FiscalAlertEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalAlertEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpLevel: String
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          val _tmpResolvedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfResolvedAtUtc)) {
            _tmpResolvedAtUtc = null
          } else {
            _tmpResolvedAtUtc = _stmt.getLong(_columnIndexOfResolvedAtUtc)
          }
          val _tmpNotified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNotified).toInt()
          _tmpNotified = _tmp != 0
          val _tmpTelegram: String
          _tmpTelegram = _stmt.getText(_columnIndexOfTelegram)
          _item =
              FiscalAlertEntity(_tmpKey,_tmpLevel,_tmpMessage,_tmpCreatedAtUtc,_tmpResolvedAtUtc,_tmpNotified,_tmpTelegram)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun telegramPending(): List<FiscalAlertEntity> {
    val _sql: String =
        "SELECT * FROM fiscal_alerts WHERE telegram='PENDING' ORDER BY createdAtUtc"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _columnIndexOfResolvedAtUtc: Int = getColumnIndexOrThrow(_stmt, "resolvedAtUtc")
        val _columnIndexOfNotified: Int = getColumnIndexOrThrow(_stmt, "notified")
        val _columnIndexOfTelegram: Int = getColumnIndexOrThrow(_stmt, "telegram")
        val _result: MutableList<FiscalAlertEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalAlertEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpLevel: String
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          val _tmpResolvedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfResolvedAtUtc)) {
            _tmpResolvedAtUtc = null
          } else {
            _tmpResolvedAtUtc = _stmt.getLong(_columnIndexOfResolvedAtUtc)
          }
          val _tmpNotified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNotified).toInt()
          _tmpNotified = _tmp != 0
          val _tmpTelegram: String
          _tmpTelegram = _stmt.getText(_columnIndexOfTelegram)
          _item =
              FiscalAlertEntity(_tmpKey,_tmpLevel,_tmpMessage,_tmpCreatedAtUtc,_tmpResolvedAtUtc,_tmpNotified,_tmpTelegram)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun history(limit: Int): List<FiscalAlertEntity> {
    val _sql: String = "SELECT * FROM fiscal_alerts ORDER BY createdAtUtc DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _columnIndexOfResolvedAtUtc: Int = getColumnIndexOrThrow(_stmt, "resolvedAtUtc")
        val _columnIndexOfNotified: Int = getColumnIndexOrThrow(_stmt, "notified")
        val _columnIndexOfTelegram: Int = getColumnIndexOrThrow(_stmt, "telegram")
        val _result: MutableList<FiscalAlertEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalAlertEntity
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpLevel: String
          _tmpLevel = _stmt.getText(_columnIndexOfLevel)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          val _tmpResolvedAtUtc: Long?
          if (_stmt.isNull(_columnIndexOfResolvedAtUtc)) {
            _tmpResolvedAtUtc = null
          } else {
            _tmpResolvedAtUtc = _stmt.getLong(_columnIndexOfResolvedAtUtc)
          }
          val _tmpNotified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNotified).toInt()
          _tmpNotified = _tmp != 0
          val _tmpTelegram: String
          _tmpTelegram = _stmt.getText(_columnIndexOfTelegram)
          _item =
              FiscalAlertEntity(_tmpKey,_tmpLevel,_tmpMessage,_tmpCreatedAtUtc,_tmpResolvedAtUtc,_tmpNotified,_tmpTelegram)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resolveAllExcept(keep: List<String>, at: Long) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE fiscal_alerts SET resolvedAtUtc=? WHERE resolvedAtUtc IS NULL AND `key` NOT IN (")
    val _inputSize: Int = keep.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        for (_item: String in keep) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resolveAll(at: Long) {
    val _sql: String = "UPDATE fiscal_alerts SET resolvedAtUtc=? WHERE resolvedAtUtc IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reopen(key: String) {
    val _sql: String = "UPDATE fiscal_alerts SET resolvedAtUtc=NULL WHERE `key`=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markNotified(key: String) {
    val _sql: String = "UPDATE fiscal_alerts SET notified=1 WHERE `key`=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setTelegram(key: String, state: String) {
    val _sql: String = "UPDATE fiscal_alerts SET telegram=? WHERE `key`=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
