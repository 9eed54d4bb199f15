/*
 * Builds the Room database's runtime wiring. Each DAO implementation is created from this database
 * the first time its accessor is called, and that instance is reused afterwards. One fixed set of
 * 48 table names feeds both change tracking and the full wipe. Room calls the tracker, converter
 * and auto-migration hooks while it sets the database up, before any DAO is used. Adding a table
 * or DAO means updating the tracker list, the clear list, the converter map and a lazy field with
 * its accessor, so that all of them stay in step.
 */
package sa.zalmetra.pos.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import kotlin.Lazy
import kotlin.reflect.KClass
import sa.zalmetra.pos.fiscal.ClosingArchiveDao
import sa.zalmetra.pos.fiscal.ClosingArchiveDao_Impl
import sa.zalmetra.pos.fiscal.FiscalCorrectionDao
import sa.zalmetra.pos.fiscal.FiscalCorrectionDao_Impl
import sa.zalmetra.pos.fiscal.FiscalDocumentDao
import sa.zalmetra.pos.fiscal.FiscalDocumentDao_Impl
import sa.zalmetra.pos.fiscal.FiscalTransmissionDao
import sa.zalmetra.pos.fiscal.FiscalTransmissionDao_Impl
import sa.zalmetra.pos.fiscal.ReceivableAllocationDao
import sa.zalmetra.pos.fiscal.ReceivableAllocationDao_Impl

