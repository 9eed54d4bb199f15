package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PartnerDao_Impl(
  __db: RoomDatabase,
) : PartnerDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCustomerEntity: EntityInsertAdapter<CustomerEntity>

  private val __insertAdapterOfSupplierEntity: EntityInsertAdapter<SupplierEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCustomerEntity = object : EntityInsertAdapter<CustomerEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `customers` (`id`,`number`,`name`,`mobile`,`taxNumber`,`address`,`currentBalanceMinor`,`creditLimitMinor`,`loyaltyBalanceMinor`,`loyaltyPoints`,`lifetimeSpendMinor`,`isActive`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CustomerEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.name)
        val _tmpMobile: String? = entity.mobile
        if (_tmpMobile == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpMobile)
        }
        val _tmpTaxNumber: String? = entity.taxNumber
        if (_tmpTaxNumber == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTaxNumber)
        }
        val _tmpAddress: String? = entity.address
        if (_tmpAddress == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAddress)
        }
        statement.bindLong(7, entity.currentBalanceMinor)
        statement.bindLong(8, entity.creditLimitMinor)
        statement.bindLong(9, entity.loyaltyBalanceMinor)
        statement.bindLong(10, entity.loyaltyPoints)
        statement.bindLong(11, entity.lifetimeSpendMinor)
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }
    this.__insertAdapterOfSupplierEntity = object : EntityInsertAdapter<SupplierEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `suppliers` (`id`,`number`,`name`,`mobile`,`taxNumber`,`address`,`currentBalanceMinor`,`isActive`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SupplierEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.number)
        statement.bindText(3, entity.name)
        val _tmpMobile: String? = entity.mobile
        if (_tmpMobile == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpMobile)
        }
        val _tmpTaxNumber: String? = entity.taxNumber
        if (_tmpTaxNumber == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTaxNumber)
        }
        val _tmpAddress: String? = entity.address
        if (_tmpAddress == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAddress)
        }
        statement.bindLong(7, entity.currentBalanceMinor)
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
  }

  public override suspend fun upsertCustomer(value: CustomerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomerEntity.insert(_connection, value)
  }

  public override fun observeCustomers(): Flow<List<CustomerEntity>> {
    val _sql: String = "SELECT * FROM customers WHERE isActive = 1 ORDER BY name"
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfTaxNumber: Int = getColumnIndexOrThrow(_stmt, "taxNumber")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfCurrentBalanceMinor: Int = getColumnIndexOrThrow(_stmt,
            "currentBalanceMinor")
        val _columnIndexOfCreditLimitMinor: Int = getColumnIndexOrThrow(_stmt, "creditLimitMinor")
        val _columnIndexOfLoyaltyBalanceMinor: Int = getColumnIndexOrThrow(_stmt,
            "loyaltyBalanceMinor")
        val _columnIndexOfLoyaltyPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyPoints")
        val _columnIndexOfLifetimeSpendMinor: Int = getColumnIndexOrThrow(_stmt, "lifetimeSpendMinor")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: MutableList<CustomerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String?
          if (_stmt.isNull(_columnIndexOfMobile)) {
            _tmpMobile = null
          } else {
            _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          }
          val _tmpTaxNumber: String?
          if (_stmt.isNull(_columnIndexOfTaxNumber)) {
            _tmpTaxNumber = null
          } else {
            _tmpTaxNumber = _stmt.getText(_columnIndexOfTaxNumber)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpCurrentBalanceMinor: Long
          _tmpCurrentBalanceMinor = _stmt.getLong(_columnIndexOfCurrentBalanceMinor)
          val _tmpCreditLimitMinor: Long
          _tmpCreditLimitMinor = _stmt.getLong(_columnIndexOfCreditLimitMinor)
          val _tmpLoyaltyBalanceMinor: Long
          _tmpLoyaltyBalanceMinor = _stmt.getLong(_columnIndexOfLoyaltyBalanceMinor)
          val _tmpLoyaltyPoints: Long
          _tmpLoyaltyPoints = _stmt.getLong(_columnIndexOfLoyaltyPoints)
          val _tmpLifetimeSpendMinor: Long
          _tmpLifetimeSpendMinor = _stmt.getLong(_columnIndexOfLifetimeSpendMinor)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _item =
              CustomerEntity(_tmpId,_tmpNumber,_tmpName,_tmpMobile,_tmpTaxNumber,_tmpAddress,_tmpCurrentBalanceMinor,_tmpCreditLimitMinor,_tmpLoyaltyBalanceMinor,_tmpLoyaltyPoints,_tmpLifetimeSpendMinor,_tmpIsActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeArchivedCustomers(): Flow<List<CustomerEntity>> {
    val _sql: String = "SELECT * FROM customers WHERE isActive = 0 ORDER BY name"
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfTaxNumber: Int = getColumnIndexOrThrow(_stmt, "taxNumber")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfCurrentBalanceMinor: Int = getColumnIndexOrThrow(_stmt,
            "currentBalanceMinor")
        val _columnIndexOfCreditLimitMinor: Int = getColumnIndexOrThrow(_stmt, "creditLimitMinor")
        val _columnIndexOfLoyaltyBalanceMinor: Int = getColumnIndexOrThrow(_stmt,
            "loyaltyBalanceMinor")
        val _columnIndexOfLoyaltyPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyPoints")
        val _columnIndexOfLifetimeSpendMinor: Int = getColumnIndexOrThrow(_stmt, "lifetimeSpendMinor")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: MutableList<CustomerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String?
          if (_stmt.isNull(_columnIndexOfMobile)) {
            _tmpMobile = null
          } else {
            _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          }
          val _tmpTaxNumber: String?
          if (_stmt.isNull(_columnIndexOfTaxNumber)) {
            _tmpTaxNumber = null
          } else {
            _tmpTaxNumber = _stmt.getText(_columnIndexOfTaxNumber)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpCurrentBalanceMinor: Long
          _tmpCurrentBalanceMinor = _stmt.getLong(_columnIndexOfCurrentBalanceMinor)
          val _tmpCreditLimitMinor: Long
          _tmpCreditLimitMinor = _stmt.getLong(_columnIndexOfCreditLimitMinor)
          val _tmpLoyaltyBalanceMinor: Long
          _tmpLoyaltyBalanceMinor = _stmt.getLong(_columnIndexOfLoyaltyBalanceMinor)
          val _tmpLoyaltyPoints: Long
          _tmpLoyaltyPoints = _stmt.getLong(_columnIndexOfLoyaltyPoints)
          val _tmpLifetimeSpendMinor: Long
          _tmpLifetimeSpendMinor = _stmt.getLong(_columnIndexOfLifetimeSpendMinor)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _item =
              CustomerEntity(_tmpId,_tmpNumber,_tmpName,_tmpMobile,_tmpTaxNumber,_tmpAddress,_tmpCurrentBalanceMinor,_tmpCreditLimitMinor,_tmpLoyaltyBalanceMinor,_tmpLoyaltyPoints,_tmpLifetimeSpendMinor,_tmpIsActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSuppliers(): Flow<List<SupplierEntity>> {
    val _sql: String = "SELECT * FROM suppliers WHERE isActive = 1 ORDER BY name"
    return createFlow(__db, false, arrayOf("suppliers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfTaxNumber: Int = getColumnIndexOrThrow(_stmt, "taxNumber")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfCurrentBalanceMinor: Int = getColumnIndexOrThrow(_stmt,
            "currentBalanceMinor")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: MutableList<SupplierEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SupplierEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String?
          if (_stmt.isNull(_columnIndexOfMobile)) {
            _tmpMobile = null
          } else {
            _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          }
          val _tmpTaxNumber: String?
          if (_stmt.isNull(_columnIndexOfTaxNumber)) {
            _tmpTaxNumber = null
          } else {
            _tmpTaxNumber = _stmt.getText(_columnIndexOfTaxNumber)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpCurrentBalanceMinor: Long
          _tmpCurrentBalanceMinor = _stmt.getLong(_columnIndexOfCurrentBalanceMinor)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _item =
              SupplierEntity(_tmpId,_tmpNumber,_tmpName,_tmpMobile,_tmpTaxNumber,_tmpAddress,_tmpCurrentBalanceMinor,_tmpIsActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertSupplier(value: SupplierEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSupplierEntity.insert(_connection, value)
  }

  public override suspend fun findSupplier(id: String): SupplierEntity? {
    val _sql: String = "SELECT * FROM suppliers WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfTaxNumber: Int = getColumnIndexOrThrow(_stmt, "taxNumber")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfCurrentBalanceMinor: Int = getColumnIndexOrThrow(_stmt,
            "currentBalanceMinor")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: SupplierEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String?
          if (_stmt.isNull(_columnIndexOfMobile)) {
            _tmpMobile = null
          } else {
            _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          }
          val _tmpTaxNumber: String?
          if (_stmt.isNull(_columnIndexOfTaxNumber)) {
            _tmpTaxNumber = null
          } else {
            _tmpTaxNumber = _stmt.getText(_columnIndexOfTaxNumber)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpCurrentBalanceMinor: Long
          _tmpCurrentBalanceMinor = _stmt.getLong(_columnIndexOfCurrentBalanceMinor)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _result =
              SupplierEntity(_tmpId,_tmpNumber,_tmpName,_tmpMobile,_tmpTaxNumber,_tmpAddress,_tmpCurrentBalanceMinor,_tmpIsActive)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findCustomer(id: String): CustomerEntity? {
    val _sql: String = "SELECT * FROM customers WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMobile: Int = getColumnIndexOrThrow(_stmt, "mobile")
        val _columnIndexOfTaxNumber: Int = getColumnIndexOrThrow(_stmt, "taxNumber")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfCurrentBalanceMinor: Int = getColumnIndexOrThrow(_stmt,
            "currentBalanceMinor")
        val _columnIndexOfCreditLimitMinor: Int = getColumnIndexOrThrow(_stmt, "creditLimitMinor")
        val _columnIndexOfLoyaltyBalanceMinor: Int = getColumnIndexOrThrow(_stmt,
            "loyaltyBalanceMinor")
        val _columnIndexOfLoyaltyPoints: Int = getColumnIndexOrThrow(_stmt, "loyaltyPoints")
        val _columnIndexOfLifetimeSpendMinor: Int = getColumnIndexOrThrow(_stmt, "lifetimeSpendMinor")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: CustomerEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMobile: String?
          if (_stmt.isNull(_columnIndexOfMobile)) {
            _tmpMobile = null
          } else {
            _tmpMobile = _stmt.getText(_columnIndexOfMobile)
          }
          val _tmpTaxNumber: String?
          if (_stmt.isNull(_columnIndexOfTaxNumber)) {
            _tmpTaxNumber = null
          } else {
            _tmpTaxNumber = _stmt.getText(_columnIndexOfTaxNumber)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpCurrentBalanceMinor: Long
          _tmpCurrentBalanceMinor = _stmt.getLong(_columnIndexOfCurrentBalanceMinor)
          val _tmpCreditLimitMinor: Long
          _tmpCreditLimitMinor = _stmt.getLong(_columnIndexOfCreditLimitMinor)
          val _tmpLoyaltyBalanceMinor: Long
          _tmpLoyaltyBalanceMinor = _stmt.getLong(_columnIndexOfLoyaltyBalanceMinor)
          val _tmpLoyaltyPoints: Long
          _tmpLoyaltyPoints = _stmt.getLong(_columnIndexOfLoyaltyPoints)
          val _tmpLifetimeSpendMinor: Long
          _tmpLifetimeSpendMinor = _stmt.getLong(_columnIndexOfLifetimeSpendMinor)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _result =
              CustomerEntity(_tmpId,_tmpNumber,_tmpName,_tmpMobile,_tmpTaxNumber,_tmpAddress,_tmpCurrentBalanceMinor,_tmpCreditLimitMinor,_tmpLoyaltyBalanceMinor,_tmpLoyaltyPoints,_tmpLifetimeSpendMinor,_tmpIsActive)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun customerCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM customers"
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

  public override suspend fun supplierCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM suppliers"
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

  public override suspend fun customerNumberCount(number: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM customers WHERE number = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, number)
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

  public override suspend fun supplierNumberCount(number: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM suppliers WHERE number = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, number)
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
