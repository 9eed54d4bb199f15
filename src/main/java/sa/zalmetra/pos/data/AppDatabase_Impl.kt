/*
 * Gathers the database's data-access objects, one per area such as sales, returns, fiscal
 * documents, shifts and settings, each in a Lazy that builds its implementation from this database
 * instance. No DAO is created until its Lazy is first read. After that, the same instance is
 * reused for as long as this database object lives.
 */
package sa.zalmetra.pos.data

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

/**
 * Silences these warning categories for the whole class instead of member by member.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so two threads reading it first at the same time still
   * get one shared instance. Deferring the constructor also means `this` is a fully built database
   * by the time it is passed in.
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

  /**
   * This DAO, and the fiscal ones through the transmission DAO, come from the fiscal package
   * imports. The other DAOs belong to this package.
   */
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

  /**
   * Reading any one of these fields builds only that DAO. The others stay unbuilt until they are
   * read themselves.
   */
  private val _settingsDao: Lazy<SettingsDao> = lazy {
    SettingsDao_Impl(this)
  }
}
