/*
 * Holds one immutable snapshot of the data the management screens work with: master records,
 * transaction lists, configuration entities and computed figures such as gross profit and
 * per-product sales rows. Because it is a data class, updates are made by copying the snapshot
 * with changed fields rather than mutating it. The reportSales getter derives a combined list from
 * the sales and salesReturns fields held in the same snapshot, so those two lists must be loaded
 * together.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.CustomerEntity
import sa.zalmetra.pos.data.FinancialAccountEntity
import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.LoyaltyEntryEntity
import sa.zalmetra.pos.data.PrintRouteEntity
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.PromotionEntity
import sa.zalmetra.pos.data.PurchaseInvoiceEntity
import sa.zalmetra.pos.data.PurchaseReturnEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesReturnEntity
import sa.zalmetra.pos.data.reportFact
import sa.zalmetra.pos.data.SupplierEntity
import sa.zalmetra.pos.data.TaxConfigEntity
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.data.VoucherEntity
import sa.zalmetra.pos.domain.ProductSalesRow

/**
 * Every field has a default (empty lists, default-constructed configs, zero profit,
 * fiscalProtected false), so a fresh instance is valid before anything loads. In reportSales, a
 * return whose invoiceId matches no loaded sale makes requireNotNull throw
 * IllegalArgumentException. The getter recomputes on every access and rebuilds the id map once per
 * return.
 */
data class ManagementUiState(
    val fiscalProtected: Boolean = false,
    val customers: List<CustomerEntity> = emptyList(),
    val suppliers: List<SupplierEntity> = emptyList(),
    val accounts: List<FinancialAccountEntity> = emptyList(),
    val vouchers: List<VoucherEntity> = emptyList(),
    val shifts: List<CashShiftEntity> = emptyList(),
    val purchases: List<PurchaseInvoiceEntity> = emptyList(),
    val purchaseReturns: List<PurchaseReturnEntity> = emptyList(),
    val sales: List<SalesInvoiceEntity> = emptyList(),
    val salesReturns: List<SalesReturnEntity> = emptyList(),
    val printers: List<PrinterEntity> = emptyList(),
    val categories: List<CategoryEntity> = emptyList(),
    val products: List<ProductEntity> = emptyList(),
    val archivedProducts: List<ProductEntity> = emptyList(),
    val users: List<UserEntity> = emptyList(),
    val printRoutes: List<PrintRouteEntity> = emptyList(),
    val taxConfig: TaxConfigEntity = TaxConfigEntity(),
    val loyaltyConfig: LoyaltyConfigEntity = LoyaltyConfigEntity(),
    val companyProfile: CompanyProfileEntity = CompanyProfileEntity(),
    val grossProfitMinor: Long = 0L,
    val productSales: List<ProductSalesRow> = emptyList(),
    val closingReportConfig: ClosingReportConfigEntity = ClosingReportConfigEntity(),
    val promotions: List<PromotionEntity> = emptyList(),
    val loyaltyEntries: List<LoyaltyEntryEntity> = emptyList()
) {
    // Sales followed by each return turned into a report row against its original invoice.
    internal val reportSales: List<SalesInvoiceEntity>
        get() = sales + salesReturns.map { entity ->
            entity.reportFact(requireNotNull(sales.associateBy { it.id }[entity.invoiceId]))
        }
}