// Generated database implementation. It covers the invalidation tracker setup, the list of
// tables cleared on reset, the mapping of DAO classes to their type converters, the (empty)
// auto-migration hooks, and the lazily created accessors that return each DAO.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy uses synchronized initialization by default. Concurrent first calls to
   * salesReturns() therefore still build only one SalesReturnDao_Impl, and every later call
   * returns that same instance bound to this database. The other DAO fields follow the same
   * pattern.
   */
  private val _salesReturnDao: Lazy<SalesReturnDao> = lazy {
    SalesReturnDao_Impl(this)
  }

  private val _purchaseReturnDao: Lazy<PurchaseReturnDao> = lazy {
    PurchaseReturnDao_Impl(this)
  }

  private val _shiftVarianceDao: Lazy<ShiftVarianceDao> = lazy {
    ShiftVarianceDao_Impl(this)
  }

  private val _ordinaryCreditDao: Lazy<OrdinaryCreditDao> = lazy {
    OrdinaryCreditDao_Impl(this)
  }

  private val _fiscalAlertDao: Lazy<FiscalAlertDao> = lazy {
    FiscalAlertDao_Impl(this)
  }

  private val _fiscalUnitTransitionDao: Lazy<FiscalUnitTransitionDao> = lazy {
    FiscalUnitTransitionDao_Impl(this)
  }

  private val _fiscalUnitEnvironmentDao: Lazy<FiscalUnitEnvironmentDao> = lazy {
    FiscalUnitEnvironmentDao_Impl(this)
  }

  private val _fiscalCorrectionDao: Lazy<FiscalCorrectionDao> = lazy {
    FiscalCorrectionDao_Impl(this)
  }

  private val _receivableAllocationDao: Lazy<ReceivableAllocationDao> = lazy {
    ReceivableAllocationDao_Impl(this)
  }

  private val _closingArchiveDao: Lazy<ClosingArchiveDao> = lazy {
    ClosingArchiveDao_Impl(this)
  }

  private val _fiscalDocumentDao: Lazy<FiscalDocumentDao> = lazy {
    FiscalDocumentDao_Impl(this)
  }

  private val _fiscalTransmissionDao: Lazy<FiscalTransmissionDao> = lazy {
    FiscalTransmissionDao_Impl(this)
  }

  /**
   * FiscalDao is separate from the DAOs imported from sa.zalmetra.pos.fiscal: it has its own instance
   * and its own converter entry. All of these DAOs receive this same database object.
   */
  private val _fiscalDao: Lazy<FiscalDao> = lazy {
    FiscalDao_Impl(this)
  }

  private val _programsDao: Lazy<ProgramsDao> = lazy {
    ProgramsDao_Impl(this)
  }

  private val _reportDeliveryDao: Lazy<ReportDeliveryDao> = lazy {
    ReportDeliveryDao_Impl(this)
  }

  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  private val _salesDao: Lazy<SalesDao> = lazy {
    SalesDao_Impl(this)
  }

  private val _printingDao: Lazy<PrintingDao> = lazy {
    PrintingDao_Impl(this)
  }

  private val _partnerDao: Lazy<PartnerDao> = lazy {
    PartnerDao_Impl(this)
  }

  private val _purchaseDao: Lazy<PurchaseDao> = lazy {
    PurchaseDao_Impl(this)
  }

  private val _financeDao: Lazy<FinanceDao> = lazy {
    FinanceDao_Impl(this)
  }

  private val _shiftDao: Lazy<ShiftDao> = lazy {
    ShiftDao_Impl(this)
  }

  private val _securityDao: Lazy<SecurityDao> = lazy {
    SecurityDao_Impl(this)
  }

  private val _settingsDao: Lazy<SettingsDao> = lazy {
    SettingsDao_Impl(this)
  }

  /**
   * Observers subscribe by table name. A write to any table named here marks that table invalid,
   * so the queries that depend on it run again. A table left out of this list would never trigger
   * a refresh.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty, because no shadow table is mapped to a content table; every tracked name stands for
    // itself.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty, because no database view is tracked; no view name expands into the tables it reads.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These are the same 48 names passed to performClear, in a different order. The tracker only
    // cares about which tables are in the set.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "purchase_returns", "purchase_return_lines", "sales_returns", "sales_return_lines", "sales_return_payments", "shift_variance_settlements", "ordinary_credit_sales", "ordinary_credit_collections", "receivable_allocations", "operational_closings", "fiscal_documents", "fiscal_lines", "fiscal_effects", "fiscal_packets", "fiscal_transmission_events", "fiscal_clearances", "fiscal_config", "categories", "products", "customers", "sales_invoices", "sales_invoice_lines", "sales_payments", "printers", "print_routes", "print_jobs", "reprint_audit", "suppliers", "purchase_invoices", "purchase_invoice_lines", "financial_accounts", "account_entries", "vouchers", "cash_shifts", "users", "audit_log", "tax_config", "loyalty_config", "company_profile", "closing_report_config", "report_deliveries", "promotions", "loyalty_entries", "number_sequences", "fiscal_alerts", "fiscal_unit_transitions", "fiscal_unit_environments", "fiscal_corrections")
  }

  /**
   * Deletes every row from every table but keeps the schema, so the database ends up empty while
   * still at its current version.
   */
  public override fun clearAllTables() {
    // The true flag tells Room that the schema declares foreign keys. Compared with the tracker
    // list, the order here is rearranged so that some child tables come before their headers.
    // Examples are sales_return_lines and sales_return_payments before sales_returns, fiscal_lines
    // through fiscal_packets before fiscal_documents, and sales_invoice_lines and sales_payments
    // before sales_invoices.
    super.performClear(true, "purchase_returns", "purchase_return_lines", "sales_return_lines", "sales_return_payments", "sales_returns", "shift_variance_settlements", "ordinary_credit_sales", "ordinary_credit_collections", "receivable_allocations", "operational_closings", "fiscal_lines", "fiscal_effects", "fiscal_packets", "fiscal_documents", "fiscal_transmission_events", "fiscal_clearances", "fiscal_config", "categories", "products", "customers", "sales_invoice_lines", "sales_payments", "sales_invoices", "printers", "print_routes", "print_jobs", "reprint_audit", "suppliers", "purchase_invoices", "purchase_invoice_lines", "financial_accounts", "account_entries", "vouchers", "cash_shifts", "users", "audit_log", "tax_config", "loyalty_config", "company_profile", "closing_report_config", "report_deliveries", "promotions", "loyalty_entries", "number_sequences", "fiscal_alerts", "fiscal_unit_transitions", "fiscal_unit_environments", "fiscal_corrections")
  }

  /**
   * Room compares this map with the converter instances given to its builder and fails setup when
   * a listed converter class is missing. A DAO whose list is empty requires no converters.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each key is the DAO interface, not its implementation. Each value comes from the matching
    // _Impl class's getRequiredConverters(), so 24 DAOs give 24 entries.
    _typeConvertersMap.put(SalesReturnDao::class, SalesReturnDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PurchaseReturnDao::class, PurchaseReturnDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ShiftVarianceDao::class, ShiftVarianceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OrdinaryCreditDao::class, OrdinaryCreditDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalAlertDao::class, FiscalAlertDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalUnitTransitionDao::class, FiscalUnitTransitionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalUnitEnvironmentDao::class, FiscalUnitEnvironmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalCorrectionDao::class, FiscalCorrectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReceivableAllocationDao::class, ReceivableAllocationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClosingArchiveDao::class, ClosingArchiveDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalDocumentDao::class, FiscalDocumentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalTransmissionDao::class, FiscalTransmissionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalDao::class, FiscalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProgramsDao::class, ProgramsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReportDeliveryDao::class, ReportDeliveryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SalesDao::class, SalesDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PrintingDao::class, PrintingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PartnerDao::class, PartnerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PurchaseDao::class, PurchaseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FinanceDao::class, FinanceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ShiftDao::class, ShiftDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SecurityDao::class, SecurityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SettingsDao::class, SettingsDao_Impl.getRequiredConverters())
    // put replaces the value for an existing key, so a DAO listed twice would keep only its last
    // converter list.
    return _typeConvertersMap
  }

  /**
   * No AutoMigrationSpec class is declared, so Room has no spec instances to create or look up.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The spec map passed in is ignored and an empty list is returned. Any version upgrade therefore
   * has to come from Migration objects handed to the Room builder, or from its fallback settings.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Marked internal, unlike the other accessors, so salesReturns() can be called only from within
   * this module. Reading value builds the DAO on first use.
   */
  internal override fun salesReturns(): SalesReturnDao = _salesReturnDao.value

  public override fun purchaseReturns(): PurchaseReturnDao = _purchaseReturnDao.value

  public override fun shiftVariances(): ShiftVarianceDao = _shiftVarianceDao.value

  public override fun ordinaryCredit(): OrdinaryCreditDao = _ordinaryCreditDao.value

  public override fun fiscalAlerts(): FiscalAlertDao = _fiscalAlertDao.value

  public override fun fiscalUnitTransitions(): FiscalUnitTransitionDao = _fiscalUnitTransitionDao.value

  public override fun fiscalUnitEnvironments(): FiscalUnitEnvironmentDao = _fiscalUnitEnvironmentDao.value

  public override fun fiscalCorrections(): FiscalCorrectionDao = _fiscalCorrectionDao.value

  public override fun receivableAllocations(): ReceivableAllocationDao = _receivableAllocationDao.value

  public override fun closingArchive(): ClosingArchiveDao = _closingArchiveDao.value

  public override fun fiscalDocuments(): FiscalDocumentDao = _fiscalDocumentDao.value

  public override fun fiscalTransmission(): FiscalTransmissionDao = _fiscalTransmissionDao.value

  /**
   * Accessors may be called from any thread. The first call pays the construction cost, and later
   * calls only read the cached instance.
   */
  public override fun fiscalDao(): FiscalDao = _fiscalDao.value

  public override fun programsDao(): ProgramsDao = _programsDao.value

  public override fun reportDeliveryDao(): ReportDeliveryDao = _reportDeliveryDao.value

  public override fun catalogDao(): CatalogDao = _catalogDao.value

  public override fun salesDao(): SalesDao = _salesDao.value

  public override fun printingDao(): PrintingDao = _printingDao.value

  public override fun partnerDao(): PartnerDao = _partnerDao.value

  public override fun purchaseDao(): PurchaseDao = _purchaseDao.value

  public override fun financeDao(): FinanceDao = _financeDao.value

  public override fun shiftDao(): ShiftDao = _shiftDao.value

  public override fun securityDao(): SecurityDao = _securityDao.value

  /**
   * Every accessor returns the cached instance, so a caller can keep a DAO reference for the life
   * of this database object instead of calling the accessor again.
   */
  public override fun settingsDao(): SettingsDao = _settingsDao.value
}
