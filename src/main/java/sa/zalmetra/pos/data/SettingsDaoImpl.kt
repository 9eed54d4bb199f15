/*
 * Stores and reads four single-row settings tables (`tax_config`, `loyalty_config`,
 * `company_profile`, `closing_report_config`) for the SettingsDao interface through Room. Each
 * table gets an insert-or-replace adapter, built once in the constructor. The upsert methods pass
 * an entity to that adapter inside a write transaction, and company profiles also have a plain
 * UPDATE adapter that only changes a row that already exists. Reads come in pairs: a suspend
 * `get…` that queries once, and an `observe…` Flow that re-runs the same query whenever its table
 * changes. Every read looks only at the row whose id is 'default', so writers must store under
 * that id for readers to see it, and readers get null until such a row exists.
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

/**
 * Implements SettingsDao over one RoomDatabase. All statement text and binding logic lives in
 * adapter objects that are created once and reused for every call, so each call only binds values
 * and runs the statement.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class SettingsDao_Impl(
  __db: RoomDatabase,
) : SettingsDao {
  /**
   * The only database handle. Every upsert, update, one-shot read and Flow below goes through it,
   * so they all share its connection pool and its table-invalidation tracking.
   */
  private val __db: RoomDatabase

  /**
   * Writes TaxConfigEntity rows with INSERT OR REPLACE. A write whose key matches an existing row
   * replaces that row instead of failing.
   */
  private val __insertAdapterOfTaxConfigEntity: EntityInsertAdapter<TaxConfigEntity>

  /**
   * Writes LoyaltyConfigEntity rows. It binds ten columns in the order listed in its statement.
   */
  private val __insertAdapterOfLoyaltyConfigEntity: EntityInsertAdapter<LoyaltyConfigEntity>

  /**
   * Insert-or-replace adapter for CompanyProfileEntity. It creates the row if none exists, unlike
   * the update adapter below.
   */
  private val __insertAdapterOfCompanyProfileEntity: EntityInsertAdapter<CompanyProfileEntity>

  /**
   * Insert-or-replace adapter for ClosingReportConfigEntity, with seven bound columns.
   */
  private val __insertAdapterOfClosingReportConfigEntity:
      EntityInsertAdapter<ClosingReportConfigEntity>

  /**
   * Update-only adapter for CompanyProfileEntity. It matches on `id`, so an entity whose id has no
   * stored row changes nothing and raises no error.
   */
  private val __updateAdapterOfCompanyProfileEntity: EntityDeleteOrUpdateAdapter<CompanyProfileEntity>
  init {
    // The constructor parameter shadows the field, so `this.` is needed here. The field must be
    // set before the adapters, which the write methods later run against it.
    this.__db = __db
    this.__insertAdapterOfTaxConfigEntity = object : EntityInsertAdapter<TaxConfigEntity>() {
      // Placeholder positions 1–4 follow the column list here. The bind method below must use the
      // same order, or values land in the wrong columns.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `tax_config` (`id`,`isEnabled`,`rateBasisPoints`,`pricesIncludeTax`) VALUES (?,?,?,?)"

      // Binding indices are 1-based and match the column order in the statement.
      protected override fun bind(statement: SQLiteStatement, entity: TaxConfigEntity) {
        statement.bindText(1, entity.id)
        // Booleans are stored as integers: true binds 1 and false binds 0. The read paths turn any
        // non-zero value back into true.
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        // The Int is widened to Long because the statement binds integers only as 64-bit values.
        // This widening never loses anything.
        statement.bindLong(3, entity.rateBasisPoints.toLong())
        val _tmp_1: Int = if (entity.pricesIncludeTax) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfLoyaltyConfigEntity = object : EntityInsertAdapter<LoyaltyConfigEntity>()
        {
      // Ten placeholders, matched one-to-one by the bind calls below. Adding a column means
      // changing both this list and `bind`, plus the read mappings in `observeLoyaltyConfig` and
      // `getLoyaltyConfig`.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `loyalty_config` (`id`,`isEnabled`,`rewardRateBasisPoints`,`mode`,`spendThresholdMinor`,`invoiceThreshold`,`minimumInvoiceMinor`,`rewardPoints`,`pointValueMinor`,`programId`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LoyaltyConfigEntity) {
        statement.bindText(1, entity.id)
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindLong(3, entity.rewardRateBasisPoints.toLong())
        // `mode` is stored as free text, and nothing here checks it against a set of allowed
        // values.
        statement.bindText(4, entity.mode)
        // `spendThresholdMinor`, `minimumInvoiceMinor`, `rewardPoints` and `pointValueMinor` are
        // already Long, so they bind with no conversion. `invoiceThreshold` and
        // `rewardRateBasisPoints` are Int and are widened.
        statement.bindLong(5, entity.spendThresholdMinor)
        statement.bindLong(6, entity.invoiceThreshold.toLong())
        statement.bindLong(7, entity.minimumInvoiceMinor)
        statement.bindLong(8, entity.rewardPoints)
        statement.bindLong(9, entity.pointValueMinor)
        // `programId` is non-null text. Like every String column here except `logoUri`, it is
        // bound with bindText and has no null branch.
        statement.bindText(10, entity.programId)
      }
    }
    this.__insertAdapterOfCompanyProfileEntity = object : EntityInsertAdapter<CompanyProfileEntity>()
        {
      // Fifteen columns. This column list and the one in the UPDATE statement below must stay in
      // the same order, because the two bind methods are identical for positions 1–15.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `company_profile` (`id`,`companyName`,`branchName`,`taxNumber`,`phone`,`address`,`receiptFooter`,`logoUri`,`logoWidthPercent`,`receiptFields`,`dailyOrderLabel`,`diningLocations`,`serviceTypesJson`,`commercialRegistration`,`businessActivity`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CompanyProfileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.companyName)
        statement.bindText(3, entity.branchName)
        statement.bindText(4, entity.taxNumber)
        statement.bindText(5, entity.phone)
        statement.bindText(6, entity.address)
        statement.bindText(7, entity.receiptFooter)
        // `logoUri` is the one nullable column in this table. It is copied to a local so the null
        // check and the bind see the same value, and a null binds SQL NULL instead of text.
        val _tmpLogoUri: String? = entity.logoUri
        if (_tmpLogoUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLogoUri)
        }
        // Widened from Int. The read side narrows it back with toInt().
        statement.bindLong(9, entity.logoWidthPercent.toLong())
        // `receiptFields`, `diningLocations` and `serviceTypesJson` are stored as opaque text. Any
        // structure inside them is parsed elsewhere, not here.
        statement.bindText(10, entity.receiptFields)
        statement.bindText(11, entity.dailyOrderLabel)
        statement.bindText(12, entity.diningLocations)
        statement.bindText(13, entity.serviceTypesJson)
        statement.bindText(14, entity.commercialRegistration)
        statement.bindText(15, entity.businessActivity)
      }
    }
    this.__insertAdapterOfClosingReportConfigEntity = object : EntityInsertAdapter<ClosingReportConfigEntity>()
        {
      // Seven columns, two of them booleans stored as 1/0 (`isEnabled` and
      // `telegramQueriesEnabled`).
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `closing_report_config` (`id`,`isEnabled`,`channel`,`telegramBotToken`,`telegramChatId`,`emailAddress`,`telegramQueriesEnabled`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClosingReportConfigEntity) {
        statement.bindText(1, entity.id)
        // true → 1 and false → 0. For example, `isEnabled = false` stores 0, which reads back as
        // false because 0 != 0 is false.
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindText(3, entity.channel)
        // The three text columns that follow are bound exactly as given. No trimming or validation
        // happens on this path.
        statement.bindText(4, entity.telegramBotToken)
        statement.bindText(5, entity.telegramChatId)
        statement.bindText(6, entity.emailAddress)
        // Same 1/0 encoding, placed at position 7 so it matches the last column in the statement.
        val _tmp_1: Int = if (entity.telegramQueriesEnabled) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
      }
    }
    this.__updateAdapterOfCompanyProfileEntity = object : EntityDeleteOrUpdateAdapter<CompanyProfileEntity>()
        {
      // UPDATE OR ABORT makes a constraint violation fail this statement and undo its change. `id`
      // is also in the SET list, so it is written back with the same value it is matched on.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `company_profile` SET `id` = ?,`companyName` = ?,`branchName` = ?,`taxNumber` = ?,`phone` = ?,`address` = ?,`receiptFooter` = ?,`logoUri` = ?,`logoWidthPercent` = ?,`receiptFields` = ?,`dailyOrderLabel` = ?,`diningLocations` = ?,`serviceTypesJson` = ?,`commercialRegistration` = ?,`businessActivity` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CompanyProfileEntity) {
        // Position 1 sets `id` to the entity's own id. Because the WHERE clause matches that same
        // id, the row keeps its key.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.companyName)
        statement.bindText(3, entity.branchName)
        statement.bindText(4, entity.taxNumber)
        statement.bindText(5, entity.phone)
        statement.bindText(6, entity.address)
        statement.bindText(7, entity.receiptFooter)
        // Null handling for `logoUri` mirrors the insert adapter: a null clears the stored URI
        // instead of keeping the old one.
        val _tmpLogoUri: String? = entity.logoUri
        if (_tmpLogoUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLogoUri)
        }
        statement.bindLong(9, entity.logoWidthPercent.toLong())
        statement.bindText(10, entity.receiptFields)
        statement.bindText(11, entity.dailyOrderLabel)
        statement.bindText(12, entity.diningLocations)
        statement.bindText(13, entity.serviceTypesJson)
        statement.bindText(14, entity.commercialRegistration)
        statement.bindText(15, entity.businessActivity)
        // Position 16 fills the WHERE clause. With id 'default', only the row keyed 'default' is
        // rewritten, and zero rows change if it does not exist.
        statement.bindText(16, entity.id)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction, so a failing insert leaves the table
   * unchanged. The replace semantics make repeated calls with the same id overwrite instead of
   * duplicating.
   */
  public override suspend fun upsertTaxConfig(`value`: TaxConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaxConfigEntity.insert(_connection, `value`)
  }

  /**
   * Same write path as upsertTaxConfig, for `loyalty_config`. Once committed, it re-triggers any
   * active observeLoyaltyConfig collectors.
   */
  public override suspend fun upsertLoyaltyConfig(`value`: LoyaltyConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLoyaltyConfigEntity.insert(_connection, `value`)
  }

  /**
   * Creates or fully replaces the company profile row. Prefer this over updateCompanyProfile when
   * the row may not exist yet.
   */
  public override suspend fun upsertCompanyProfile(`value`: CompanyProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCompanyProfileEntity.insert(_connection, `value`)
  }

  /**
   * Stores the closing report settings with insert-or-replace inside a write transaction. The
   * change also wakes collectors of observeClosingReportConfig.
   */
  public override suspend fun upsertClosingReportConfig(`value`: ClosingReportConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClosingReportConfigEntity.insert(_connection, `value`)
  }

  /**
   * Uses the update adapter, so it modifies only an existing row with the same id. On a fresh
   * database it writes nothing, and getCompanyProfile still returns null.
   */
  public override suspend fun updateCompanyProfile(`value`: CompanyProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCompanyProfileEntity.handle(_connection, `value`)
  }

  /**
   * The Flow is cold: nothing is queried until it is collected. After that, the query re-runs and
   * emits again each time `tax_config` is invalidated by a write.
   */
  public override fun observeTaxConfig(): Flow<TaxConfigEntity?> {
    // Only the row with id 'default' is read. LIMIT 1 stops after one row, and the result is null
    // when that row is missing.
    val _sql: String = "SELECT * FROM tax_config WHERE id = 'default' LIMIT 1"
    // The tables array is what ties this Flow to writes. A table left out of it would not
    // re-trigger the query.
    return createFlow(__db, false, arrayOf("tax_config")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name instead of by position. `SELECT *` order therefore does
        // not matter, and a missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "rateBasisPoints")
        val _columnIndexOfPricesIncludeTax: Int = getColumnIndexOrThrow(_stmt, "pricesIncludeTax")
        val _result: TaxConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          // Any non-zero integer reads as true. For example, a stored 1 or 2 both give true, and
          // only 0 gives false.
          _tmpIsEnabled = _tmp != 0
          val _tmpRateBasisPoints: Int
          // Stored as a 64-bit integer and narrowed to Int. Values inside Int range round-trip
          // exactly, while a value beyond that range keeps only its low 32 bits.
          _tmpRateBasisPoints = _stmt.getLong(_columnIndexOfRateBasisPoints).toInt()
          val _tmpPricesIncludeTax: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPricesIncludeTax).toInt()
          _tmpPricesIncludeTax = _tmp_1 != 0
          _result = TaxConfigEntity(_tmpId,_tmpIsEnabled,_tmpRateBasisPoints,_tmpPricesIncludeTax)
        } else {
          // A missing row is reported as null, not as an exception. Callers must treat null as "no
          // settings saved yet".
          _result = null
        }
        _result
      } finally {
        // The statement is closed even when a column lookup or a read throws, so every emission
        // releases what it prepared.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observeTaxConfig, but it runs once and suspends until done. Both
   * mappings must be kept in sync when the entity changes.
   */
  public override suspend fun getTaxConfig(): TaxConfigEntity? {
    val _sql: String = "SELECT * FROM tax_config WHERE id = 'default' LIMIT 1"
    // Runs on a read-only connection without a transaction, as a single SELECT that needs no
    // rollback.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfRateBasisPoints: Int = getColumnIndexOrThrow(_stmt, "rateBasisPoints")
        val _columnIndexOfPricesIncludeTax: Int = getColumnIndexOrThrow(_stmt, "pricesIncludeTax")
        val _result: TaxConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpRateBasisPoints: Int
          _tmpRateBasisPoints = _stmt.getLong(_columnIndexOfRateBasisPoints).toInt()
          val _tmpPricesIncludeTax: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPricesIncludeTax).toInt()
          _tmpPricesIncludeTax = _tmp_1 != 0
          _result = TaxConfigEntity(_tmpId,_tmpIsEnabled,_tmpRateBasisPoints,_tmpPricesIncludeTax)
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
   * Emits the current 'default' loyalty row, or null, and emits again after each write to
   * `loyalty_config`.
   */
  public override fun observeLoyaltyConfig(): Flow<LoyaltyConfigEntity?> {
    val _sql: String = "SELECT * FROM loyalty_config WHERE id = 'default' LIMIT 1"
    // Watches only `loyalty_config`. Writes to the other settings tables do not re-run this query.
    return createFlow(__db, false, arrayOf("loyalty_config")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfRewardRateBasisPoints: Int = getColumnIndexOrThrow(_stmt,
            "rewardRateBasisPoints")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfSpendThresholdMinor: Int = getColumnIndexOrThrow(_stmt,
            "spendThresholdMinor")
        val _columnIndexOfInvoiceThreshold: Int = getColumnIndexOrThrow(_stmt, "invoiceThreshold")
        val _columnIndexOfMinimumInvoiceMinor: Int = getColumnIndexOrThrow(_stmt,
            "minimumInvoiceMinor")
        val _columnIndexOfRewardPoints: Int = getColumnIndexOrThrow(_stmt, "rewardPoints")
        val _columnIndexOfPointValueMinor: Int = getColumnIndexOrThrow(_stmt, "pointValueMinor")
        val _columnIndexOfProgramId: Int = getColumnIndexOrThrow(_stmt, "programId")
        val _result: LoyaltyConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpRewardRateBasisPoints: Int
          // Narrowed from Long to Int, like `invoiceThreshold` below. The other numeric loyalty
          // fields are read as Long directly.
          _tmpRewardRateBasisPoints = _stmt.getLong(_columnIndexOfRewardRateBasisPoints).toInt()
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpSpendThresholdMinor: Long
          // Minor-unit amounts are kept as Long end to end, so no narrowing happens on this path.
          _tmpSpendThresholdMinor = _stmt.getLong(_columnIndexOfSpendThresholdMinor)
          val _tmpInvoiceThreshold: Int
          _tmpInvoiceThreshold = _stmt.getLong(_columnIndexOfInvoiceThreshold).toInt()
          val _tmpMinimumInvoiceMinor: Long
          _tmpMinimumInvoiceMinor = _stmt.getLong(_columnIndexOfMinimumInvoiceMinor)
          val _tmpRewardPoints: Long
          _tmpRewardPoints = _stmt.getLong(_columnIndexOfRewardPoints)
          val _tmpPointValueMinor: Long
          _tmpPointValueMinor = _stmt.getLong(_columnIndexOfPointValueMinor)
          val _tmpProgramId: String
          _tmpProgramId = _stmt.getText(_columnIndexOfProgramId)
          // Constructor arguments are positional, so this order must match LoyaltyConfigEntity's
          // constructor parameters exactly.
          _result = LoyaltyConfigEntity(_tmpId,_tmpIsEnabled,_tmpRewardRateBasisPoints,_tmpMode,_tmpSpendThresholdMinor,_tmpInvoiceThreshold,_tmpMinimumInvoiceMinor,_tmpRewardPoints,_tmpPointValueMinor,_tmpProgramId)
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
   * One-shot read with the same mapping as observeLoyaltyConfig. It returns null when no 'default'
   * row has been saved.
   */
  public override suspend fun getLoyaltyConfig(): LoyaltyConfigEntity? {
    val _sql: String = "SELECT * FROM loyalty_config WHERE id = 'default' LIMIT 1"
    // Read-only and outside a transaction. The only database work is a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfRewardRateBasisPoints: Int = getColumnIndexOrThrow(_stmt,
            "rewardRateBasisPoints")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfSpendThresholdMinor: Int = getColumnIndexOrThrow(_stmt,
            "spendThresholdMinor")
        val _columnIndexOfInvoiceThreshold: Int = getColumnIndexOrThrow(_stmt, "invoiceThreshold")
        val _columnIndexOfMinimumInvoiceMinor: Int = getColumnIndexOrThrow(_stmt,
            "minimumInvoiceMinor")
        val _columnIndexOfRewardPoints: Int = getColumnIndexOrThrow(_stmt, "rewardPoints")
        val _columnIndexOfPointValueMinor: Int = getColumnIndexOrThrow(_stmt, "pointValueMinor")
        val _columnIndexOfProgramId: Int = getColumnIndexOrThrow(_stmt, "programId")
        val _result: LoyaltyConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpRewardRateBasisPoints: Int
          _tmpRewardRateBasisPoints = _stmt.getLong(_columnIndexOfRewardRateBasisPoints).toInt()
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpSpendThresholdMinor: Long
          _tmpSpendThresholdMinor = _stmt.getLong(_columnIndexOfSpendThresholdMinor)
          val _tmpInvoiceThreshold: Int
          _tmpInvoiceThreshold = _stmt.getLong(_columnIndexOfInvoiceThreshold).toInt()
          val _tmpMinimumInvoiceMinor: Long
          _tmpMinimumInvoiceMinor = _stmt.getLong(_columnIndexOfMinimumInvoiceMinor)
          val _tmpRewardPoints: Long
          _tmpRewardPoints = _stmt.getLong(_columnIndexOfRewardPoints)
          val _tmpPointValueMinor: Long
          _tmpPointValueMinor = _stmt.getLong(_columnIndexOfPointValueMinor)
          val _tmpProgramId: String
          _tmpProgramId = _stmt.getText(_columnIndexOfProgramId)
          _result = LoyaltyConfigEntity(_tmpId,_tmpIsEnabled,_tmpRewardRateBasisPoints,_tmpMode,_tmpSpendThresholdMinor,_tmpInvoiceThreshold,_tmpMinimumInvoiceMinor,_tmpRewardPoints,_tmpPointValueMinor,_tmpProgramId)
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
   * Re-emits whenever `company_profile` changes, including changes made through
   * updateCompanyProfile.
   */
  public override fun observeCompanyProfile(): Flow<CompanyProfileEntity?> {
    val _sql: String = "SELECT * FROM company_profile WHERE id = 'default' LIMIT 1"
    return createFlow(__db, false, arrayOf("company_profile")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt, "companyName")
        val _columnIndexOfBranchName: Int = getColumnIndexOrThrow(_stmt, "branchName")
        val _columnIndexOfTaxNumber: Int = getColumnIndexOrThrow(_stmt, "taxNumber")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfReceiptFooter: Int = getColumnIndexOrThrow(_stmt, "receiptFooter")
        // Only `logoUri` gets an isNull check on read. The other text columns are read straight
        // into non-null Strings.
        val _columnIndexOfLogoUri: Int = getColumnIndexOrThrow(_stmt, "logoUri")
        val _columnIndexOfLogoWidthPercent: Int = getColumnIndexOrThrow(_stmt, "logoWidthPercent")
        val _columnIndexOfReceiptFields: Int = getColumnIndexOrThrow(_stmt, "receiptFields")
        val _columnIndexOfDailyOrderLabel: Int = getColumnIndexOrThrow(_stmt, "dailyOrderLabel")
        val _columnIndexOfDiningLocations: Int = getColumnIndexOrThrow(_stmt, "diningLocations")
        val _columnIndexOfServiceTypesJson: Int = getColumnIndexOrThrow(_stmt, "serviceTypesJson")
        val _columnIndexOfCommercialRegistration: Int = getColumnIndexOrThrow(_stmt,
            "commercialRegistration")
        val _columnIndexOfBusinessActivity: Int = getColumnIndexOrThrow(_stmt, "businessActivity")
        val _result: CompanyProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCompanyName: String
          _tmpCompanyName = _stmt.getText(_columnIndexOfCompanyName)
          val _tmpBranchName: String
          _tmpBranchName = _stmt.getText(_columnIndexOfBranchName)
          val _tmpTaxNumber: String
          _tmpTaxNumber = _stmt.getText(_columnIndexOfTaxNumber)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpReceiptFooter: String
          _tmpReceiptFooter = _stmt.getText(_columnIndexOfReceiptFooter)
          val _tmpLogoUri: String?
          if (_stmt.isNull(_columnIndexOfLogoUri)) {
            _tmpLogoUri = null
          } else {
            _tmpLogoUri = _stmt.getText(_columnIndexOfLogoUri)
          }
          val _tmpLogoWidthPercent: Int
          // `logoWidthPercent` is narrowed back to Int. It is stored as given, and nothing here
          // limits it to a 0–100 range.
          _tmpLogoWidthPercent = _stmt.getLong(_columnIndexOfLogoWidthPercent).toInt()
          val _tmpReceiptFields: String
          _tmpReceiptFields = _stmt.getText(_columnIndexOfReceiptFields)
          val _tmpDailyOrderLabel: String
          _tmpDailyOrderLabel = _stmt.getText(_columnIndexOfDailyOrderLabel)
          val _tmpDiningLocations: String
          _tmpDiningLocations = _stmt.getText(_columnIndexOfDiningLocations)
          val _tmpServiceTypesJson: String
          _tmpServiceTypesJson = _stmt.getText(_columnIndexOfServiceTypesJson)
          val _tmpCommercialRegistration: String
          _tmpCommercialRegistration = _stmt.getText(_columnIndexOfCommercialRegistration)
          val _tmpBusinessActivity: String
          _tmpBusinessActivity = _stmt.getText(_columnIndexOfBusinessActivity)
          // All 15 values are passed by position, in the order of CompanyProfileEntity's
          // constructor.
          _result = CompanyProfileEntity(_tmpId,_tmpCompanyName,_tmpBranchName,_tmpTaxNumber,_tmpPhone,_tmpAddress,_tmpReceiptFooter,_tmpLogoUri,_tmpLogoWidthPercent,_tmpReceiptFields,_tmpDailyOrderLabel,_tmpDiningLocations,_tmpServiceTypesJson,_tmpCommercialRegistration,_tmpBusinessActivity)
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
   * Single read of the 'default' company profile, mapped the same way as observeCompanyProfile.
   */
  public override suspend fun getCompanyProfile(): CompanyProfileEntity? {
    val _sql: String = "SELECT * FROM company_profile WHERE id = 'default' LIMIT 1"
    // Read-only connection with no transaction. The statement is closed in the finally block
    // whatever happens.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt, "companyName")
        val _columnIndexOfBranchName: Int = getColumnIndexOrThrow(_stmt, "branchName")
        val _columnIndexOfTaxNumber: Int = getColumnIndexOrThrow(_stmt, "taxNumber")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfReceiptFooter: Int = getColumnIndexOrThrow(_stmt, "receiptFooter")
        val _columnIndexOfLogoUri: Int = getColumnIndexOrThrow(_stmt, "logoUri")
        val _columnIndexOfLogoWidthPercent: Int = getColumnIndexOrThrow(_stmt, "logoWidthPercent")
        val _columnIndexOfReceiptFields: Int = getColumnIndexOrThrow(_stmt, "receiptFields")
        val _columnIndexOfDailyOrderLabel: Int = getColumnIndexOrThrow(_stmt, "dailyOrderLabel")
        val _columnIndexOfDiningLocations: Int = getColumnIndexOrThrow(_stmt, "diningLocations")
        val _columnIndexOfServiceTypesJson: Int = getColumnIndexOrThrow(_stmt, "serviceTypesJson")
        val _columnIndexOfCommercialRegistration: Int = getColumnIndexOrThrow(_stmt,
            "commercialRegistration")
        val _columnIndexOfBusinessActivity: Int = getColumnIndexOrThrow(_stmt, "businessActivity")
        val _result: CompanyProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCompanyName: String
          _tmpCompanyName = _stmt.getText(_columnIndexOfCompanyName)
          val _tmpBranchName: String
          _tmpBranchName = _stmt.getText(_columnIndexOfBranchName)
          val _tmpTaxNumber: String
          _tmpTaxNumber = _stmt.getText(_columnIndexOfTaxNumber)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpReceiptFooter: String
          _tmpReceiptFooter = _stmt.getText(_columnIndexOfReceiptFooter)
          val _tmpLogoUri: String?
          if (_stmt.isNull(_columnIndexOfLogoUri)) {
            _tmpLogoUri = null
          } else {
            _tmpLogoUri = _stmt.getText(_columnIndexOfLogoUri)
          }
          val _tmpLogoWidthPercent: Int
          _tmpLogoWidthPercent = _stmt.getLong(_columnIndexOfLogoWidthPercent).toInt()
          val _tmpReceiptFields: String
          _tmpReceiptFields = _stmt.getText(_columnIndexOfReceiptFields)
          val _tmpDailyOrderLabel: String
          _tmpDailyOrderLabel = _stmt.getText(_columnIndexOfDailyOrderLabel)
          val _tmpDiningLocations: String
          _tmpDiningLocations = _stmt.getText(_columnIndexOfDiningLocations)
          val _tmpServiceTypesJson: String
          _tmpServiceTypesJson = _stmt.getText(_columnIndexOfServiceTypesJson)
          val _tmpCommercialRegistration: String
          _tmpCommercialRegistration = _stmt.getText(_columnIndexOfCommercialRegistration)
          val _tmpBusinessActivity: String
          _tmpBusinessActivity = _stmt.getText(_columnIndexOfBusinessActivity)
          _result = CompanyProfileEntity(_tmpId,_tmpCompanyName,_tmpBranchName,_tmpTaxNumber,_tmpPhone,_tmpAddress,_tmpReceiptFooter,_tmpLogoUri,_tmpLogoWidthPercent,_tmpReceiptFields,_tmpDailyOrderLabel,_tmpDiningLocations,_tmpServiceTypesJson,_tmpCommercialRegistration,_tmpBusinessActivity)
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
   * Emits the 'default' closing report row, or null, and re-runs after each write to
   * `closing_report_config`.
   */
  public override fun observeClosingReportConfig(): Flow<ClosingReportConfigEntity?> {
    val _sql: String = "SELECT * FROM closing_report_config WHERE id = 'default' LIMIT 1"
    return createFlow(__db, false, arrayOf("closing_report_config")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        // The three text columns are read with getText into non-null Strings, mirroring how the
        // insert adapter binds them.
        val _columnIndexOfTelegramBotToken: Int = getColumnIndexOrThrow(_stmt, "telegramBotToken")
        val _columnIndexOfTelegramChatId: Int = getColumnIndexOrThrow(_stmt, "telegramChatId")
        val _columnIndexOfEmailAddress: Int = getColumnIndexOrThrow(_stmt, "emailAddress")
        val _columnIndexOfTelegramQueriesEnabled: Int = getColumnIndexOrThrow(_stmt,
            "telegramQueriesEnabled")
        val _result: ClosingReportConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpTelegramBotToken: String
          _tmpTelegramBotToken = _stmt.getText(_columnIndexOfTelegramBotToken)
          val _tmpTelegramChatId: String
          _tmpTelegramChatId = _stmt.getText(_columnIndexOfTelegramChatId)
          val _tmpEmailAddress: String
          _tmpEmailAddress = _stmt.getText(_columnIndexOfEmailAddress)
          val _tmpTelegramQueriesEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfTelegramQueriesEnabled).toInt()
          // Decoded the same way as `isEnabled`: any non-zero value means true.
          _tmpTelegramQueriesEnabled = _tmp_1 != 0
          _result = ClosingReportConfigEntity(_tmpId,_tmpIsEnabled,_tmpChannel,_tmpTelegramBotToken,_tmpTelegramChatId,_tmpEmailAddress,_tmpTelegramQueriesEnabled)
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
   * One-shot counterpart of observeClosingReportConfig. It uses the same query, the same column
   * lookups and the same boolean decoding.
   */
  public override suspend fun getClosingReportConfig(): ClosingReportConfigEntity? {
    val _sql: String = "SELECT * FROM closing_report_config WHERE id = 'default' LIMIT 1"
    // Read-only connection, no transaction. The result is null when no 'default' row exists.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfTelegramBotToken: Int = getColumnIndexOrThrow(_stmt, "telegramBotToken")
        val _columnIndexOfTelegramChatId: Int = getColumnIndexOrThrow(_stmt, "telegramChatId")
        val _columnIndexOfEmailAddress: Int = getColumnIndexOrThrow(_stmt, "emailAddress")
        val _columnIndexOfTelegramQueriesEnabled: Int = getColumnIndexOrThrow(_stmt,
            "telegramQueriesEnabled")
        val _result: ClosingReportConfigEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpTelegramBotToken: String
          _tmpTelegramBotToken = _stmt.getText(_columnIndexOfTelegramBotToken)
          val _tmpTelegramChatId: String
          _tmpTelegramChatId = _stmt.getText(_columnIndexOfTelegramChatId)
          val _tmpEmailAddress: String
          _tmpEmailAddress = _stmt.getText(_columnIndexOfEmailAddress)
          val _tmpTelegramQueriesEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfTelegramQueriesEnabled).toInt()
          _tmpTelegramQueriesEnabled = _tmp_1 != 0
          _result = ClosingReportConfigEntity(_tmpId,_tmpIsEnabled,_tmpChannel,_tmpTelegramBotToken,_tmpTelegramChatId,_tmpEmailAddress,_tmpTelegramQueriesEnabled)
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
     * The list is empty because every column here maps to SQLite text or integer with inline
     * conversions, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
