package sa.zalmetra.pos.fiscal

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"]) @Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ReceivableAllocationDao_Impl(
  __db: RoomDatabase,
) : ReceivableAllocationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfReceivableAllocationEntity:
      EntityInsertAdapter<ReceivableAllocationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfReceivableAllocationEntity = object :
        EntityInsertAdapter<ReceivableAllocationEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `receivable_allocations` (`requestKey`,`invoiceId`,`voucherId`,`customerId`,`amountMinor`,`reversesKey`,`createdBy`,`createdAtUtc`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReceivableAllocationEntity) {
        statement.bindText(1, entity.requestKey)
        statement.bindText(2, entity.invoiceId)
        statement.bindText(3, entity.voucherId)
        statement.bindText(4, entity.customerId)
        statement.bindLong(5, entity.amountMinor)
        val _tmpReversesKey: String? = entity.reversesKey
        if (_tmpReversesKey == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpReversesKey)
        }
        statement.bindText(7, entity.createdBy)
        statement.bindLong(8, entity.createdAtUtc)
      }
    }
  }

  public override suspend fun insert(rows: List<ReceivableAllocationEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReceivableAllocationEntity.insert(_connection, rows)
  }

  public override suspend fun request(key: String): List<ReceivableAllocationEntity> {
    val _sql: String = "SELECT * FROM receivable_allocations WHERE requestKey=? ORDER BY invoiceId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfRequestKey: Int = getColumnIndexOrThrow(_stmt, "requestKey")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfReversesKey: Int = getColumnIndexOrThrow(_stmt, "reversesKey")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<ReceivableAllocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReceivableAllocationEntity
          val _tmpRequestKey: String
          _tmpRequestKey = _stmt.getText(_columnIndexOfRequestKey)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpVoucherId: String
          _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpReversesKey: String?
          if (_stmt.isNull(_columnIndexOfReversesKey)) {
            _tmpReversesKey = null
          } else {
            _tmpReversesKey = _stmt.getText(_columnIndexOfReversesKey)
          }
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item =
              ReceivableAllocationEntity(_tmpRequestKey,_tmpInvoiceId,_tmpVoucherId,_tmpCustomerId,_tmpAmountMinor,_tmpReversesKey,_tmpCreatedBy,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun invoice(id: String): List<ReceivableAllocationEntity> {
    val _sql: String =
        "SELECT * FROM receivable_allocations WHERE invoiceId=? ORDER BY createdAtUtc,requestKey"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRequestKey: Int = getColumnIndexOrThrow(_stmt, "requestKey")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfReversesKey: Int = getColumnIndexOrThrow(_stmt, "reversesKey")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<ReceivableAllocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReceivableAllocationEntity
          val _tmpRequestKey: String
          _tmpRequestKey = _stmt.getText(_columnIndexOfRequestKey)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpVoucherId: String
          _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpReversesKey: String?
          if (_stmt.isNull(_columnIndexOfReversesKey)) {
            _tmpReversesKey = null
          } else {
            _tmpReversesKey = _stmt.getText(_columnIndexOfReversesKey)
          }
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item =
              ReceivableAllocationEntity(_tmpRequestKey,_tmpInvoiceId,_tmpVoucherId,_tmpCustomerId,_tmpAmountMinor,_tmpReversesKey,_tmpCreatedBy,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reversals(key: String): List<ReceivableAllocationEntity> {
    val _sql: String =
        "SELECT * FROM receivable_allocations WHERE reversesKey=? ORDER BY invoiceId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfRequestKey: Int = getColumnIndexOrThrow(_stmt, "requestKey")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfReversesKey: Int = getColumnIndexOrThrow(_stmt, "reversesKey")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<ReceivableAllocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReceivableAllocationEntity
          val _tmpRequestKey: String
          _tmpRequestKey = _stmt.getText(_columnIndexOfRequestKey)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpVoucherId: String
          _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpReversesKey: String?
          if (_stmt.isNull(_columnIndexOfReversesKey)) {
            _tmpReversesKey = null
          } else {
            _tmpReversesKey = _stmt.getText(_columnIndexOfReversesKey)
          }
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item =
              ReceivableAllocationEntity(_tmpRequestKey,_tmpInvoiceId,_tmpVoucherId,_tmpCustomerId,_tmpAmountMinor,_tmpReversesKey,_tmpCreatedBy,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun shift(shift: String): List<ReceivableAllocationEntity> {
    val _sql: String =
        "SELECT a.* FROM receivable_allocations a JOIN vouchers v ON v.id=a.voucherId WHERE v.shiftId=? ORDER BY a.requestKey,a.invoiceId LIMIT 10001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shift)
        val _columnIndexOfRequestKey: Int = getColumnIndexOrThrow(_stmt, "requestKey")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfReversesKey: Int = getColumnIndexOrThrow(_stmt, "reversesKey")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<ReceivableAllocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReceivableAllocationEntity
          val _tmpRequestKey: String
          _tmpRequestKey = _stmt.getText(_columnIndexOfRequestKey)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpVoucherId: String
          _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpReversesKey: String?
          if (_stmt.isNull(_columnIndexOfReversesKey)) {
            _tmpReversesKey = null
          } else {
            _tmpReversesKey = _stmt.getText(_columnIndexOfReversesKey)
          }
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item =
              ReceivableAllocationEntity(_tmpRequestKey,_tmpInvoiceId,_tmpVoucherId,_tmpCustomerId,_tmpAmountMinor,_tmpReversesKey,_tmpCreatedBy,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM receivable_allocations"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
