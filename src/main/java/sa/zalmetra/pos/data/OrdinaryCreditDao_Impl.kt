/*
 * Implements OrdinaryCreditDao on a RoomDatabase by preparing SQLite statements directly. Inserts
 * go through two EntityInsertAdapter objects that bind entity fields to positional parameters and
 * run inside a writable transaction. Single-row and list reads bind the key, resolve columns by
 * name, map rows into entities and always close the statement. balances instead returns a Flow
 * that reruns its aggregate query whenever any of four watched tables changes.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class OrdinaryCreditDao_Impl(
  __db: RoomDatabase,
) : OrdinaryCreditDao {
  /**
   * Database handle, assigned in init and used by every method to get connections and, for
   * balances, to track table changes.
   */
  private val __db: RoomDatabase

  /**
   * Binds an OrdinaryCreditSale into an INSERT OR ABORT statement, so a second sale with an
   * existing invoiceId fails with a constraint error instead of replacing the row.
   */
  private val __insertAdapterOfOrdinaryCreditSale: EntityInsertAdapter<OrdinaryCreditSale>
      = object : EntityInsertAdapter<OrdinaryCreditSale>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `ordinary_credit_sales` (`invoiceId`,`customerId`,`originalDueMinor`) VALUES (?,?,?)"

    // Parameter indexes are 1-based and follow the column list in createQuery, so adding a column
    // means updating both.
    protected override fun bind(statement: SQLiteStatement, entity: OrdinaryCreditSale) {
      statement.bindText(1, entity.invoiceId)
      statement.bindText(2, entity.customerId)
      statement.bindLong(3, entity.originalDueMinor)
    }
  }

  /**
   * Insert adapter for collections; requestKey is the primary key and the conflict mode is ABORT,
   * so reusing a key throws and leaves the first row untouched.
   */
  private val __insertAdapterOfOrdinaryCreditCollection: EntityInsertAdapter<OrdinaryCreditCollection>
      = object : EntityInsertAdapter<OrdinaryCreditCollection>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `ordinary_credit_collections` (`requestKey`,`invoiceId`,`customerId`,`voucherId`,`accountId`,`amountMinor`,`description`,`userId`,`reversesKey`,`createdAtUtc`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OrdinaryCreditCollection) {
      statement.bindText(1, entity.requestKey)
      statement.bindText(2, entity.invoiceId)
      statement.bindText(3, entity.customerId)
      statement.bindText(4, entity.voucherId)
      statement.bindText(5, entity.accountId)
      statement.bindLong(6, entity.amountMinor)
      statement.bindText(7, entity.description)
      statement.bindText(8, entity.userId)
      // reversesKey is the only nullable field, so it needs an explicit bindNull branch because
      // bindText takes a non-null String.
      val _tmpReversesKey: String? = entity.reversesKey
      if (_tmpReversesKey == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpReversesKey)
      }
      // createdAtUtc is stored as given, so the timestamp reflects when the entity object was
      // built, not when the row was written.
      statement.bindLong(10, entity.createdAtUtc)
    }
  }

  /**
   * Stores the constructor's database before any method runs; the insert adapters hold no
   * reference to it and receive a connection on each call.
   */
  init {
    this.__db = __db
  }

  /**
   * Runs the insert with isReadOnly false and inTransaction true, so a failing insert rolls back
   * and its exception propagates to the suspending caller.
   */
  public override suspend fun sale(value: OrdinaryCreditSale): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfOrdinaryCreditSale.insert(_connection, value)
  }

  /**
   * Same write path as the sale insert; a duplicate requestKey surfaces here as an exception from
   * the ABORT conflict.
   */
  public override suspend fun collection(value: OrdinaryCreditCollection): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOrdinaryCreditCollection.insert(_connection, value)
  }

  /**
   * Reads the sale for an invoiceId, returning null when no row matches; the query runs read-only
   * and outside a transaction.
   */
  public override suspend fun sale(id: String): OrdinaryCreditSale? {
    val _sql: String = "SELECT * FROM ordinary_credit_sales WHERE invoiceId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // SELECT * gives no fixed column order, so indexes are looked up by name, and a missing
        // column throws rather than misreading data.
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfOriginalDueMinor: Int = getColumnIndexOrThrow(_stmt, "originalDueMinor")
        val _result: OrdinaryCreditSale?
        if (_stmt.step()) {
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpOriginalDueMinor: Long
          _tmpOriginalDueMinor = _stmt.getLong(_columnIndexOfOriginalDueMinor)
          _result = OrdinaryCreditSale(_tmpInvoiceId,_tmpCustomerId,_tmpOriginalDueMinor)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, column lookup or
        // reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the collection stored under a request key, or null if none was recorded.
   */
  public override suspend fun request(key: String): OrdinaryCreditCollection? {
    val _sql: String = "SELECT * FROM ordinary_credit_collections WHERE requestKey=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfRequestKey: Int = getColumnIndexOrThrow(_stmt, "requestKey")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfReversesKey: Int = getColumnIndexOrThrow(_stmt, "reversesKey")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: OrdinaryCreditCollection?
        if (_stmt.step()) {
          val _tmpRequestKey: String
          _tmpRequestKey = _stmt.getText(_columnIndexOfRequestKey)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpVoucherId: String
          _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpReversesKey: String?
          if (_stmt.isNull(_columnIndexOfReversesKey)) {
            _tmpReversesKey = null
          } else {
            _tmpReversesKey = _stmt.getText(_columnIndexOfReversesKey)
          }
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _result = OrdinaryCreditCollection(_tmpRequestKey,_tmpInvoiceId,_tmpCustomerId,_tmpVoucherId,_tmpAccountId,_tmpAmountMinor,_tmpDescription,_tmpUserId,_tmpReversesKey,_tmpCreatedAtUtc)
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
   * Lists every collection for an invoice, oldest first by createdAtUtc; an invoice with none
   * yields an empty list, and rows sharing a timestamp have no guaranteed relative order.
   */
  public override suspend fun collections(id: String): List<OrdinaryCreditCollection> {
    val _sql: String = "SELECT * FROM ordinary_credit_collections WHERE invoiceId=? ORDER BY createdAtUtc"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRequestKey: Int = getColumnIndexOrThrow(_stmt, "requestKey")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfVoucherId: Int = getColumnIndexOrThrow(_stmt, "voucherId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfReversesKey: Int = getColumnIndexOrThrow(_stmt, "reversesKey")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<OrdinaryCreditCollection> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrdinaryCreditCollection
          val _tmpRequestKey: String
          _tmpRequestKey = _stmt.getText(_columnIndexOfRequestKey)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpVoucherId: String
          _tmpVoucherId = _stmt.getText(_columnIndexOfVoucherId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpReversesKey: String?
          if (_stmt.isNull(_columnIndexOfReversesKey)) {
            _tmpReversesKey = null
          } else {
            _tmpReversesKey = _stmt.getText(_columnIndexOfReversesKey)
          }
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item =
              OrdinaryCreditCollection(_tmpRequestKey,_tmpInvoiceId,_tmpCustomerId,_tmpVoucherId,_tmpAccountId,_tmpAmountMinor,_tmpDescription,_tmpUserId,_tmpReversesKey,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For each completed invoice, remaining is originalDueMinor minus the summed collection amounts
   * minus the summed sales_returns.debtReductionMinor. For example, a due of 10000 with
   * collections of 3000 and 2000 and one return reducing 1500 gives collectedMinor 5000 and
   * remainingMinor 3500.
   */
  public override fun balances(): Flow<List<OrdinaryCreditBalance>> {
    // The LEFT JOIN keeps invoices with no collections, and COALESCE turns their NULL sums into 0;
    // the inner JOIN to sales_invoices drops sales whose invoice row is missing, and the WHERE
    // filter drops invoices that are not COMPLETED.
    val _sql: String =
        "SELECT c.invoiceId,i.invoiceNumber,c.customerId,c.originalDueMinor,COALESCE(SUM(p.amountMinor),0) AS collectedMinor,c.originalDueMinor-COALESCE(SUM(p.amountMinor),0)-COALESCE((SELECT SUM(r.debtReductionMinor) FROM sales_returns r WHERE r.invoiceId=c.invoiceId),0) AS remainingMinor FROM ordinary_credit_sales c JOIN sales_invoices i ON i.id=c.invoiceId LEFT JOIN ordinary_credit_collections p ON p.invoiceId=c.invoiceId WHERE i.status='COMPLETED' GROUP BY c.invoiceId ORDER BY i.invoiceDateUtc"
    // The flow re-queries whenever any of these tables is written, so a table added to the SQL
    // must also be listed here or its changes will not refresh subscribers.
    val _tables: Array<String> = arrayOf("sales_returns",
        "ordinary_credit_sales",
        "sales_invoices",
        "ordinary_credit_collections")
    // createFlow emits a fresh list on first collection and after each invalidation of the watched
    // tables; the false argument means the query does not run in a transaction.
    return createFlow(__db, false, _tables) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<OrdinaryCreditBalance> = mutableListOf()
        while (_stmt.step()) {
          val _item: OrdinaryCreditBalance
          val _tmpInvoiceId: String
          // Columns are read by position in SELECT-list order (invoiceId, invoiceNumber,
          // customerId, originalDueMinor, collectedMinor, remainingMinor), so reordering the SQL
          // requires changing these indexes.
          _tmpInvoiceId = _stmt.getText(0)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(1)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(2)
          val _tmpOriginalDueMinor: Long
          _tmpOriginalDueMinor = _stmt.getLong(3)
          val _tmpCollectedMinor: Long
          _tmpCollectedMinor = _stmt.getLong(4)
          val _tmpRemainingMinor: Long
          _tmpRemainingMinor = _stmt.getLong(5)
          _item =
              OrdinaryCreditBalance(_tmpInvoiceId,_tmpInvoiceNumber,_tmpCustomerId,_tmpOriginalDueMinor,_tmpCollectedMinor,_tmpRemainingMinor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed because every column maps to String, String? or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
