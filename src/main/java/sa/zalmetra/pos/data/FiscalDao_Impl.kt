/*
 * Keeps one fiscal configuration row and answers whether any fiscal-mode data exists. Writes go
 * through two statement adapters built once in the constructor: initialize inserts a row but keeps
 * any existing row on conflict, while update rewrites every column of the row matched by id. get
 * and observe run the same SELECT, which always reads the row whose id is 'device', and map it by
 * column name; get reads once, while observe re-runs the query whenever fiscal_config changes. The
 * two protected-state queries reduce several EXISTS checks to a single boolean.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint", "detekt", "KotlinUnnecessaryNoinlineMarker", "KotlinRedundantDiagnosticSuppress")
public class FiscalDao_Impl(
  __db: RoomDatabase
) : FiscalDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused for every initialize call; it binds all ten columns of an entity in the
   * order of the INSERT column list.
   */
  private val __insertAdapterOfFiscalConfigEntity: EntityInsertAdapter<FiscalConfigEntity>

  private val __updateAdapterOfFiscalConfigEntity: EntityDeleteOrUpdateAdapter<FiscalConfigEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFiscalConfigEntity = object : EntityInsertAdapter<FiscalConfigEntity>() {
      // OR IGNORE means a row that hits a constraint, such as an id already present, is skipped
      // without error, so a second initialize leaves the stored values unchanged.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `fiscal_config` (`id`,`activeMode`,`requestedMode`,`minimumMode`,`unitId`,`sellerName`,`vatNumber`,`address`,`sellerIdentifier`,`eligibilityConfirmed`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FiscalConfigEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.activeMode)
        statement.bindText(3, entity.requestedMode)
        statement.bindText(4, entity.minimumMode)
        statement.bindText(5, entity.unitId)
        statement.bindText(6, entity.sellerName)
        statement.bindText(7, entity.vatNumber)
        statement.bindText(8, entity.address)
        statement.bindText(9, entity.sellerIdentifier)
        // The flag is stored as an integer, so true is written as 1 and false as 0.
        val _tmp: Int = if (entity.eligibilityConfirmed) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }
    this.__updateAdapterOfFiscalConfigEntity = object :
        EntityDeleteOrUpdateAdapter<FiscalConfigEntity>() {
      // OR ABORT stops this statement on a constraint violation; the WHERE clause matches on id,
      // so the same entity id is bound twice.
      protected override fun createQuery(): String = "UPDATE OR ABORT `fiscal_config` SET `id` = ?,`activeMode` = ?,`requestedMode` = ?,`minimumMode` = ?,`unitId` = ?,`sellerName` = ?,`vatNumber` = ?,`address` = ?,`sellerIdentifier` = ?,`eligibilityConfirmed` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FiscalConfigEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.activeMode)
        statement.bindText(3, entity.requestedMode)
        statement.bindText(4, entity.minimumMode)
        statement.bindText(5, entity.unitId)
        statement.bindText(6, entity.sellerName)
        statement.bindText(7, entity.vatNumber)
        statement.bindText(8, entity.address)
        statement.bindText(9, entity.sellerIdentifier)
        val _tmp: Int = if (entity.eligibilityConfirmed) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        // The eleventh placeholder is the WHERE id, so the row is located by the entity's own id
        // and its id column is rewritten to the same value.
        statement.bindText(11, entity.id)
      }
    }
  }

  /**
   * Runs as a write inside a transaction; because the insert ignores conflicts, this only has an
   * effect the first time a given id is stored.
   */
  public override suspend fun initialize(value: FiscalConfigEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfFiscalConfigEntity.insert(_connection, value)
  }

  /**
   * Also a write in a transaction; if no row has this id yet, nothing changes and the affected
   * count from handle is dropped, so the caller gets no signal.
   */
  public override suspend fun update(value: FiscalConfigEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfFiscalConfigEntity.handle(_connection, value)
  }

  public override suspend fun `get`(): FiscalConfigEntity? {
    // The id is fixed in the query, so only the 'device' row is ever read, whatever id was passed
    // to initialize or update.
    val _sql: String = "SELECT * FROM fiscal_config WHERE id='device'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *, so the order of the
        // table's columns does not matter; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfActiveMode: Int = getColumnIndexOrThrow(_stmt, "activeMode")
        val _columnIndexOfRequestedMode: Int = getColumnIndexOrThrow(_stmt, "requestedMode")
        val _columnIndexOfMinimumMode: Int = getColumnIndexOrThrow(_stmt, "minimumMode")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfSellerName: Int = getColumnIndexOrThrow(_stmt, "sellerName")
        val _columnIndexOfVatNumber: Int = getColumnIndexOrThrow(_stmt, "vatNumber")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfSellerIdentifier: Int = getColumnIndexOrThrow(_stmt, "sellerIdentifier")
        val _columnIndexOfEligibilityConfirmed: Int = getColumnIndexOrThrow(_stmt,
            "eligibilityConfirmed")
        // With no matching row, step returns false and the result is null; only the first row is
        // read.
        val _result: FiscalConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpActiveMode: String
          _tmpActiveMode = _stmt.getText(_columnIndexOfActiveMode)
          val _tmpRequestedMode: String
          _tmpRequestedMode = _stmt.getText(_columnIndexOfRequestedMode)
          val _tmpMinimumMode: String
          _tmpMinimumMode = _stmt.getText(_columnIndexOfMinimumMode)
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpSellerName: String
          _tmpSellerName = _stmt.getText(_columnIndexOfSellerName)
          val _tmpVatNumber: String
          _tmpVatNumber = _stmt.getText(_columnIndexOfVatNumber)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpSellerIdentifier: String
          _tmpSellerIdentifier = _stmt.getText(_columnIndexOfSellerIdentifier)
          val _tmpEligibilityConfirmed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEligibilityConfirmed).toInt()
          // Any nonzero stored value counts as true, so 1 and, for example, 2 both map to true,
          // and only 0 maps to false.
          _tmpEligibilityConfirmed = _tmp != 0
          _result = FiscalConfigEntity(_tmpId,_tmpActiveMode,_tmpRequestedMode,_tmpMinimumMode,_tmpUnitId,_tmpSellerName,_tmpVatNumber,_tmpAddress,_tmpSellerIdentifier,_tmpEligibilityConfirmed)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a lookup or mapping step throws.
        _stmt.close()
      }
    }
  }

  public override fun observe(): Flow<FiscalConfigEntity?> {
    val _sql: String = "SELECT * FROM fiscal_config WHERE id='device'"
    // createFlow re-runs this block whenever the fiscal_config table changes and emits each new
    // result, including null once the row is gone.
    return createFlow(__db, false, arrayOf("fiscal_config")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfActiveMode: Int = getColumnIndexOrThrow(_stmt, "activeMode")
        val _columnIndexOfRequestedMode: Int = getColumnIndexOrThrow(_stmt, "requestedMode")
        val _columnIndexOfMinimumMode: Int = getColumnIndexOrThrow(_stmt, "minimumMode")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfSellerName: Int = getColumnIndexOrThrow(_stmt, "sellerName")
        val _columnIndexOfVatNumber: Int = getColumnIndexOrThrow(_stmt, "vatNumber")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfSellerIdentifier: Int = getColumnIndexOrThrow(_stmt, "sellerIdentifier")
        val _columnIndexOfEligibilityConfirmed: Int = getColumnIndexOrThrow(_stmt,
            "eligibilityConfirmed")
        val _result: FiscalConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpActiveMode: String
          _tmpActiveMode = _stmt.getText(_columnIndexOfActiveMode)
          val _tmpRequestedMode: String
          _tmpRequestedMode = _stmt.getText(_columnIndexOfRequestedMode)
          val _tmpMinimumMode: String
          _tmpMinimumMode = _stmt.getText(_columnIndexOfMinimumMode)
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpSellerName: String
          _tmpSellerName = _stmt.getText(_columnIndexOfSellerName)
          val _tmpVatNumber: String
          _tmpVatNumber = _stmt.getText(_columnIndexOfVatNumber)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpSellerIdentifier: String
          _tmpSellerIdentifier = _stmt.getText(_columnIndexOfSellerIdentifier)
          val _tmpEligibilityConfirmed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEligibilityConfirmed).toInt()
          _tmpEligibilityConfirmed = _tmp != 0
          _result = FiscalConfigEntity(_tmpId,_tmpActiveMode,_tmpRequestedMode,_tmpMinimumMode,_tmpUnitId,_tmpSellerName,_tmpVatNumber,_tmpAddress,_tmpSellerIdentifier,_tmpEligibilityConfirmed)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun hasProtectedDocuments(): Boolean {
    // Both comparisons exclude rows whose fiscalMode is NULL, so an invoice counts only when its
    // mode is a non-null value other than 'NORMAL'. Any row in fiscal_documents also makes the
    // result true. Unlike observeProtectedState, this query does not look at fiscal_config.
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') OR EXISTS(SELECT 1 FROM fiscal_documents)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
        // An EXISTS expression without FROM always yields exactly one row holding 0 or 1, so the
        // false branch is only a fallback.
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

  public override fun observeProtectedState(): Flow<Boolean> {
    // True when the configuration has an active or minimum mode other than 'NORMAL', when an
    // invoice has a non-'NORMAL' mode, or when any fiscal document exists. For example, activeMode
    // 'NORMAL' with minimumMode 'X' already yields true.
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM fiscal_config WHERE activeMode <> 'NORMAL' OR minimumMode <> 'NORMAL') OR EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode <> 'NORMAL') OR EXISTS(SELECT 1 FROM fiscal_documents)"
    // All three tables the query reads are watched, so a change to any of them re-evaluates the
    // query and emits the new boolean.
    return createFlow(__db, false, arrayOf("fiscal_config", "sales_invoices", "fiscal_documents"))
        { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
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

  public companion object {
    /**
     * No type converters are needed, because every column is either text or a boolean stored as an
     * integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
