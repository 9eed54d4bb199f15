/*
 * Exposes the point-of-sale database to the rest of the app as live Room flows, plus a few guarded
 * operations. Callers observe catalog, sales, printing, settings and program data through the flow
 * properties. Writes and report exports first pass an optional commercial-access check or a
 * user-permission check. Sales returns go to a lazily built service that receives the same guards
 * and fiscal hooks this repository was built with.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import sa.zalmetra.pos.domain.ProductSalesRow
import sa.zalmetra.pos.fiscal.FiscalParty
import sa.zalmetra.pos.fiscal.FiscalPosBridge
import sa.zalmetra.pos.licensing.CommercialAccess
import sa.zalmetra.pos.reporting.SalesReportLine
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr
import java.util.UUID

/**
 * Defaults allow credit sales, do not block out-of-stock items, use no fiscal guards and use
 * phaseOneSeller. The policy values are functions, so they are evaluated each time they are called
 * rather than fixed at construction.
 */
class PosRepository(
    private val database: AppDatabase,
    val fiscalModes: FiscalModeRepository = FiscalModeRepository(database),
    private val commercial: CommercialAccess? = null,
    private val creditSalesAllowed: () -> Boolean = { true },
    private val blockOutOfStock: () -> Boolean = { false },
    private val fiscalSeller: suspend (FiscalConfigEntity) -> FiscalParty = ::phaseOneSeller,
    private val fiscalIssueGuard: suspend (FiscalConfigEntity) -> Unit = {},
    private val fiscalUnitGuard: suspend (FiscalConfigEntity) -> Unit = {},
    private val usesBranchStock: () -> Boolean = { false }
) {
    // These DAO flows are cold. They are created here, but their queries run only while a
    // collector is active, and Room re-emits them when the underlying tables change.
    val productSales: Flow<List<ProductSalesRow>> = database.salesDao().observeProductSales()
    val fiscalProtectedState: Flow<Boolean> = database.fiscalDao().observeProtectedState()
    val categories: Flow<List<CategoryEntity>> = database.catalogDao().observeCategories()
    val products: Flow<List<ProductEntity>> = database.catalogDao().observeProducts()
    val allProducts: Flow<List<ProductEntity>> = database.catalogDao().observeAllProducts()
    val catalogWithArchived: Flow<List<ProductEntity>> = database.catalogDao().observeCatalogWithArchived()
    val recentInvoices: Flow<List<SalesInvoiceEntity>> = database.salesDao().observeRecentInvoices()
    val grossProfitMinor: Flow<Long> = database.salesDao().observeGrossProfitMinor()
    val printers: Flow<List<PrinterEntity>> = database.printingDao().observePrinters()
    val printRoutes: Flow<List<PrintRouteEntity>> = database.printingDao().observeRoutes()
    val taxConfig: Flow<TaxConfigEntity?> = database.settingsDao().observeTaxConfig()
    private val programs = ProgramsRepository(database)

    // The returns implementation lives in a dedicated service.
    private val salesReturns by lazy {
        // Built on first access, so constructing the repository never creates the returns service.
        // Returns are gated by the settlement check, not the plain write check.
        SalesReturnService(
            database,
            { settling() },
            fiscalUnitGuard,
            fiscalSeller,
            ::authorizeManagerOverride
        )
    }

    val promotions: Flow<List<PromotionEntity>> = database.programsDao().observePromotions()
    val loyaltyEntries: Flow<List<LoyaltyEntryEntity>> = database.programsDao().observeEntries()
    val loyaltyConfig: Flow<LoyaltyConfigEntity?> = database.settingsDao().observeLoyaltyConfig()
    val companyProfile: Flow<CompanyProfileEntity?> = database.settingsDao().observeCompanyProfile()

    // Without a commercial access policy every write is allowed.
    private suspend fun writable() {
        commercial?.requireWrite()
    }

    private suspend fun settling() {
        commercial?.requireSettlement()
    }

    private suspend fun requireFinancialActor(userId: String, permission: AppPermission) {
        val user = database.securityDao().findUserById(userId)
        require(user != null && user.isActive && AccessControl.has(user, permission)) {
            tr("ليس لديك صلاحية تنفيذ هذه العملية")
        }
    }

    suspend fun requireReportExportAccess(userId: String) {
        val user = database.securityDao().findUserById(userId)
        // require throws IllegalArgumentException for an unknown user, an inactive user or a user
        // without REPORTS.
        require(user != null && user.isActive && AccessControl.has(user, AppPermission.REPORTS)) {
            tr("لا تملك صلاحية التقارير")
        }
    }

    // Access is checked again after loading, so a permission revoked mid-export is honoured.
    suspend fun salesReportLines(ids: Set<String>, userId: String): List<SalesReportLine> {
        requireReportExportAccess(userId)
        // Each DAO call gets at most 400 ids. For example, 1000 ids become calls of 400, 400 and
        // 200 in sorted order. An empty set makes no calls and returns an empty list.
        val lines = ids.sorted().chunked(400).flatMap { database.salesDao().getSalesReportLines(it) }
        requireReportExportAccess(userId)
        return lines
    }

    // Each call builds a new bridge over the same database.
    internal fun fiscalTestOperations(): FiscalPosBridge = FiscalPosBridge(database)

    suspend fun deletePromotion(id: String, user: String) {
        // The access check, the delete and the audit row commit together. If writable() throws,
        // nothing is deleted and no audit row is written.
        database.withTransaction {
            writable()
            database.programsDao().deletePromotion(id)
            database.securityDao().insertAudit(
                AuditLogEntity(
                    UUID.randomUUID().toString(),
                    "DELETE",
                    "PROMOTION",
                    id,
                    user,
                    tr("حذف العرض")
                )
            )
        }
    }
}
