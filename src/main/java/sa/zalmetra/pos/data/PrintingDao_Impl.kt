/*
 * Stores and reads point-of-sale printing data in SQLite through Room: printer settings, routes
 * that link a printer to a target, queued print jobs and a reprint audit trail. Four insert
 * adapters are built once in the constructor. Each holds an INSERT statement and binds an entity's
 * fields in column order, and the insert methods pass them a connection obtained through
 * performSuspending. Every write runs as a non-read-only call inside a transaction, while one-shot
 * reads run read-only without one. The two Flow methods use createFlow to re-run their SELECT
 * whenever Room reports a change to the named table, so callers receive a fresh full list each
 * time.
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

/**
 * Room's implementation of PrintingDao. Its only state is the database handle and the reusable
 * insert adapters, so all data lives in the tables.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
class PrintingDao_Impl(
  __db: RoomDatabase,
) : PrintingDao {
  /**
   * Every query and transaction goes through this database. Both performSuspending and createFlow
   * take it to get a connection, and createFlow also uses it to listen for table invalidation.
   */
  private val __db: RoomDatabase

  /**
   * Upsert adapter for printers. With INSERT OR REPLACE, a row that clashes with an existing key
   * or unique constraint replaces the stored row instead of failing.
   */
  private val __insertAdapterOfPrinterEntity: EntityInsertAdapter<PrinterEntity>

  /**
   * Route adapter, also INSERT OR REPLACE, so inserting a route that clashes with a stored one
   * replaces it rather than raising an error.
   */
  private val __insertAdapterOfPrintRouteEntity: EntityInsertAdapter<PrintRouteEntity>

  /**
   * Job adapter using INSERT OR ABORT. A clashing job raises an exception instead of overwriting,
   * so a stored job's status and attempt count are never reset by a second insert.
   */
  private val __insertAdapterOfPrintJobEntity: EntityInsertAdapter<PrintJobEntity>

  /**
   * Reprint audit adapter, also INSERT OR ABORT, so an existing audit entry is never silently
   * replaced by a new row with the same key.
   */
  private val __insertAdapterOfReprintAuditEntity: EntityInsertAdapter<ReprintAuditEntity>
  /**
   * The adapters are created once here and reused by every insert call. Each one pairs a fixed SQL
   * string with a bind function whose 1-based indexes must follow the order of the column list, so
   * adding or reordering a column means changing both together.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPrinterEntity = object : EntityInsertAdapter<PrinterEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `printers` (`id`,`name`,`role`,`transport`,`address`,`port`,`paperWidthMm`,`characterSet`,`templateId`,`isEnabled`,`fallbackPrinterId`,`showPreparationPrices`,`profileId`,`cutMode`,`drawerMode`,`autoOpenDrawer`,`receiptLanguage`,`layoutJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds all 18 placeholders in the order of the column list above. Int fields are widened to
      // Long because SQLite stores integers as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: PrinterEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.role)
        statement.bindText(4, entity.transport)
        statement.bindText(5, entity.address)
        statement.bindLong(6, entity.port.toLong())
        statement.bindLong(7, entity.paperWidthMm.toLong())
        statement.bindText(8, entity.characterSet)
        statement.bindText(9, entity.templateId)
        // Booleans are stored as 1 or 0. Readers turn any non-zero value back into true, and
        // getEnabledPrinters filters on exactly 1; the two agree because this adapter only ever
        // writes 1 or 0.
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        // fallbackPrinterId is the only nullable printer field. A null is bound as SQL NULL, and
        // the query methods turn it back into null through their isNull check.
        val _tmpFallbackPrinterId: String? = entity.fallbackPrinterId
        if (_tmpFallbackPrinterId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpFallbackPrinterId)
        }
        val _tmp_1: Int = if (entity.showPreparationPrices) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindText(13, entity.profileId)
        statement.bindText(14, entity.cutMode)
        statement.bindText(15, entity.drawerMode)
        val _tmp_2: Int = if (entity.autoOpenDrawer) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        statement.bindText(17, entity.receiptLanguage)
        statement.bindText(18, entity.layoutJson)
      }
    }
    // Routes have three non-null text columns, so binding is a direct copy in column order with no
    // conversions.
    this.__insertAdapterOfPrintRouteEntity = object : EntityInsertAdapter<PrintRouteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `print_routes` (`printerId`,`targetType`,`targetId`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PrintRouteEntity) {
        statement.bindText(1, entity.printerId)
        statement.bindText(2, entity.targetType)
        statement.bindText(3, entity.targetId)
      }
    }
    this.__insertAdapterOfPrintJobEntity = object : EntityInsertAdapter<PrintJobEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `print_jobs` (`id`,`invoiceId`,`printerId`,`kind`,`payloadJson`,`status`,`attempts`,`lastError`,`createdAtUtc`,`completedAtUtc`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // lastError and completedAtUtc are nullable, so a job can be stored with neither set.
      // createdAtUtc is always required and is stored as a Long.
      protected override fun bind(statement: SQLiteStatement, entity: PrintJobEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.invoiceId)
        statement.bindText(3, entity.printerId)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.payloadJson)
        statement.bindText(6, entity.status)
        statement.bindLong(7, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastError)
        }
        statement.bindLong(9, entity.createdAtUtc)
        val _tmpCompletedAtUtc: Long? = entity.completedAtUtc
        if (_tmpCompletedAtUtc == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpCompletedAtUtc)
        }
      }
    }
    this.__insertAdapterOfReprintAuditEntity = object : EntityInsertAdapter<ReprintAuditEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `reprint_audit` (`id`,`invoiceId`,`printerId`,`copyNumber`,`userId`,`reason`,`printedAtUtc`) VALUES (?,?,?,?,?,?,?)"

      // printerId and reason may be null here, so an audit row can be written without a printer or
      // a reason. copyNumber and printedAtUtc are stored as integers.
      protected override fun bind(statement: SQLiteStatement, entity: ReprintAuditEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.invoiceId)
        val _tmpPrinterId: String? = entity.printerId
        if (_tmpPrinterId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpPrinterId)
        }
        statement.bindLong(4, entity.copyNumber.toLong())
        statement.bindText(5, entity.userId)
        val _tmpReason: String? = entity.reason
        if (_tmpReason == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpReason)
        }
        statement.bindLong(7, entity.printedAtUtc)
      }
    }
  }

  /**
   * Saves one printer in a write transaction (read-only false, transaction true). A clashing row
   * is replaced as a whole, so every field of the passed entity, nulls included, overwrites the
   * stored values.
   */
  public override suspend fun upsertPrinter(printer: PrinterEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPrinterEntity.insert(_connection, printer)
  }

  /**
   * Inserts the whole list in one transaction, and each route replaces any clashing row; an empty
   * list changes nothing. Routes missing from the list are not removed, so replacing a printer's
   * routes of one type needs clearRoutes first, and that call runs in its own separate
   * transaction.
   */
  public override suspend fun upsertRoutes(routes: List<PrintRouteEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPrintRouteEntity.insert(_connection, routes)
  }

  /**
   * Inserts all jobs in one transaction. Because the adapter aborts on a clash, a single duplicate
   * makes the call throw and rolls the transaction back. Example: in a list of three jobs where
   * the third clashes with a stored row, none of the three is kept.
   */
  public override suspend fun insertJobs(jobs: List<PrintJobEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPrintJobEntity.insert(_connection, jobs)
  }

  /**
   * Writes one audit row in its own transaction and throws if it clashes with an existing row.
   * reprintCount reads these rows back by invoiceId.
   */
  public override suspend fun insertReprintAudit(audit: ReprintAuditEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReprintAuditEntity.insert(_connection, audit)
  }

  /**
   * Emits the full printer list, sorted by role and then name, each time the printers table
   * changes. The SELECT runs again for every emission, so each list is a new snapshot.
   */
  public override fun observePrinters(): Flow<List<PrinterEntity>> {
    val _sql: String = "SELECT * FROM printers ORDER BY role, name"
    // Only the printers table is watched, so writes to routes, jobs or audit rows never trigger an
    // emission here. The false argument keeps the query outside a transaction.
    return createFlow(__db, false, arrayOf("printers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *, so the table's physical
        // column order does not matter. A missing or renamed column throws here before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTransport: Int = getColumnIndexOrThrow(_stmt, "transport")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfPaperWidthMm: Int = getColumnIndexOrThrow(_stmt, "paperWidthMm")
        val _columnIndexOfCharacterSet: Int = getColumnIndexOrThrow(_stmt, "characterSet")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfFallbackPrinterId: Int = getColumnIndexOrThrow(_stmt, "fallbackPrinterId")
        val _columnIndexOfShowPreparationPrices: Int = getColumnIndexOrThrow(_stmt,
            "showPreparationPrices")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfCutMode: Int = getColumnIndexOrThrow(_stmt, "cutMode")
        val _columnIndexOfDrawerMode: Int = getColumnIndexOrThrow(_stmt, "drawerMode")
        val _columnIndexOfAutoOpenDrawer: Int = getColumnIndexOrThrow(_stmt, "autoOpenDrawer")
        val _columnIndexOfReceiptLanguage: Int = getColumnIndexOrThrow(_stmt, "receiptLanguage")
        val _columnIndexOfLayoutJson: Int = getColumnIndexOrThrow(_stmt, "layoutJson")
        val _result: MutableList<PrinterEntity> = mutableListOf()
        // step() moves to the next row and returns false at the end, so an empty table yields an
        // empty list, never null.
        while (_stmt.step()) {
          val _item: PrinterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpTransport: String
          _tmpTransport = _stmt.getText(_columnIndexOfTransport)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpPort: Int
          // port and paperWidthMm are read as Long and narrowed with toInt(), so a stored value
          // outside the Int range would wrap around.
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpPaperWidthMm: Int
          _tmpPaperWidthMm = _stmt.getLong(_columnIndexOfPaperWidthMm).toInt()
          val _tmpCharacterSet: String
          _tmpCharacterSet = _stmt.getText(_columnIndexOfCharacterSet)
          val _tmpTemplateId: String
          _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          // isNull is checked first so that SQL NULL becomes a Kotlin null rather than being read
          // as text.
          val _tmpFallbackPrinterId: String?
          if (_stmt.isNull(_columnIndexOfFallbackPrinterId)) {
            _tmpFallbackPrinterId = null
          } else {
            _tmpFallbackPrinterId = _stmt.getText(_columnIndexOfFallbackPrinterId)
          }
          val _tmpShowPreparationPrices: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfShowPreparationPrices).toInt()
          _tmpShowPreparationPrices = _tmp_1 != 0
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpCutMode: String
          _tmpCutMode = _stmt.getText(_columnIndexOfCutMode)
          val _tmpDrawerMode: String
          _tmpDrawerMode = _stmt.getText(_columnIndexOfDrawerMode)
          val _tmpAutoOpenDrawer: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAutoOpenDrawer).toInt()
          _tmpAutoOpenDrawer = _tmp_2 != 0
          val _tmpReceiptLanguage: String
          _tmpReceiptLanguage = _stmt.getText(_columnIndexOfReceiptLanguage)
          val _tmpLayoutJson: String
          _tmpLayoutJson = _stmt.getText(_columnIndexOfLayoutJson)
          // The constructor arguments are positional, so their order must follow PrinterEntity's
          // parameter order, not the column order of the query.
          _item =
              PrinterEntity(_tmpId,_tmpName,_tmpRole,_tmpTransport,_tmpAddress,_tmpPort,_tmpPaperWidthMm,_tmpCharacterSet,_tmpTemplateId,_tmpIsEnabled,_tmpFallbackPrinterId,_tmpShowPreparationPrices,_tmpProfileId,_tmpCutMode,_tmpDrawerMode,_tmpAutoOpenDrawer,_tmpReceiptLanguage,_tmpLayoutJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when column lookup or row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Works like observePrinters but for routes, emitting after any change to print_routes. There is
   * no ORDER BY, so list order is whatever SQLite returns, and callers cannot rely on it.
   */
  public override fun observeRoutes(): Flow<List<PrintRouteEntity>> {
    val _sql: String = "SELECT * FROM print_routes"
    return createFlow(__db, false, arrayOf("print_routes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPrinterId: Int = getColumnIndexOrThrow(_stmt, "printerId")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _result: MutableList<PrintRouteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PrintRouteEntity
          val _tmpPrinterId: String
          _tmpPrinterId = _stmt.getText(_columnIndexOfPrinterId)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          _item = PrintRouteEntity(_tmpPrinterId,_tmpTargetType,_tmpTargetId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of enabled printers, run read-only without a transaction, in the same
   * role-then-name order as observePrinters. isEnabled = 1 matches only rows written as true, and
   * the row mapping is the same as in observePrinters.
   */
  public override suspend fun getEnabledPrinters(): List<PrinterEntity> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM printers WHERE isEnabled = 1 ORDER BY role, name"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _columnIndexOfTransport: Int = getColumnIndexOrThrow(_stmt, "transport")
      val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
      val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
      val _columnIndexOfPaperWidthMm: Int = getColumnIndexOrThrow(_stmt, "paperWidthMm")
      val _columnIndexOfCharacterSet: Int = getColumnIndexOrThrow(_stmt, "characterSet")
      val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
      val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
      val _columnIndexOfFallbackPrinterId: Int = getColumnIndexOrThrow(_stmt, "fallbackPrinterId")
      val _columnIndexOfShowPreparationPrices: Int = getColumnIndexOrThrow(_stmt,
          "showPreparationPrices")
      val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
      val _columnIndexOfCutMode: Int = getColumnIndexOrThrow(_stmt, "cutMode")
      val _columnIndexOfDrawerMode: Int = getColumnIndexOrThrow(_stmt, "drawerMode")
      val _columnIndexOfAutoOpenDrawer: Int = getColumnIndexOrThrow(_stmt, "autoOpenDrawer")
      val _columnIndexOfReceiptLanguage: Int = getColumnIndexOrThrow(_stmt, "receiptLanguage")
      val _columnIndexOfLayoutJson: Int = getColumnIndexOrThrow(_stmt, "layoutJson")
      val _result: MutableList<PrinterEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: PrinterEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpRole: String
        _tmpRole = _stmt.getText(_columnIndexOfRole)
        val _tmpTransport: String
        _tmpTransport = _stmt.getText(_columnIndexOfTransport)
        val _tmpAddress: String
        _tmpAddress = _stmt.getText(_columnIndexOfAddress)
        val _tmpPort: Int
        _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
        val _tmpPaperWidthMm: Int
        _tmpPaperWidthMm = _stmt.getLong(_columnIndexOfPaperWidthMm).toInt()
        val _tmpCharacterSet: String
        _tmpCharacterSet = _stmt.getText(_columnIndexOfCharacterSet)
        val _tmpTemplateId: String
        _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
        val _tmpIsEnabled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
        _tmpIsEnabled = _tmp != 0
        val _tmpFallbackPrinterId: String?
        if (_stmt.isNull(_columnIndexOfFallbackPrinterId)) {
          _tmpFallbackPrinterId = null
        } else {
          _tmpFallbackPrinterId = _stmt.getText(_columnIndexOfFallbackPrinterId)
        }
        val _tmpShowPreparationPrices: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfShowPreparationPrices).toInt()
        _tmpShowPreparationPrices = _tmp_1 != 0
        val _tmpProfileId: String
        _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
        val _tmpCutMode: String
        _tmpCutMode = _stmt.getText(_columnIndexOfCutMode)
        val _tmpDrawerMode: String
        _tmpDrawerMode = _stmt.getText(_columnIndexOfDrawerMode)
        val _tmpAutoOpenDrawer: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfAutoOpenDrawer).toInt()
        _tmpAutoOpenDrawer = _tmp_2 != 0
        val _tmpReceiptLanguage: String
        _tmpReceiptLanguage = _stmt.getText(_columnIndexOfReceiptLanguage)
        val _tmpLayoutJson: String
        _tmpLayoutJson = _stmt.getText(_columnIndexOfLayoutJson)
        _item =
            PrinterEntity(_tmpId,_tmpName,_tmpRole,_tmpTransport,_tmpAddress,_tmpPort,_tmpPaperWidthMm,_tmpCharacterSet,_tmpTemplateId,_tmpIsEnabled,_tmpFallbackPrinterId,_tmpShowPreparationPrices,_tmpProfileId,_tmpCutMode,_tmpDrawerMode,_tmpAutoOpenDrawer,_tmpReceiptLanguage,_tmpLayoutJson)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the printer with the given id, or null. LIMIT 1 and a single step() mean at most one
   * row is mapped.
   */
  public override suspend fun findPrinter(id: String): PrinterEntity? = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String = "SELECT * FROM printers WHERE id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The id is bound to the only placeholder, index 1, so it is passed as a parameter and never
      // spliced into the SQL text.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _columnIndexOfTransport: Int = getColumnIndexOrThrow(_stmt, "transport")
      val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
      val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
      val _columnIndexOfPaperWidthMm: Int = getColumnIndexOrThrow(_stmt, "paperWidthMm")
      val _columnIndexOfCharacterSet: Int = getColumnIndexOrThrow(_stmt, "characterSet")
      val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
      val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
      val _columnIndexOfFallbackPrinterId: Int = getColumnIndexOrThrow(_stmt, "fallbackPrinterId")
      val _columnIndexOfShowPreparationPrices: Int = getColumnIndexOrThrow(_stmt,
          "showPreparationPrices")
      val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
      val _columnIndexOfCutMode: Int = getColumnIndexOrThrow(_stmt, "cutMode")
      val _columnIndexOfDrawerMode: Int = getColumnIndexOrThrow(_stmt, "drawerMode")
      val _columnIndexOfAutoOpenDrawer: Int = getColumnIndexOrThrow(_stmt, "autoOpenDrawer")
      val _columnIndexOfReceiptLanguage: Int = getColumnIndexOrThrow(_stmt, "receiptLanguage")
      val _columnIndexOfLayoutJson: Int = getColumnIndexOrThrow(_stmt, "layoutJson")
      // If step() returns false, no printer has this id, and the method returns null instead of
      // throwing.
      val _result: PrinterEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpRole: String
        _tmpRole = _stmt.getText(_columnIndexOfRole)
        val _tmpTransport: String
        _tmpTransport = _stmt.getText(_columnIndexOfTransport)
        val _tmpAddress: String
        _tmpAddress = _stmt.getText(_columnIndexOfAddress)
        val _tmpPort: Int
        _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
        val _tmpPaperWidthMm: Int
        _tmpPaperWidthMm = _stmt.getLong(_columnIndexOfPaperWidthMm).toInt()
        val _tmpCharacterSet: String
        _tmpCharacterSet = _stmt.getText(_columnIndexOfCharacterSet)
        val _tmpTemplateId: String
        _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
        val _tmpIsEnabled: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
        _tmpIsEnabled = _tmp != 0
        val _tmpFallbackPrinterId: String?
        if (_stmt.isNull(_columnIndexOfFallbackPrinterId)) {
          _tmpFallbackPrinterId = null
        } else {
          _tmpFallbackPrinterId = _stmt.getText(_columnIndexOfFallbackPrinterId)
        }
        val _tmpShowPreparationPrices: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfShowPreparationPrices).toInt()
        _tmpShowPreparationPrices = _tmp_1 != 0
        val _tmpProfileId: String
        _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
        val _tmpCutMode: String
        _tmpCutMode = _stmt.getText(_columnIndexOfCutMode)
        val _tmpDrawerMode: String
        _tmpDrawerMode = _stmt.getText(_columnIndexOfDrawerMode)
        val _tmpAutoOpenDrawer: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_columnIndexOfAutoOpenDrawer).toInt()
        _tmpAutoOpenDrawer = _tmp_2 != 0
        val _tmpReceiptLanguage: String
        _tmpReceiptLanguage = _stmt.getText(_columnIndexOfReceiptLanguage)
        val _tmpLayoutJson: String
        _tmpLayoutJson = _stmt.getText(_columnIndexOfLayoutJson)
        _result =
            PrinterEntity(_tmpId,_tmpName,_tmpRole,_tmpTransport,_tmpAddress,_tmpPort,_tmpPaperWidthMm,_tmpCharacterSet,_tmpTemplateId,_tmpIsEnabled,_tmpFallbackPrinterId,_tmpShowPreparationPrices,_tmpProfileId,_tmpCutMode,_tmpDrawerMode,_tmpAutoOpenDrawer,_tmpReceiptLanguage,_tmpLayoutJson)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * One-shot read of all routes with no ordering, mapped the same way as in observeRoutes.
   */
  public override suspend fun getRoutes(): List<PrintRouteEntity> = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String = "SELECT * FROM print_routes"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfPrinterId: Int = getColumnIndexOrThrow(_stmt, "printerId")
      val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
      val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
      val _result: MutableList<PrintRouteEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: PrintRouteEntity
        val _tmpPrinterId: String
        _tmpPrinterId = _stmt.getText(_columnIndexOfPrinterId)
        val _tmpTargetType: String
        _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
        val _tmpTargetId: String
        _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
        _item = PrintRouteEntity(_tmpPrinterId,_tmpTargetType,_tmpTargetId)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Counts audit rows for one invoice. COUNT(*) without GROUP BY always returns exactly one row,
   * so an invoice with no reprints gets 0 from the count itself.
   */
  public override suspend fun reprintCount(invoiceId: String): Int = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM reprint_audit WHERE invoiceId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, invoiceId)
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // Column 0 is the only column of the COUNT result. It is narrowed from Long to Int.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        // Fallback for a missing result row. With COUNT(*) the first step() succeeds, so this
        // branch does not run in normal use.
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one printer by id. An unknown id deletes nothing and raises no error. This statement
   * touches only the printers table.
   */
  public override suspend fun deletePrinter(id: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM printers WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // step() runs the DELETE; no result row is read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only one printer's templateId and leaves its other fields as they are, unlike
   * upsertPrinter, which rewrites the whole row. An unknown printerId updates nothing.
   */
  public override suspend fun updatePrinterTemplate(printerId: String, templateId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE printers SET templateId = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Placeholders are bound in SQL order: templateId for SET at 1 and printerId for WHERE at 2.
      // Swapping them would update the wrong row or no row.
      _stmt.bindText(_argIndex, templateId)
      _argIndex = 2
      _stmt.bindText(_argIndex, printerId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the routes of one printer for one target type only. That printer's routes for other
   * target types, and all other printers' routes, stay.
   */
  public override suspend fun clearRoutes(printerId: String, targetType: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM print_routes WHERE printerId = ? AND targetType = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, printerId)
      _argIndex = 2
      _stmt.bindText(_argIndex, targetType)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records the outcome of one attempt: it sets status, adds 1 to attempts and overwrites
   * lastError and completedAtUtc. Every call counts as an attempt whatever the status, so a job
   * with attempts 2 reads 3 afterwards. Passing null for error or completedAt writes NULL and
   * clears any earlier value.
   */
  public override suspend fun updateJob(
    id: String,
    status: String,
    error: String?,
    completedAt: Long?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE print_jobs SET status = ?, attempts = attempts + 1, lastError = ?, completedAtUtc = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      // Nullable arguments need an explicit bindNull because bindText and bindLong take non-null
      // values.
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 3
      if (completedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, completedAt)
      }
      // id is bound last because the WHERE placeholder follows the three SET placeholders. An
      // unknown id updates no row and raises no error.
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every entity field here maps directly to a SQLite text or integer
     * column, so Room needs no type converters for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
