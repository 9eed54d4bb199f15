/*
 * Exposes the point-of-sale database to callers as observable flows plus a few suspend operations.
 * Loyalty and promotion writes each call writable() first, then hand off to a ProgramsRepository
 * built with the programs DAO and given currentSession() and writable() as lambdas. saleDetails
 * reads an invoice, its lines and its payments through the sales DAO and fills in a display
 * customer name.
 */
package sa.zalmetra.pos.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import sa.zalmetra.pos.domain.ProductSalesRow
import sa.zalmetra.shared.tr

/** Core POS data operations backed by the local database. */
class PosRepository(
    context: Context,
) {
    /**
     * Every DAO used below comes from this one database instance returned by AppDatabase.get.
     */
    private val database = AppDatabase.get(context)

    val productSales: Flow<List<ProductSalesRow>>
    val fiscalProtectedState: Flow<Boolean>
    val categories: Flow<List<CategoryEntity>>
    val products: Flow<List<ProductEntity>>
    val allProducts: Flow<List<ProductEntity>>
    val catalogWithArchived: Flow<List<ProductEntity>>
    val recentInvoices: Flow<List<SalesInvoiceEntity>>
    val grossProfitMinor: Flow<Long>
    val printers: Flow<List<PrinterEntity>>
    val printRoutes: Flow<List<PrintRouteEntity>>
    val taxConfig: Flow<TaxConfigEntity>

    // Loyalty and promotion writes are delegated to [ProgramsRepository].
    private val programs = ProgramsRepository(
        dao = database.programsDao(),
        session = { currentSession() },
        guard = { writable() },
    )

    /**
     * Built on first access and then reused for the life of this repository.
     */
    internal val salesReturns: SalesReturnService by lazy { SalesReturnService(database) }

    val promotions: Flow<List<PromotionEntity>>
    val loyaltyEntries: Flow<List<LoyaltyEntryEntity>>

    /** Persists a loyalty program. */
    suspend fun saveLoyaltyProgram(config: LoyaltyConfigEntity, user: String) {
        // If writable() throws, nothing is saved; ProgramsRepository also receives writable() as
        // its guard.
        writable()
        programs.saveLoyalty(config, user)
    }

    /** Creates or edits a promotion. */
    suspend fun savePromotion(value: PromotionEntity, user: String) {
        writable()
        programs.savePromotion(value, user)
    }

    /** Enables or disables a promotion. */
    suspend fun enablePromotion(id: String, enabled: Boolean, user: String) {
        writable()
        programs.enablePromotion(id, enabled, user)
    }

    val loyaltyConfig: Flow<LoyaltyConfigEntity>
    val companyProfile: Flow<CompanyProfileEntity>

    /** Loads one invoice, its lines and payments for the details screen. */
    suspend fun saleDetails(invoiceId: String): SaleDetails {
        // A missing invoice throws IllegalStateException through error(), with its message passed
        // through tr().
        val invoice = database.salesDao().findInvoice(invoiceId)
            ?: error(tr("الفاتورة غير موجودة"))
        // Prefer the customer name stored on the invoice; otherwise look up the customer record.
        val displayInvoice = invoice.copy(
            customerName = invoice.customerName ?: invoice.customerId
                ?.let { database.partnerDao().findCustomer(it)?.name },
        )
        // Lines and payments come from two more DAO calls, both keyed by the same invoiceId as the
        // invoice.
        return SaleDetails(
            invoice = displayInvoice,
            lines = database.salesDao().findLines(invoiceId),
            payments = database.salesDao().findPayments(invoiceId),
        )
    }
}
