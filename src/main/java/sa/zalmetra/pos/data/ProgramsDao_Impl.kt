/*
 * Stores and reads loyalty ledger entries, promotions and named number sequences in a Room
 * database, implementing ProgramsDao with raw SQLite statements. Writes go through adapters built
 * once in the constructor. Loyalty entries use a plain insert that fails on a duplicate id.
 * Promotions and sequences use upserts that insert and fall back to an update by id. Reads prepare
 * a statement on a connection lent by the database, map each row by column name into an entity,
 * and close the statement in a finally block. The observe methods return Flows that re-run their
 * query whenever a listed table changes, so collectors get a fresh result after writes to those
 * tables.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ProgramsDao_Impl(
  __db: RoomDatabase,
) : ProgramsDao {
  /**
   * Every method and adapter here gets its connections through this database. It also tracks the
   * table invalidation that the Flows below listen to.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insertEntry call; it binds an entity's fields to the
   * positional parameters of its query.
   */
  private val __insertAdapterOfLoyaltyEntryEntity: EntityInsertAdapter<LoyaltyEntryEntity>

  /**
   * Pairs an insert with an update by primary key, so savePromotion either creates a new row or
   * overwrites the existing row with the same id.
   */
  private val __upsertAdapterOfPromotionEntity: EntityUpsertAdapter<PromotionEntity>

  /**
   * Uses the same insert-then-update pairing for sequence rows, so saveSequence sets lastNumber
   * whether or not the row exists yet.
   */
  private val __upsertAdapterOfNumberSequenceEntity: EntityUpsertAdapter<NumberSequenceEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLoyaltyEntryEntity = object : EntityInsertAdapter<LoyaltyEntryEntity>() {
      // OR ABORT makes a second entry with an existing id fail with a constraint error instead of
      // replacing the first, so this adapter never overwrites a ledger row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `loyalty_entries` (`id`,`customerId`,`invoiceId`,`invoiceNumber`,`programId`,`type`,`points`,`units`,`threshold`,`reward`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LoyaltyEntryEntity) {
        // Parameter positions are one-based and follow the column list of the query; reordering
        // one side without the other would store fields in the wrong columns.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.customerId)
        statement.bindText(3, entity.invoiceId)
        statement.bindText(4, entity.invoiceNumber)
        statement.bindText(5, entity.programId)
        statement.bindText(6, entity.type)
        statement.bindLong(7, entity.points)
        statement.bindLong(8, entity.units)
        statement.bindLong(9, entity.threshold)
        statement.bindLong(10, entity.reward)
        statement.bindLong(11, entity.createdAt)
      }
    }
    this.__upsertAdapterOfPromotionEntity = EntityUpsertAdapter<PromotionEntity>(object :
        EntityInsertAdapter<PromotionEntity>() {
      // A plain INSERT with no conflict clause, so a primary-key clash throws. The upsert adapter
      // catches that error and runs the update query below instead.
      protected override fun createQuery(): String = "INSERT INTO `promotions` (`id`,`name`,`startsAt`,`endsAt`,`kind`,`value`,`targetType`,`targetIds`,`includeExtras`,`printName`,`enabled`,`weekdaysMask`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PromotionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.startsAt)
        statement.bindLong(4, entity.endsAt)
        statement.bindText(5, entity.kind)
        statement.bindLong(6, entity.value)
        statement.bindText(7, entity.targetType)
        statement.bindText(8, entity.targetIds)
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false; the
        // readers below turn any nonzero value back into true.
        val _tmp: Int = if (entity.includeExtras) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmp_1: Int = if (entity.printName) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.enabled) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
        // The Int mask is widened to a Long for binding and narrowed back with toInt() when read.
        statement.bindLong(12, entity.weekdaysMask.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<PromotionEntity>() {
      // Rewrites every column of the row whose id matches, including id itself, which is set to
      // the same value it is matched on.
      protected override fun createQuery(): String = "UPDATE `promotions` SET `id` = ?,`name` = ?,`startsAt` = ?,`endsAt` = ?,`kind` = ?,`value` = ?,`targetType` = ?,`targetIds` = ?,`includeExtras` = ?,`printName` = ?,`enabled` = ?,`weekdaysMask` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PromotionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.startsAt)
        statement.bindLong(4, entity.endsAt)
        statement.bindText(5, entity.kind)
        statement.bindLong(6, entity.value)
        statement.bindText(7, entity.targetType)
        statement.bindText(8, entity.targetIds)
        val _tmp: Int = if (entity.includeExtras) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmp_1: Int = if (entity.printName) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.enabled) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
        statement.bindLong(12, entity.weekdaysMask.toLong())
        // The thirteenth parameter feeds the WHERE clause and repeats entity.id, so the update
        // touches only the row whose key equals the entity's.
        statement.bindText(13, entity.id)
      }
    })
    this.__upsertAdapterOfNumberSequenceEntity = EntityUpsertAdapter<NumberSequenceEntity>(object :
        EntityInsertAdapter<NumberSequenceEntity>() {
      // A two-column row keyed by id; inserting an existing id throws, which hands the work to the
      // update adapter below.
      protected override fun createQuery(): String = "INSERT INTO `number_sequences` (`id`,`lastNumber`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NumberSequenceEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.lastNumber)
      }
    }, object : EntityDeleteOrUpdateAdapter<NumberSequenceEntity>() {
      protected override fun createQuery(): String = "UPDATE `number_sequences` SET `id` = ?,`lastNumber` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: NumberSequenceEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.lastNumber)
        // id is bound twice, once as the new value and once as the WHERE key, so only lastNumber
        // actually changes.
        statement.bindText(3, entity.id)
      }
    })
  }

  /**
   * Runs as a write (read-only false) inside a transaction; a duplicate id triggers the abort from
   * the insert query, and the exception reaches the caller.
   */
  public override suspend fun insertEntry(entry: LoyaltyEntryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoyaltyEntryEntity.insert(_connection, entry)
  }

  /**
   * Inserts or updates by id in one write transaction; calling it twice with the same id leaves
   * one row holding the second call's values.
   */
  public override suspend fun savePromotion(value: PromotionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPromotionEntity.upsert(_connection, value)
  }

  /**
   * Stores exactly the value given and does not add to the stored number. The caller must compute
   * any increment, for example reading 41 through lastNumber and saving 42.
   */
  public override suspend fun saveSequence(value: NumberSequenceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfNumberSequenceEntity.upsert(_connection, value)
  }

  public override fun observePromotions(): Flow<List<PromotionEntity>> {
    // Newest start time first; rows with equal startsAt have no order fixed by the query.
    val _sql: String = "SELECT * FROM promotions ORDER BY startsAt DESC"
    // createFlow runs the block outside a transaction and runs it again whenever the promotions
    // table is invalidated, emitting a new full list each time. An empty table emits an empty
    // list.
    return createFlow(__db, false, arrayOf("promotions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run rather than assumed from SELECT *.
        // getColumnIndexOrThrow throws if a column is missing from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "startsAt")
        val _columnIndexOfEndsAt: Int = getColumnIndexOrThrow(_stmt, "endsAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfTargetIds: Int = getColumnIndexOrThrow(_stmt, "targetIds")
        val _columnIndexOfIncludeExtras: Int = getColumnIndexOrThrow(_stmt, "includeExtras")
        val _columnIndexOfPrintName: Int = getColumnIndexOrThrow(_stmt, "printName")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfWeekdaysMask: Int = getColumnIndexOrThrow(_stmt, "weekdaysMask")
        val _result: MutableList<PromotionEntity> = mutableListOf()
        // step() advances one row and returns false after the last, so the loop builds one entity
        // per row in query order.
        while (_stmt.step()) {
          val _item: PromotionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStartsAt: Long
          _tmpStartsAt = _stmt.getLong(_columnIndexOfStartsAt)
          val _tmpEndsAt: Long
          _tmpEndsAt = _stmt.getLong(_columnIndexOfEndsAt)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpValue: Long
          _tmpValue = _stmt.getLong(_columnIndexOfValue)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpTargetIds: String
          _tmpTargetIds = _stmt.getText(_columnIndexOfTargetIds)
          val _tmpIncludeExtras: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIncludeExtras).toInt()
          // Any nonzero stored value reads as true: 1 or 2 give true, and 0 gives false.
          _tmpIncludeExtras = _tmp != 0
          val _tmpPrintName: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPrintName).toInt()
          _tmpPrintName = _tmp_1 != 0
          val _tmpEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_2 != 0
          val _tmpWeekdaysMask: Int
          _tmpWeekdaysMask = _stmt.getLong(_columnIndexOfWeekdaysMask).toInt()
          // Constructor arguments are positional and must follow PromotionEntity's parameter
          // order.
          _item = PromotionEntity(_tmpId,_tmpName,_tmpStartsAt,_tmpEndsAt,_tmpKind,_tmpValue,_tmpTargetType,_tmpTargetIds,_tmpIncludeExtras,_tmpPrintName,_tmpEnabled,_tmpWeekdaysMask)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun enabledPromotions(): List<PromotionEntity> {
    // Compares against the literal 1, which matches rows whose flag the adapters or
    // enablePromotion wrote as 1. The query has no ORDER BY, so the list order is not fixed.
    val _sql: String = "SELECT * FROM promotions WHERE enabled = 1"
    // Read-only and without a transaction, this returns a one-off snapshot; unlike
    // observePromotions, it does not reflect later changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "startsAt")
        val _columnIndexOfEndsAt: Int = getColumnIndexOrThrow(_stmt, "endsAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfTargetIds: Int = getColumnIndexOrThrow(_stmt, "targetIds")
        val _columnIndexOfIncludeExtras: Int = getColumnIndexOrThrow(_stmt, "includeExtras")
        val _columnIndexOfPrintName: Int = getColumnIndexOrThrow(_stmt, "printName")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfWeekdaysMask: Int = getColumnIndexOrThrow(_stmt, "weekdaysMask")
        val _result: MutableList<PromotionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PromotionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStartsAt: Long
          _tmpStartsAt = _stmt.getLong(_columnIndexOfStartsAt)
          val _tmpEndsAt: Long
          _tmpEndsAt = _stmt.getLong(_columnIndexOfEndsAt)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpValue: Long
          _tmpValue = _stmt.getLong(_columnIndexOfValue)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpTargetIds: String
          _tmpTargetIds = _stmt.getText(_columnIndexOfTargetIds)
          val _tmpIncludeExtras: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIncludeExtras).toInt()
          _tmpIncludeExtras = _tmp != 0
          val _tmpPrintName: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPrintName).toInt()
          _tmpPrintName = _tmp_1 != 0
          val _tmpEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_2 != 0
          val _tmpWeekdaysMask: Int
          _tmpWeekdaysMask = _stmt.getLong(_columnIndexOfWeekdaysMask).toInt()
          _item = PromotionEntity(_tmpId,_tmpName,_tmpStartsAt,_tmpEndsAt,_tmpKind,_tmpValue,_tmpTargetType,_tmpTargetIds,_tmpIncludeExtras,_tmpPrintName,_tmpEnabled,_tmpWeekdaysMask)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeEntries(): Flow<List<LoyaltyEntryEntity>> {
    // Newest entry first by createdAt.
    val _sql: String = "SELECT * FROM loyalty_entries ORDER BY createdAt DESC"
    // Emits again only when loyalty_entries changes; writes to the promotions or sequence tables
    // do not trigger a new list.
    return createFlow(__db, false, arrayOf("loyalty_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfProgramId: Int = getColumnIndexOrThrow(_stmt, "programId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfThreshold: Int = getColumnIndexOrThrow(_stmt, "threshold")
        val _columnIndexOfReward: Int = getColumnIndexOrThrow(_stmt, "reward")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<LoyaltyEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoyaltyEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpProgramId: String
          _tmpProgramId = _stmt.getText(_columnIndexOfProgramId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpPoints: Long
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints)
          val _tmpUnits: Long
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits)
          val _tmpThreshold: Long
          _tmpThreshold = _stmt.getLong(_columnIndexOfThreshold)
          val _tmpReward: Long
          _tmpReward = _stmt.getLong(_columnIndexOfReward)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = LoyaltyEntryEntity(_tmpId,_tmpCustomerId,_tmpInvoiceId,_tmpInvoiceNumber,_tmpProgramId,_tmpType,_tmpPoints,_tmpUnits,_tmpThreshold,_tmpReward,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a snapshot list, which is empty when the customer has no entries in that program.
   */
  public override suspend fun entries(customer: String, program: String): List<LoyaltyEntryEntity> {
    // Both filters must match exactly. Rows come back in whatever order SQLite reads them, since
    // the query has no ORDER BY.
    val _sql: String = "SELECT * FROM loyalty_entries WHERE customerId=? AND programId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // customer binds to the first placeholder and program to the second, matching their order
        // in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, customer)
        _argIndex = 2
        _stmt.bindText(_argIndex, program)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfProgramId: Int = getColumnIndexOrThrow(_stmt, "programId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfThreshold: Int = getColumnIndexOrThrow(_stmt, "threshold")
        val _columnIndexOfReward: Int = getColumnIndexOrThrow(_stmt, "reward")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<LoyaltyEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoyaltyEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpProgramId: String
          _tmpProgramId = _stmt.getText(_columnIndexOfProgramId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpPoints: Long
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints)
          val _tmpUnits: Long
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits)
          val _tmpThreshold: Long
          _tmpThreshold = _stmt.getLong(_columnIndexOfThreshold)
          val _tmpReward: Long
          _tmpReward = _stmt.getLong(_columnIndexOfReward)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = LoyaltyEntryEntity(_tmpId,_tmpCustomerId,_tmpInvoiceId,_tmpInvoiceNumber,_tmpProgramId,_tmpType,_tmpPoints,_tmpUnits,_tmpThreshold,_tmpReward,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun earning(invoice: String): LoyaltyEntryEntity? {
    // Only rows whose type is the text EARN count. Because LIMIT 1 has no ORDER BY, the query does
    // not fix which row is returned when an invoice has several.
    val _sql: String = "SELECT * FROM loyalty_entries WHERE invoiceId=? AND type='EARN' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, invoice)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfProgramId: Int = getColumnIndexOrThrow(_stmt, "programId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfThreshold: Int = getColumnIndexOrThrow(_stmt, "threshold")
        val _columnIndexOfReward: Int = getColumnIndexOrThrow(_stmt, "reward")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // At most one row is read; when nothing matches, step() returns false and the method
        // returns null instead of throwing.
        val _result: LoyaltyEntryEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpInvoiceId: String
          _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
          val _tmpInvoiceNumber: String
          _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpProgramId: String
          _tmpProgramId = _stmt.getText(_columnIndexOfProgramId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpPoints: Long
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints)
          val _tmpUnits: Long
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits)
          val _tmpThreshold: Long
          _tmpThreshold = _stmt.getLong(_columnIndexOfThreshold)
          val _tmpReward: Long
          _tmpReward = _stmt.getLong(_columnIndexOfReward)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = LoyaltyEntryEntity(_tmpId,_tmpCustomerId,_tmpInvoiceId,_tmpInvoiceNumber,_tmpProgramId,_tmpType,_tmpPoints,_tmpUnits,_tmpThreshold,_tmpReward,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun lastNumber(id: String): Long? {
    // Selects a single column, so index 0 below is lastNumber.
    val _sql: String = "SELECT lastNumber FROM number_sequences WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Long?
        if (_stmt.step()) {
          // Null comes back both when no row has this id and when the stored lastNumber is NULL,
          // so callers cannot tell those two cases apart.
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTrialIssued(): Flow<Long> {
    // COALESCE takes the first non-NULL value: the TRIAL:SALES sequence's lastNumber if that row
    // exists, otherwise the count of sales_invoices. For example, with no sequence row and 7
    // invoices it gives 7; once the row holds 12, it gives 12 whatever the invoice count.
    val _sql: String = "SELECT COALESCE((SELECT lastNumber FROM number_sequences WHERE id='TRIAL:SALES'),(SELECT COUNT(*) FROM sales_invoices))"
    // Both tables are watched because either one can change the result; for example, a new invoice
    // raises the count while no sequence row exists.
    return createFlow(__db, false, arrayOf("number_sequences", "sales_invoices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // The query has no FROM clause, so SQLite yields a single row; the 0L branch applies only
        // if stepping returns no row.
        if (_stmt.step()) {
          val _tmp: Long
          // COUNT(*) is never NULL, so the coalesced value is non-NULL and is read directly as a
          // Long.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction; an unknown id deletes nothing and raises no error.
   */
  public override suspend fun deletePromotion(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM promotions WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // step() executes the statement; a DELETE returns no rows, so its result is not needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only the enabled flag and leaves the other saved columns as they are. An id with no
   * row updates nothing, and the change reaches observePromotions collectors through table
   * invalidation.
   */
  public override suspend fun enablePromotion(id: String, enabled: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE promotions SET enabled = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Uses the same 1/0 encoding as the adapters, so the enabled = 1 filter in enabledPromotions
      // sees rows enabled here.
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to text or an integer, with the Boolean and Int
     * conversions written inline above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
