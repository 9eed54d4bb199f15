/*
 * Implements FiscalUnitEnvironmentDao over fiscal_unit_environments through a RoomDatabase.
 * recordOnce binds an entity into a prepared insert and runs it as a write inside a transaction.
 * environmentOf runs a read-only single-column lookup by unitId. The two methods share only the
 * database handle and the insert adapter, which is built once in init.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class FiscalUnitEnvironmentDao_Impl(
  __db: RoomDatabase,
) : FiscalUnitEnvironmentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFiscalUnitEnvironmentEntity:
      EntityInsertAdapter<FiscalUnitEnvironmentEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFiscalUnitEnvironmentEntity = object :
        EntityInsertAdapter<FiscalUnitEnvironmentEntity>() {
      // OR IGNORE turns a primary-key clash on unitId into a silent no-op instead of an exception,
      // so a later recordOnce for a stored unit keeps the first environment.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `fiscal_unit_environments` (`unitId`,`environment`,`recordedAtUtc`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FiscalUnitEnvironmentEntity) {
        statement.bindText(1, entity.unitId)
        statement.bindText(2, entity.environment)
        statement.bindLong(3, entity.recordedAtUtc)
      }
    }
  }

  public override suspend fun recordOnce(value: FiscalUnitEnvironmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFiscalUnitEnvironmentEntity.insert(_connection, value)
  }

  public override suspend fun environmentOf(unitId: String): String? {
    val _sql: String = "SELECT environment FROM fiscal_unit_environments WHERE unitId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column binds as plain text or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
