/*
 * Exposes the point-of-sale database to the rest of the app as live Room flows, plus a few guarded
 * operations. Callers observe catalog, sales, printing, settings and program data through the flow
 * properties. Writes and report exports first pass an optional commercial-access check or a
 * user-permission check. Sales returns go to a lazily built service that receives the same guards
 * and fiscal hooks this repository was built with.
 */
package sa.zalmetra.pos.data

import androidx.room.withTransaction
import java.math.RoundingMode
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.pos.domain.BusinessActivity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.CompletedSale
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.OptionSnapshot
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.domain.ProductSalesRow
import sa.zalmetra.pos.fiscal.FiscalMath
import sa.zalmetra.pos.fiscal.FiscalParty
import sa.zalmetra.pos.fiscal.FiscalSaleQuote
import sa.zalmetra.pos.fiscal.FiscalSaleWriter
import sa.zalmetra.pos.followup.WorkspaceLedger
import sa.zalmetra.pos.licensing.CommercialAccess
import sa.zalmetra.pos.printing.PrinterProfile
import sa.zalmetra.pos.printing.ProfileReceiptEncoder
import sa.zalmetra.pos.printing.ReceiptLayout
import sa.zalmetra.pos.printing.ReceiptTemplates
import sa.zalmetra.pos.reporting.SalesReportLine
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.ProductOptions
import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.tr

/**
 * Defaults allow credit sales, do not block out-of-stock items, use no fiscal guards and use
 * phaseOneSeller. The policy values are functions, so they are evaluated each time they are called
 * rather than fixed at construction.
 */
class PosRepository(
    internal val database: AppDatabase,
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
    internal val salesReturns by lazy {
        // Built on first access, so constructing the repository never creates the returns service.
        // Returns are gated by the settlement check, not the plain write check.
        SalesReturnService(
            database,
            { settling() },
            fiscalUnitGuard,
            fiscalSeller,
            ::postAccount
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

    /*
     * Exposes the point-of-sale database to callers as observable flows plus a few suspend operations.
     * Loyalty and promotion writes each call writable() first, then hand off to a ProgramsRepository
     * built over the same database. saleDetails
     * reads an invoice, its lines and its payments through the sales DAO and fills in a display
     * customer name.
     */
    /** Persists a loyalty program. */
    suspend fun saveLoyaltyProgram(config: LoyaltyConfigEntity, user: String) {
        // If writable() throws, nothing is saved.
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

    /*
     * Stores product, tax and loyalty settings in the Room database, and runs every write inside one
     * transaction so that a failed check rolls back everything done before it. Each method calls
     * writable() first, then validates its input, then writes entities through the catalog, settings
     * and security DAOs. Tax changes are also copied onto existing products. Tax and loyalty changes
     * each add an audit row that records the given user id.
     */
    /**
     * Amounts are minor units held as Long, and a blank barcode is accepted.
     */
    suspend fun addProduct(
        name: String,
        costMinor: Long,
        priceMinor: Long,
        imageUri: String?,
        categoryId: String?,
        nameEn: String? = null,
        barcode: String = ""
    ) {
        database.withTransaction {
            writable()
            val normalizedBarcode = BarcodeValue.normalize(barcode)
            // When the barcode normalizes to null, the duplicate check is skipped, so many
            // products can have no barcode. A non-null barcode that any product already uses
            // rejects the add before the name and price checks run.
            if (normalizedBarcode != null && database.catalogDao().productsWithBarcode(normalizedBarcode).isNotEmpty()) {
                throw IllegalArgumentException(tr("الباركود مستخدم لصنف آخر"))
            }
            require(name.isNotBlank()) { tr("اسم الصنف مطلوب") }
            require(costMinor >= 0 && priceMinor >= 0) { tr("السعر غير صحيح") }
            // The SKU is the current product count plus one, padded to four digits. With 41
            // products the new one gets P-0042, and once the count passes 9999 the code simply
            // grows longer. The count is read in the same transaction as the insert.
            val nextProductNumber = database.catalogDao().productCount() + 1
            // New products copy the saved tax settings, or the TaxConfigEntity defaults when none
            // are saved.
            val tax = database.settingsDao().getTaxConfig() ?: TaxConfigEntity()
            database.catalogDao().upsertProducts(
                listOf(
                    ProductEntity(
                        id = UUID.randomUUID().toString(),
                        productNumber = "P-${nextProductNumber.toString().padStart(4, '0')}",
                        barcode = normalizedBarcode,
                        nameAr = name.trim(),
                        nameEn = nameEn?.trim()?.ifEmpty { null },
                        categoryId = categoryId,
                        costMinor = costMinor,
                        salePriceMinor = priceMinor,
                        purchasePriceMinor = costMinor,
                        isTaxable = tax.isEnabled,
                        taxRateBasisPoints = tax.rateBasisPoints,
                        priceIncludesTax = tax.pricesIncludeTax,
                        updatedAtUtc = 0,
                        imageUri = imageUri
                    )
                )
            )
        }
    }

    suspend fun updateTaxConfig(enabled: Boolean, rateBasisPoints: Int, pricesIncludeTax: Boolean, userId: String) {
        database.withTransaction {
            writable()
            fiscalModes.requireNormalWriter()
            // Rates are in basis points, where 10000 is 100%. For example, 1500 is stored for 15%,
            // and the audit text shows 15.0.
            require(rateBasisPoints in 0..10_000) { tr("نسبة الضريبة يجب أن تكون بين 0 و100%") }
            database.settingsDao().upsertTaxConfig(
                TaxConfigEntity(isEnabled = enabled, rateBasisPoints = rateBasisPoints, pricesIncludeTax = pricesIncludeTax)
            )
            // The workspace_tax_managed table may not exist, so sqlite_master is checked before
            // the raw UPDATE refers to it.
            val sqlite = database.openHelper.writableDatabase
            val hasWorkspaceOwnership = sqlite.query(
                "SELECT 1 FROM sqlite_master WHERE name='workspace_tax_managed'"
            ).use { it.moveToFirst() }
            if (hasWorkspaceOwnership) {
                // Products listed in workspace_tax_managed keep their own tax settings.
                sqlite.execSQL(
                    """UPDATE products SET isTaxable=?,taxRateBasisPoints=?,priceIncludesTax=?,updatedAtUtc=?
                WHERE id NOT IN (SELECT local FROM workspace_tax_managed)""",
                    arrayOf<Any>(if (enabled) 1 else 0, rateBasisPoints, if (pricesIncludeTax) 1 else 0, System.currentTimeMillis())
                )
            } else {
                // Without that table, every product receives the new tax settings.
                database.catalogDao().applyTaxToProducts(enabled, rateBasisPoints, pricesIncludeTax, System.currentTimeMillis())
            }
            database.securityDao().insertAudit(
                AuditLogEntity(UUID.randomUUID().toString(), "UPDATE", "TAX_CONFIG", "default", userId, tr("تعديل الضريبة إلى {0}%", rateBasisPoints / 100.0))
            )
        }
    }

    suspend fun updateLoyaltyConfig(enabled: Boolean, rewardRateBasisPoints: Int, userId: String) {
        database.withTransaction {
            writable()
            // The same 0..10000 basis-point range applies here, so 250 appears as 2.5 in the audit
            // text.
            require(rewardRateBasisPoints in 0..10_000) { tr("نسبة المكافآت يجب أن تكون بين 0 و100%") }
            database.settingsDao().upsertLoyaltyConfig(
                LoyaltyConfigEntity(isEnabled = enabled, rewardRateBasisPoints = rewardRateBasisPoints)
            )
            database.securityDao().insertAudit(
                AuditLogEntity(UUID.randomUUID().toString(), "UPDATE", "LOYALTY_CONFIG", "default", userId, tr("تعديل مكافآت العملاء إلى {0}%", rewardRateBasisPoints / 100.0))
            )
        }
    }

    /*
     * Updates the single company profile inside one Room transaction. The incoming profile is compared
     * with the stored one, and each changed group of fields needs its own check: identity fields need
     * a normal fiscal-mode writer, the daily order label needs EDIT_ORDER_LABEL, the activity needs
     * FINANCE, and service types need an active ADMIN with FINANCE. A failed require throws, which
     * rolls back the transaction, so neither the profile nor the audit row is saved.
     */
    suspend fun updateCompanyProfile(profile: CompanyProfileEntity, userId: String): Unit = database.withTransaction {
        writable()
        val existing = database.settingsDao().getCompanyProfile()
        // With no stored row, a default-constructed profile is the baseline, so any field that
        // differs from its defaults counts as changed and triggers its check.
        val current = existing ?: CompanyProfileEntity()
        // التعديلات الجوهرية على هوية المنشأة تتطلب وضعاً عادياً.
        if (current.companyName != profile.companyName ||
            current.branchName != profile.branchName ||
            current.taxNumber != profile.taxNumber ||
            current.address != profile.address ||
            current.commercialRegistration != profile.commercialRegistration
        ) fiscalModes.requireNormalWriter()
        if (current.dailyOrderLabel != profile.dailyOrderLabel) {
            val u = database.securityDao().findUserById(userId)
            require(
                u != null && u.isActive && AccessControl.has(
                    u,
                    AppPermission.EDIT_ORDER_LABEL
                )
            ) { tr("لا تملك صلاحية تعديل تسمية رقم الطلب اليومي") }
        }

        // تحقّق صارم: لا يُحفظ كود نشاط غير معترف به، ولا يُقبل تغيّره بلا صلاحية.
        require(BusinessActivity.entries.any { it.code == profile.businessActivity }) {
            tr("نوع النشاط غير صحيح")
        }
        // The code was validated above, so an unknown code is rejected even when it equals the
        // stored one; only a real change needs FINANCE.
        if (current.businessActivity != profile.businessActivity) {
            val u = database.securityDao().findUserById(userId)
            require(u != null && u.isActive && AccessControl.has(u, AppPermission.FINANCE)) {
                tr("تعديل نوع النشاط يحتاج صلاحية بيانات المنشأة")
            }
        }
        // أنواع الطلبات: تحقّق وإقفال على المدير المخوّل فقط.
        ServiceTypes.validate(profile.serviceTypesJson)
        // Only a change in the JSON text needs the ADMIN role plus FINANCE; a missing or inactive
        // user fails the check.
        if (current.serviceTypesJson != profile.serviceTypesJson) {
            val u = database.securityDao().findUserById(userId)
            require(u != null && u.isActive && u.role == "ADMIN" && AccessControl.has(u, AppPermission.FINANCE)) {
                tr("إعداد أنواع الطلبات للمدير المخول فقط")
            }
        }
        // Runs after the permission checks, so a label of 41 characters fails here while one of 40
        // passes.
        require(profile.dailyOrderLabel.length <= 40) {
            tr("التسمية لا تتجاوز 40 حرفًا")
        }
        require(profile.companyName.isNotBlank()) {
            tr("اسم المنشأة مطلوب")
        }

        // Inserts when no row exists and updates otherwise, and both force the id to "default"
        // whatever id the caller passed.
        if (existing == null) database.settingsDao().upsertCompanyProfile(profile.copy(id = "default"))
        else database.settingsDao().updateCompanyProfile(profile.copy(id = "default"))

        // Written in the same transaction, so this audit entry exists only if the save succeeded.
        database.securityDao().insertAudit(
            AuditLogEntity(
                id = UUID.randomUUID().toString(),
                action = "UPDATE",
                entityType = "COMPANY_PROFILE",
                entityId = "default",
                userId = userId,
                summary = tr("تعديل بيانات المنشأة")
            )
        )
    }

    /*
     * Handles point-of-sale data writes on the Room database. resetDemoData runs a chain of guard
     * checks inside one transaction, then either clears the catalog or clears transaction history. It
     * ends by writing an audit row. saveCategory validates a category name and upserts it. Both
     * methods call writable() before changing anything.
     */
    /**
     * When catalog is true, products, categories, promotions and their print routes are removed.
     * When false, transaction history is deleted and balances are zeroed, while the catalog stays.
     */
    suspend fun resetDemoData(catalog: Boolean, userId: String) {
        // All guards and deletes share this transaction, so any thrown check rolls back deletes
        // already made.
        database.withTransaction {
            if (database.shiftVariances().history().first().isNotEmpty()) throw IllegalArgumentException(tr("توجد سندات تسوية إقفال معتمدة؛ لا يمكن حذف سجلها كتجربة").toString())
            writable()
            fiscalModes.requireDestructiveResetAllowed()
            val user = database.securityDao().findUserById(userId)
            // A missing user also fails here, because a null role never equals "ADMIN".
            if (user?.role != "ADMIN") throw IllegalArgumentException(tr("هذه العملية لمدير النظام فقط").toString())
            val operational = database.openHelper.writableDatabase
            // The reset is refused whenever WorkspaceLedger reports a configuration on this
            // database.
            if (WorkspaceLedger.configured(operational)) throw IllegalArgumentException(tr("هذا الكاشير مرتبط بفرع. تصفير بيانات التجربة يمس مخزون الفرع وسجله. استخدم تسوية المخزون لتصحيح الرصيد.").toString())
            if (catalog) {
                // Sums the sales and purchase invoice counts. An empty cursor or any non-zero
                // total aborts the reset.
                operational.query("SELECT (SELECT COUNT(*) FROM sales_invoices) + (SELECT COUNT(*) FROM purchase_invoices)").use {
                    if (!it.moveToFirst() || it.getLong(0) != 0L) throw IllegalArgumentException(tr("احذف الحركات والفواتير أولًا؛ توجد فواتير مرتبطة بالأصناف").toString())
                }
                operational.execSQL("DELETE FROM print_routes WHERE targetType IN ('CATEGORY', 'PRODUCT')")
                operational.execSQL("DELETE FROM promotions")
                operational.execSQL("DELETE FROM products")
                operational.execSQL("DELETE FROM categories")
            } else {
                if (database.salesReturns().all().isNotEmpty()) throw IllegalArgumentException(tr("توجد مرتجعات مبيعات محفوظة؛ لا يمكن حذف تاريخها").toString())
                if (database.purchaseReturns().all().isNotEmpty()) throw IllegalArgumentException(tr("توجد مرتجعات مشتريات محفوظة؛ لا يمكن حذف تاريخها المالي").toString())
                // The trial sales sequence is kept; every other sequence is cleared.
                listOf("ordinary_credit_collections", "ordinary_credit_sales", "loyalty_entries", "number_sequences", "report_deliveries", "print_jobs", "reprint_audit", "sales_payments", "sales_invoice_lines", "sales_invoices", "purchase_invoice_lines", "purchase_invoices", "vouchers", "account_entries", "cash_shifts").forEach { operational.execSQL(if (it == "number_sequences") "DELETE FROM number_sequences WHERE id<>'TRIAL:SALES'" else "DELETE FROM $it") }
                // These rows are zeroed rather than deleted, so product, account, customer and
                // supplier records survive.
                operational.execSQL("UPDATE products SET currentQuantityMilli = 0")
                operational.execSQL("UPDATE financial_accounts SET balanceMinor = 0")
                operational.execSQL("UPDATE customers SET currentBalanceMinor = 0, loyaltyBalanceMinor = 0, loyaltyPoints = 0, lifetimeSpendMinor = 0")
                operational.execSQL("UPDATE suppliers SET currentBalanceMinor = 0")
            }
            // The action name follows the catalog flag. The audit row commits only if every step
            // above succeeded.
            database.securityDao().insertAudit(AuditLogEntity(UUID.randomUUID().toString(), if (catalog) "RESET_CATALOG" else "RESET_TRANSACTIONS", "DEMO_RESET", "all", userId, tr("تهيئة بيانات التجربة بطلب المدير")))
        }
    }

    suspend fun saveCategory(category: CategoryEntity) {
        writable()
        require(category.nameAr.isNotBlank()) { tr("اسم القسم مطلوب") }
        // The blank check above uses the untrimmed name, and a non-blank name still has a
        // character after trim().
        database.catalogDao().upsertCategories(listOf(category.copy(nameAr = category.nameAr.trim())))
    }

    /*
     * Catalog edits (deleting a category, reordering categories, reordering products) each run inside
     * one Room transaction. Each edit first calls writable(), then loads the acting user and requires
     * that user to be active and to hold the PRODUCTS permission. Only after that does it change rows.
     * Because the checks sit inside the transaction, a failed require throws, the transaction rolls
     * back and nothing is written.
     */
    suspend fun deleteCategory(id: String, userId: String) {
        database.withTransaction {
            writable()
            val user = database.securityDao().findUserById(userId)
            require(user != null && user.isActive && AccessControl.has(user, AppPermission.PRODUCTS))
            // Routes of the category are removed before the category row itself, in the same
            // transaction as the audit entry.
            database.catalogDao().deleteCategoryRoutes(id)
            database.catalogDao().deleteCategory(id)
            database.securityDao().insertAudit(
                AuditLogEntity(
                    UUID.randomUUID().toString(),
                    "DELETE",
                    "CATEGORY",
                    id,
                    userId,
                    tr("حذف القسم مع الاحتفاظ بالأصناف"),
                )
            )
        }
    }

    suspend fun moveCategory(id: String, direction: Int, userId: String) {
        database.withTransaction {
            writable()
            val user = database.securityDao().findUserById(userId)
            require(user != null && user.isActive && AccessControl.has(user, AppPermission.PRODUCTS))
            // Only single-step moves are allowed; any other direction throws
            // IllegalArgumentException.
            require(direction == -1 || direction == 1)
            val categories = database.catalogDao().getCategories().toMutableList()
            val index = categories.indexOfFirst { it.id == id }
            val target = index + direction
            // Moving the first of three categories by -1 gives target -1, outside 0..2, so it
            // returns quietly with no writes.
            if (index < 0 || target !in categories.indices) return@withTransaction
            // Swapping, then renumbering by list position, also closes gaps: A(5), B(9), C(12)
            // with C moved up become A=0, C=1, B=2.
            Collections.swap(categories, index, target)
            // Renumber every category so the stored order matches the new positions
            categories
                .mapIndexed { position, category -> category.copy(sortOrder = position) }
                .also { database.catalogDao().upsertCategories(it) }
        }
    }

    suspend fun moveProduct(id: String, direction: Int, userId: String) {
        database.withTransaction {
            writable()
            val user = database.securityDao().findUserById(userId)
            require(user != null && user.isActive && AccessControl.has(user, AppPermission.PRODUCTS))
            require(direction == -1 || direction == 1)
            // An unknown product id throws here, rolling the transaction back.
            val product = requireNotNull(database.catalogDao().findProduct(id))
            // Order comes from getAllProducts filtered to one category, so products in other
            // categories keep their sortOrder.
            val categoryProducts = database.catalogDao()
                .getAllProducts()
                .filter { it.categoryId == product.categoryId }
                .toMutableList()
            val index = categoryProducts.indexOfFirst { it.id == id }
            val target = index + direction
            if (index < 0 || target !in categoryProducts.indices) return@withTransaction
            Collections.swap(categoryProducts, index, target)
            // Every product in the category is rewritten, one update per row, with sortOrder 0 to
            // n-1.
            categoryProducts.forEachIndexed { position, item ->
                database.catalogDao().updateProduct(item.copy(sortOrder = position))
            }
            // Reached only when a swap happened, because the early return above skips the audit.
            database.securityDao().insertAudit(
                AuditLogEntity(
                    UUID.randomUUID().toString(),
                    "REORDER",
                    "PRODUCT",
                    id,
                    userId,
                    "Product order changed within category",
                )
            )
        }
    }

    suspend fun updateProduct(
        productId: String,
        name: String,
        costMinor: Long,
        salePriceMinor: Long,
        reorderLevelMilli: Long,
        isActive: Boolean,
        imageUri: String?,
        userId: String,
        categoryId: String?,
        nameEn: String? = null,
        barcode: String? = null,
        updateBarcode: Boolean = false
    ): Unit = database.withTransaction {
        writable()
        require(name.isNotBlank()) { tr("اسم الصنف مطلوب") }
        require(costMinor >= 0L && salePriceMinor >= 0L && reorderLevelMilli >= 0L) { tr("القيم المدخلة غير صحيحة") }
        val catalogDao = database.catalogDao()
        val current = catalogDao.findProduct(productId) ?: error(tr("الصنف غير موجود"))
        val normalizedBarcode = if (updateBarcode) BarcodeValue.normalize(barcode) else current.barcode
        if (updateBarcode && normalizedBarcode != null) {
            val owner = catalogDao.productsWithBarcode(normalizedBarcode).firstOrNull { it.id != productId }
            require(owner == null) { tr("الباركود مستخدم لصنف آخر") }
        }
        val updatedProduct = current.copy(
            barcode = normalizedBarcode,
            nameAr = name.trim(),
            nameEn = nameEn?.trim()?.takeIf { it.isNotEmpty() },
            categoryId = categoryId,
            salePriceMinor = salePriceMinor,
            // Shared products keep their current cost here
            costMinor = if (WorkspaceLedger.sharedProduct(database, productId)) current.costMinor else costMinor,
            reorderLevelMilli = reorderLevelMilli,
            imageUri = imageUri,
            isActive = isActive,
            updatedAtUtc = System.currentTimeMillis()
        )
        catalogDao.updateProduct(updatedProduct)
        database.securityDao().insertAudit(
            AuditLogEntity(
                id = java.util.UUID.randomUUID().toString(),
                action = "UPDATE",
                entityType = "PRODUCT",
                entityId = productId,
                userId = userId,
                summary = tr("تعديل صنف {0}", current.nameAr)
            )
        )
    }

    suspend fun setProductAvailability(productId: String, state: String, userId: String): Unit = database.withTransaction {
        writable()
        require(state in setOf("ACTIVE", "STOPPED", "DELETED"))
        val actor = database.securityDao().findUserById(userId)
        require(actor?.isActive == true && AccessControl.has(actor, AppPermission.PRODUCTS)) { tr("لا تملك صلاحية إدارة الأصناف") }
        val catalogDao = database.catalogDao()
        val current = requireNotNull(catalogDao.findProduct(productId)) { tr("الصنف غير موجود") }
        val active = state == "ACTIVE"
        val deleted = state == "DELETED"
        if (current.isActive != active || current.isDeleted != deleted) {
            catalogDao.updateProduct(current.copy(
                isActive = active, isDeleted = deleted,
                updatedAtUtc = System.currentTimeMillis()
            ))
            database.securityDao().insertAudit(AuditLogEntity(
                id = java.util.UUID.randomUUID().toString(), action = "PRODUCT_$state",
                entityType = "PRODUCT", entityId = productId, userId = userId,
                summary = tr("تغيير حالة الصنف {0}", current.nameAr)
            ))
        }
    }

    /*
     * Applies manual stock corrections and saves printer settings, checking every input before writing
     * anything. A stock adjustment updates the product quantity and inserts an audit entry inside one
     * database transaction, so both writes commit or fail together. Saving a printer builds a full
     * record from the form values and carries over the stored settings that the form does not edit.
     */
    // Manual stock adjustment, recorded in the audit log.
    suspend fun adjustStock(productId: String, deltaMilli: Long, reason: String, userId: String): Unit = database.withTransaction {
        writable()
        require(deltaMilli != 0L) { tr("أدخل كمية تسوية") }
        require(reason.isNotBlank()) { tr("سبب التسوية مطلوب") }
        val product = database.catalogDao().findProduct(productId) ?: error(tr("الصنف غير موجود"))
        // Quantities are whole thousandths, so 1500 plus a delta of -500 leaves 1000.
        val updated = product.currentQuantityMilli + deltaMilli
        // Only a reducing delta is refused when the result would be negative, e.g. 500 with -800.
        // A positive delta on stock that is already negative is allowed, e.g. -1000 with +200
        // gives -800.
        require(!(updated < 0 && deltaMilli <= 0)) { tr("لا يمكن أن يصبح المخزون سالبًا") }
        database.catalogDao().updateProduct(
            product.copy(currentQuantityMilli = updated, updatedAtUtc = System.currentTimeMillis())
        )
        // The audit entry records the product's Arabic name, the raw milli delta and the trimmed
        // reason, and is written in the same transaction as the quantity change.
        database.securityDao().insertAudit(
            AuditLogEntity(
                UUID.randomUUID().toString(), "STOCK_ADJUST", "PRODUCT", productId,
                userId, tr("تسوية {0}: {1} — {2}", product.nameAr, deltaMilli, reason.trim())
            )
        )
    }

    // ==================== PRINTING ====================

    suspend fun savePrinter(
        printerId: String?,
        name: String,
        role: String,
        transport: String,
        address: String,
        port: Int,
        paperWidthMm: Int,
        templateId: String,
        showPreparationPrices: Boolean = false,
        profileId: String = "GENERIC",
        cutMode: String = "DEFAULT",
        drawerMode: String = "OFF",
        autoOpenDrawer: Boolean = false,
    ) {
        require(name.isNotBlank() && address.isNotBlank()) { tr("اسم وعنوان الطابعة مطلوبان") }
        writable()
        require(templateId in ReceiptTemplates.ids) { tr("نموذج فاتورة غير صحيح") }
        // The kitchen templates are refused only for the CASHIER role, so every other role may use
        // them.
        require(templateId !in setOf("KITCHEN_BILINGUAL", "KITCHEN_INLINE") || role != "CASHIER") { tr("هذا النموذج مخصص لطابعات التحضير فقط") }
        // This check has no message, so a bad profile, cut mode or drawer mode fails with the
        // default require error.
        require(profileId in PrinterProfile.entries.map { it.id } &&
            cutMode in ProfileReceiptEncoder.cutModes &&
            drawerMode in setOf("OFF", "PIN2", "PIN5")
        )
        // Keep settings of an existing printer that this form does not edit.
        val existing = printerId?.let { database.printingDao().findPrinter(it) }
        // A null printerId creates a new record with a random id. An id with no stored printer
        // falls back to the defaults CP864, enabled, AR and "{}". The drawer opens on cash only
        // for a CASHIER printer whose drawer mode is not OFF.
        database.printingDao().upsertPrinter(
            PrinterEntity(
                id = printerId ?: UUID.randomUUID().toString(),
                name = name.trim(), role = role, transport = transport,
                address = address.trim(), port = port, paperWidthMm = paperWidthMm,
                characterSet = existing?.characterSet ?: "CP864",
                templateId = templateId, isEnabled = existing?.isEnabled ?: true,
                fallbackPrinterId = existing?.fallbackPrinterId,
                showPreparationPrices = showPreparationPrices,
                profileId = profileId, cutMode = cutMode, drawerMode = drawerMode,
                autoOpenDrawer = autoOpenDrawer && role == "CASHIER" && drawerMode != "OFF",
                receiptLanguage = existing?.receiptLanguage ?: "AR", layoutJson = existing?.layoutJson ?: "{}"
            )
        )
    }

    suspend fun savePrinterAppearance(printerId: String, language: String, layoutJson: String, userId: String): Unit = database.withTransaction {
        writable()
        val user = database.securityDao().findUserById(userId)
        require(user?.isActive == true && AccessControl.has(user, AppPermission.PRINTERS))
        require(language in setOf("AR", "EN"))
        val printer = requireNotNull(database.printingDao().findPrinter(printerId))
        // Unparseable stored layouts start over from an empty object.
        val currentRoot = kotlin.runCatching { JSONObject(printer.layoutJson) }.getOrDefault(JSONObject())
        val templates = currentRoot.optJSONObject("templates") ?: JSONObject()
        templates.put(printer.templateId, JSONObject(ReceiptLayout.decode(layoutJson).encode()))
        val wrapped = JSONObject().put("templates", templates).toString()
        database.printingDao().upsertPrinter(printer.copy(receiptLanguage = language, layoutJson = wrapped))
    }

    suspend fun deletePrinter(printerId: String) {
        writable()
        checkNotNull(database.printingDao().findPrinter(printerId)) { tr("الطابعة غير موجودة") }
        database.printingDao().deletePrinter(printerId)
    }

    suspend fun savePrinterTemplates(selections: Map<String, String>, userId: String): Unit = database.withTransaction {
        writable()
        selections.forEach { (printerId, templateId) ->
            require(templateId in ReceiptTemplates.ids) { tr("نموذج فاتورة غير صحيح") }
            val printer = requireNotNull(database.printingDao().findPrinter(printerId)) { tr("إحدى الطابعات غير موجودة") }
            require(templateId !in setOf("KITCHEN_BILINGUAL", "KITCHEN_INLINE") || printer.role != "CASHIER") {
                tr("هذا النموذج مخصص لطابعات التحضير فقط")
            }
            database.printingDao().updatePrinterTemplate(printerId, templateId)
        }
        database.securityDao().insertAudit(AuditLogEntity(UUID.randomUUID().toString(), "UPDATE", "RECEIPT_TEMPLATES", "all", userId, tr("حفظ نماذج {0} طابعة", selections.size)))
    }

    /*
     * Handles POS writes to the local Room database: it seeds default settings, repairs printer
     * templates, saves checked product options with an audit entry, and replaces a printer's category
     * routes. Each writing method runs inside withTransaction, so all its steps commit or roll back
     * together.
     */
    /** يضمن وجود إعدادات الضريبة والولاء وملف الشركة ويصحح أي طابعة يحمل قالبها معرّفًا غير معروف. */
    suspend fun seedEssentials(): Unit = database.withTransaction {
        // Each default row is added only when it is missing, so running this on every start keeps
        // existing settings.
        if (database.settingsDao().getTaxConfig() == null) database.settingsDao().upsertTaxConfig(TaxConfigEntity())
        if (database.settingsDao().getLoyaltyConfig() == null) database.settingsDao().upsertLoyaltyConfig(LoyaltyConfigEntity())
        if (database.settingsDao().getCompanyProfile() == null) database.settingsDao().upsertCompanyProfile(CompanyProfileEntity())
        // تصحيح الطابعات التي احتفظت بقالب لم يعد موجودًا — تبقى الطباعة ممكنة.
        // قائمة الـIN مبنية يدويًا؛ لذا يُتحقق أولًا أن كل معرّف من [A-Z_]+ فقط ليبقى إدراجه في النص آمنًا.
        check(ReceiptTemplates.ids.all { Regex("[A-Z_]+").matches(it) })
        // For ids CLASSIC and X_Y this gives 'CLASSIC','X_Y', which goes straight into the IN
        // list.
        val known = ReceiptTemplates.ids.joinToString(",") { "'$it'" }
        database.openHelper.writableDatabase.execSQL(
            "UPDATE printers SET templateId = 'CLASSIC' WHERE templateId NOT IN ($known)"
        )
    }

    // ===== خيارات الصنف: تُحفظ كنص JSON بعد فكّها والتحقق منها =====
    suspend fun saveProductOptions(id: String, json: String, userId: String): Unit = database.withTransaction {
        writable()
        // If decoding or validation throws, nothing has been written yet and the transaction rolls
        // back.
        val decoded = ProductOptions.decode(json)
        ProductOptions.validate(decoded)
        // A missing product makes requireNotNull throw IllegalArgumentException, which rolls back
        // the transaction.
        val old = requireNotNull(database.catalogDao().findProduct(id))
        // Re-encoding the decoded value stores the encoder's form, not the caller's raw text.
        val clean = ProductOptions.encode(decoded)
        database.catalogDao().updateProduct(old.copy(updatedAtUtc = System.currentTimeMillis(), optionsJson = clean))
        // The audit row is in the same transaction, so it exists only if the product update
        // commits.
        database.securityDao().insertAudit(
            AuditLogEntity(UUID.randomUUID().toString(), "UPDATE", entityType = "PRODUCT_OPTIONS", entityId = id, userId = userId, summary = tr("تحديث خيارات الصنف"))
        )
    }

    // ===== وجهات التذاكر =====

    suspend fun setCategoryRoutes(printerId: String, categoryIds: List<String>): Unit = database.withTransaction {
        writable()
        val dao = database.printingDao()
        // Clearing first makes the list a full replacement, so an empty list leaves the printer
        // with no category routes.
        dao.clearRoutes(printerId, "CATEGORY")
        dao.upsertRoutes(categoryIds.map { PrintRouteEntity(printerId, "CATEGORY", it) })
    }

    /** هل يوجد بيع مرتبط بالطلب الخارجي المحدد؟ */
    suspend fun hasSourceOrder(orderId: String): Boolean =
        database.salesDao().findBySourceOrder(orderId) != null

    /**
     * Records a sale in one transaction: the invoice with its lines and payments, the stock taken
     * out, the SALE_PAYMENT postings per tender and the INCOME posting, the open shift's totals,
     * loyalty points, the customer's ordinary credit and, while a fiscal mode is active, the fiscal
     * document. Any failed check rolls everything back. CREDIT payments are the amount left due.
     */
    suspend fun completeSale(
        items: List<CartItem>,
        payments: List<PaymentDraft>,
        userId: String,
        orderType: String,
        customerId: String?,
        redeemedMinor: Long = 0L,
        diningLabel: String = "",
        sourceOrderId: String? = null,
        internalPaymentClaim: String = "",
    ): CompletedSale = database.withTransaction {
        requireFinancialActor(userId, AppPermission.SELL)
        // Checks writing and tells whether this sale counts against the 100-invoice trial.
        val trial = commercial?.prepareIssue() ?: false
        require(items.isNotEmpty()) { tr("السلة فارغة") }
        val shift = database.shiftDao().findOpenShift(userId) ?: throw IllegalArgumentException(tr("افتح مناوبة أولًا"))
        val calculations = items.map { it.calculation }
        val total = FiscalMath.sum(calculations.map { it.total.minor })
        // Payments must cover the total exactly; CREDIT is what the customer still owes.
        require(payments.none { it.amount.minor < 0 } && FiscalMath.sum(payments.map { it.amount.minor }) == total) {
            tr("مجموع طرق الدفع لا يساوي إجمالي الفاتورة")
        }
        val due = FiscalMath.sum(payments.filter { it.method == PaymentMethod.CREDIT }.map { it.amount.minor })
        val customer = customerId?.let { database.partnerDao().findCustomer(it) }
        if (due > 0) {
            require(creditSalesAllowed()) { tr("البيع الآجل غير مفعل") }
            require(customer != null && customer.id != "cash-customer" && customer.isActive) { tr("اختر عميلًا مسجلًا للبيع الآجل") }
        }
        // In PHASE_ONE or PHASE_TWO the sale is also issued as a fiscal document.
        val fiscalConfig = database.fiscalDao().get()?.takeIf { it.activeMode != "NORMAL" }
        val quote = fiscalConfig?.let { config ->
            fiscalIssueGuard(config)
            fiscalUnitGuard(config)
            FiscalSaleQuote.calculate(items, total)
        }
        val now = System.currentTimeMillis()
        val invoiceId = UUID.randomUUID().toString()
        val number = "INV-${programs.nextNumber("SALES")}"
        // Stock leaves per product; branch-linked stock and the out-of-stock setting refuse more
        // than is on hand.
        items.groupBy { it.product.id }.forEach { (productId, lines) ->
            val product = database.catalogDao().findProduct(productId) ?: throw IllegalStateException(tr("الصنف غير موجود"))
            val quantity = FiscalMath.sum(lines.map { it.quantityMilli })
            if (blockOutOfStock() || usesBranchStock()) {
                require(product.currentQuantityMilli >= quantity) { tr("الكمية غير متوفرة من {0}", product.nameAr) }
            }
            database.catalogDao().updateProduct(
                product.copy(currentQuantityMilli = Math.subtractExact(product.currentQuantityMilli, quantity), updatedAtUtc = now)
            )
        }
        val loyalty = database.settingsDao().getLoyaltyConfig() ?: LoyaltyConfigEntity()
        val award = programs.recordSale(customer, total, due, redeemedMinor, invoiceId, number, loyalty)
        val invoice = SalesInvoiceEntity(
            id = invoiceId,
            invoiceNumber = number,
            invoiceDateUtc = now,
            customerId = customerId,
            customerName = customer?.name,
            shiftId = shift.id,
            status = "COMPLETED",
            orderType = orderType,
            diningLabel = diningLabel,
            sourceOrderId = sourceOrderId,
            subtotalMinor = FiscalMath.sum(calculations.map { it.gross.minor }),
            discountTotalMinor = FiscalMath.sum(calculations.map { it.discount.minor }),
            // A fiscal sale keeps the document's VAT, which returns compare against.
            taxTotalMinor = quote?.totals?.taxMinor ?: FiscalMath.sum(calculations.map { it.tax.minor }),
            grandTotalMinor = total,
            paidTotalMinor = Math.subtractExact(total, due),
            dueTotalMinor = due,
            loyaltyEarnedMinor = Math.multiplyExact(award.earned, loyalty.pointValueMinor),
            loyaltyEarnedPoints = award.earned,
            loyaltyRedeemedPoints = award.redeemed,
            shiftOrderNumber = programs.nextNumber("SHIFT_ORDER:${shift.id}"),
            loyaltyProgressJson = if (customer == null || customer.id == "cash-customer" || !loyalty.isEnabled) "" else JSONObject()
                .put("mode", loyalty.mode).put("threshold", award.threshold)
                .put("progress", award.progress).put("reward", loyalty.rewardPoints).toString(),
            loyaltyRedeemedMinor = redeemedMinor,
            createdByUserId = userId,
            // The shop's own name for the order type is kept with the sale.
            serviceLabel = ServiceTypes.read(database.settingsDao().getCompanyProfile()?.serviceTypesJson)
                .firstOrNull { it.id == orderType }?.customName.orEmpty(),
        )
        // Lines and payments go in while the invoice is still NORMAL; the fiscal triggers refuse
        // them once markFiscal has sealed it.
        database.salesDao().insertInvoice(invoice)
        database.salesDao().insertLines(items.zip(calculations).mapIndexed { index, (item, line) ->
            SalesInvoiceLineEntity(
                id = "$invoiceId:${index.toString().padStart(4, '0')}",
                invoiceId = invoiceId,
                productId = item.product.id,
                productName = item.product.nameAr,
                quantityMilli = item.quantityMilli,
                unitPriceMinor = item.unitPriceMinor,
                unitCostMinor = item.unitCostMinor,
                discountMinor = line.discount.minor,
                taxRateBasisPoints = if (item.product.isTaxable) item.product.taxRateBasisPoints else 0,
                taxMinor = line.tax.minor,
                lineTotalMinor = line.total.minor,
                notes = item.receiptNotes,
                promotionName = item.appliedPromotionName,
                basePriceMinor = item.catalogUnitPriceMinor,
                selectedOptionsJson = OptionSnapshot.encode(item.choices),
                productNameEn = item.product.nameEn.orEmpty(),
                stockUnitCostMinor = item.product.costMinor,
                fiscalLineId = quote?.let { "$invoiceId:$index" },
                totalCostMinor = FiscalMath.proportion(item.unitCostMinor, item.quantityMilli, 1000L),
            )
        })
        // An approved internal collection carries the menu device's reference on its payment.
        val claim = internalPaymentClaim.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        database.salesDao().insertPayments(payments.map {
            SalesPaymentEntity(
                UUID.randomUUID().toString(), invoiceId, it.method.name, it.amount.minor,
                claim?.takeIf { c -> c.optString("method") == it.method.name }?.optString("reference")?.ifBlank { null },
            )
        })
        if (fiscalConfig != null && quote != null) {
            FiscalSaleWriter(database).invoice(fiscalConfig, invoice, items, payments, quote, fiscalSeller(fiscalConfig), userId, shift.id)
            database.salesDao().markFiscal(invoiceId, fiscalConfig.activeMode)
        }
        // Each paid tender is posted to the first account of its type; returns refund from these
        // SALE_PAYMENT entries.
        val paid = payments.filter { it.method != PaymentMethod.CREDIT }.groupBy { it.method }
            .mapValues { (_, group) -> FiscalMath.sum(group.map { it.amount.minor }) }
        paid.forEach { (method, amount) ->
            val type = if (method == PaymentMethod.TRANSFER) "BANK" else method.name
            val account = database.financeDao().firstByType(type) ?: throw IllegalStateException(tr("لا يوجد حساب لطريقة الدفع {0}", method.label))
            postAccount(account, amount, "SALE_PAYMENT", invoiceId, tr("فاتورة {0}", number))
        }
        database.financeDao().firstByType("INCOME")?.let { income ->
            postAccount(income, total, "SALES", invoiceId, tr("فاتورة {0}", number))
        }
        database.shiftDao().update(
            shift.copy(
                cashSalesMinor = Math.addExact(shift.cashSalesMinor, paid[PaymentMethod.CASH] ?: 0L),
                cardSalesMinor = Math.addExact(shift.cardSalesMinor, paid[PaymentMethod.CARD] ?: 0L),
                transferSalesMinor = Math.addExact(shift.transferSalesMinor, paid[PaymentMethod.TRANSFER] ?: 0L),
            )
        )
        if (due > 0) {
            database.ordinaryCredit().sale(OrdinaryCreditSale(invoiceId, requireNotNull(customer).id, due))
            // Re-read: recordSale has just rewritten the customer's points and spend.
            val current = requireNotNull(database.partnerDao().findCustomer(customer.id))
            database.partnerDao().upsertCustomer(current.copy(currentBalanceMinor = Math.addExact(current.currentBalanceMinor, due)))
        }
        // The CREATE audit row also queues the sale for a linked branch.
        database.securityDao().insertAudit(AuditLogEntity(UUID.randomUUID().toString(), "CREATE", "SALE", invoiceId, userId, tr("فاتورة {0}", number)))
        commercial?.commitIssue(trial)
        CompletedSale(invoiceId, number, Money(total))
    }

    /*
     * Reverses a completed sale in full inside one Room transaction, so every check, stock and cost
     * update, account posting, shift adjustment, fiscal credit note and audit row commits or rolls
     * back together. refundSale first checks the actor and the invoice's fiscal state against the
     * active configuration. It then requires COMPLETED status and no live receivable allocations or
     * credit collections. Only after that does it restore stock per product, reverse payments, income
     * and the refunding user's open shift, and refund customer programs. Last, it issues the credit
     * note when a fiscal document exists, marks the invoice REFUNDED and lowers the customer's
     * ordinary credit balance.
     */
    /**
     * Fiscal seller resolution and the unit guard are injected as suspend functions, and refundSale
     * calls them inside its transaction with the active configuration.
     */
    /**
     * Reverses a completed sale in full: restores stock and its cost, posts the
     * refund to the finance accounts and the open shift, issues the fiscal
     * credit note where one applies and releases any ordinary credit balance.
     */
    suspend fun refundSale(invoiceId: String, userId: String, reason: String = ""): Unit = database.withTransaction {
        // Any exception thrown from here to the end rolls back every write made so far, because
        // the whole body runs in withTransaction.
        requireFinancialActor(userId, AppPermission.REFUND)
        settling()
        val invoice = database.salesDao().findInvoice(invoiceId)
            ?: throw IllegalStateException(tr("الفاتورة غير موجودة"))
        // A sale that already has line returns cannot be reversed wholesale.
        if (database.salesReturns().forInvoice(invoiceId).isNotEmpty()) {
            throw IllegalArgumentException(
                tr("توجد مرتجعات أصناف؛ استخدم إرجاع الكمية المتبقية بدل عكس الأصل كاملًا"),
            )
        }
        // The active fiscal configuration, or null while invoicing runs in NORMAL mode.
        val activeConfig = database.fiscalDao().get()
            ?.takeIf { it.activeMode != "NORMAL" }
        var seller: FiscalParty? = null
        // fiscalDoc is null for NORMAL-mode invoices and otherwise holds the stored fiscal
        // document, and the credit note is issued only when it is non-null.
        val fiscalDoc = if (invoice.fiscalMode == "NORMAL") {
            // An invoice issued before fiscal invoicing was enabled cannot be
            // reversed here once a fiscal mode is active.
            if (activeConfig != null) throw IllegalStateException(
                tr("هذه الفاتورة صدرت قبل تفعيل الفوترة؛ مرتجعها يحتاج إشعارًا دائنًا معتمدًا خارج شاشة الكاشير"),
            )
            fiscalModes.requireNormalWriter()
            null
        } else {
            (
                database.fiscalDocuments().document(invoiceId)
                    ?: throw IllegalArgumentException(tr("لا يوجد مستند ضريبي مرتبط بهذه الفاتورة؛ راجع الدعم"))
                ).also { doc ->
                    if (activeConfig != null) {
                        // For a fiscal invoice with no active configuration, the guard is skipped
                        // here, but the refund still fails at the credit-note step below.
                        fiscalUnitGuard(activeConfig)
                    }
                    // A pending correction must be accepted before the invoice can be refunded.
                    database.fiscalCorrections().latest(doc.id)?.let { inFlight ->
                        val state = database.fiscalTransmission()
                            .lastEvent(inFlight.replacementDocumentId)?.state
                        // A replacement document with no transmission event yields a null state
                        // and fails this check too.
                        check(state == "REPORTED" || state == "CLEARED") {
                            tr("المستند البديل لهذه الفاتورة لم تقبله الهيئة بعد؛ أرسله وانتظر قبوله قبل المرتجع")
                        }
                    }
                    // A document issued outside PHASE_TWO needs the seller party resolved
                    // from the active configuration when the credit note is issued in PHASE_TWO.
                    if (activeConfig != null && activeConfig.activeMode == "PHASE_TWO" && doc.mode != "PHASE_TWO") {
                        // In every other case seller stays null and is passed unchanged to
                        // creditForRefund.
                        seller = fiscalSeller(activeConfig)
                    }
                }
        }
        // This runs after the fiscal lookups, so a missing fiscal document is reported before a
        // wrong status.
        check(invoice.status == "COMPLETED") { tr("لا يمكن مرتجع هذه الفاتورة") }
        val credits = database.receivableAllocations().invoice(invoiceId)
        // The allocations must net to zero. For example, 500 and -500 pass, while a lone 500
        // fails.
        check(FiscalMath.sum(credits.map { it.amountMinor }) == 0L) { tr("أعد تحصيل الآجل بسند مرتبط قبل مرتجع الفاتورة") }
        val lines = database.salesDao().findLines(invoiceId)
        val payments = database.salesDao().findPayments(invoiceId)
        val ordinaryCredit = database.ordinaryCredit().sale(invoiceId)
        // A credit sale with collections against it cannot be refunded.
        check(
            ordinaryCredit == null ||
                database.ordinaryCredit().collections(invoiceId)
                    .fold(0L) { total, collection -> Math.addExact(total, collection.amountMinor) } == 0L,
        ) { tr("رد تحصيل الآجل المرتبط أولًا قبل مرتجع الفاتورة") }
        // Returned stock is restored at the cost recorded on each line and the
        // product's average cost is recomputed.
        val costRestores = JSONArray()
        lines.groupBy { it.productId }.forEach { (productId, productLines) ->
            val product = database.catalogDao().findProduct(productId) ?: throw IllegalStateException(tr("الصنف غير موجود"))
            // Quantities are in thousandths of a unit, and addExact throws on overflow rather than
            // wrapping.
            val quantity = productLines.fold(0L) { total, line -> Math.addExact(total, line.quantityMilli) }
            val soldValue = productLines.fold(0L) { total, line ->
                // Without a saved stock cost, a plain line uses its unit cost and an
                // optioned line the product's current average cost.
                val cost = line.stockUnitCostMinor
                    ?: if (OptionSnapshot.decode(line.selectedOptionsJson).isEmpty()) line.unitCostMinor else product.costMinor
                // The basis tells whether the cost came from the line's saved stock cost or its
                // unit cost, or from the product's current average.
                val basis = if (line.stockUnitCostMinor == null && OptionSnapshot.decode(line.selectedOptionsJson).isNotEmpty()) {
                    "LEGACY_CURRENT_AVERAGE"
                } else {
                    "SAVED_ORIGINAL"
                }
                // There is one evidence entry per line, not per product, so the audit shows the
                // unit cost used for each line.
                costRestores.put(
                    JSONObject()
                        .put("line", line.id)
                        .put("basis", basis)
                        .put("unitCostMinor", cost),
                )
                // FiscalMath.proportion scales the line's cost by its milli quantity back to a
                // value in minor units.
                Math.addExact(total, FiscalMath.proportion(cost, line.quantityMilli, 1000L))
            }
            val nextQuantity = Math.addExact(product.currentQuantityMilli, quantity)
            // If the lines total zero quantity, the product keeps its cost and no division by zero
            // occurs.
            val nextCost = if (quantity == 0L) {
                product.costMinor
            } else {
                // Blend with the stock on hand only while both the current and the
                // resulting quantities are positive.
                val blended = product.currentQuantityMilli > 0L && nextQuantity > 0L
                // Scaling by 1000 makes a division by a milli quantity yield a per-unit cost in
                // minor units.
                val restoredValue = soldValue.toBigDecimal() * 1000L.toBigDecimal()
                (
                    if (blended) {
                        // This is a weighted average. For example, a cost of 100 with 2000 milli
                        // on hand, plus 1000 milli returned worth 400, gives (100×2000 + 400×1000)
                        // / 3000 = 200.
                        product.costMinor.toBigDecimal() * product.currentQuantityMilli.toBigDecimal() + restoredValue
                    } else {
                        // When stock on hand or the result is not positive, the new cost is the
                        // returned value per returned unit, dividing by quantity rather than
                        // nextQuantity.
                        restoredValue
                    }
                    )
                    .divide((if (blended) nextQuantity else quantity).toBigDecimal(), 0, RoundingMode.HALF_UP)
                    .longValueExact()
            }
            // This is null for a non-positive returned quantity, which skips the incoming-cost
            // ledger entry.
            val returnedUnitCost = quantity.takeIf { it > 0L }?.let {
                (soldValue.toBigDecimal() * 1000L.toBigDecimal())
                    .divide(it.toBigDecimal(), 0, RoundingMode.HALF_UP).longValueExact()
            }
            if (returnedUnitCost != null) {
                WorkspaceLedger.incomingCost(database, productId, quantity, returnedUnitCost)
            }
            database.catalogDao().updateProduct(
                product.copy(
                    costMinor = nextCost,
                    currentQuantityMilli = nextQuantity,
                    updatedAtUtc = System.currentTimeMillis(),
                ),
            )
        }
        // A single REFUND_STOCK_COST audit row covers the whole invoice and carries the JSON array
        // built above.
        database.securityDao().insertAudit(
            AuditLogEntity(
                id = UUID.randomUUID().toString(), action = "REFUND_STOCK_COST", entityType = "SALE",
                entityId = invoiceId, userId = userId, summary = costRestores.toString(),
            ),
        )
        // Each method's payments are reversed as one negative posting into the first account of
        // the matching type. Other methods, or a missing account, post nothing.
        payments.groupBy { it.method }.forEach { (method, group) ->
            val preferredType = when (method) {
                "CASH" -> "CASH"
                "TRANSFER" -> "BANK"
                "CARD" -> "CARD"
                else -> null
            }
            preferredType?.let { type -> database.financeDao().firstByType(type)?.let { postAccount(it, -group.sumOf { payment -> payment.amountMinor }, "SALE_REFUND", invoiceId, tr("مرتجع {0}", invoice.invoiceNumber)) } }
        }
        // Income is reduced by the full grand total, whatever the payment split.
        database.financeDao().firstByType("INCOME")?.let { income ->
            postAccount(income, -invoice.grandTotalMinor, "SALES_REFUND", invoiceId, tr("مرتجع {0}", invoice.invoiceNumber))
        }
        // The open shift is looked up by the refunding user, not by the sale, and its per-method
        // totals are lowered by the amounts paid.
        val shift = database.shiftDao().findOpenShift(userId) ?: throw IllegalArgumentException(tr("افتح مناوبة قبل تنفيذ المرتجع لتسجيل المبالغ المسترجعة"))
        database.shiftDao().update(
            shift.copy(
                cashSalesMinor = shift.cashSalesMinor - payments.filter { it.method == "CASH" }.sumOf { it.amountMinor },
                cardSalesMinor = shift.cardSalesMinor - payments.filter { it.method == "CARD" }.sumOf { it.amountMinor },
                transferSalesMinor = shift.transferSalesMinor - payments.filter { it.method == "TRANSFER" }.sumOf { it.amountMinor },
            ),
        )
        invoice.customerId?.let { customerId ->
            database.partnerDao().findCustomer(customerId)?.let { customer ->
                programs.refund(customer, invoice)
            }
        }
        // One timestamp is shared by the credit note and the status update.
        val refundAt = System.currentTimeMillis()
        fiscalDoc?.let { doc ->
            activeConfig ?: throw IllegalArgumentException(tr("وحدة الفوترة غير مفعلة؛ لا يمكن إصدار إشعار دائن"))
            // A blank or whitespace-only reason is replaced by a generated one naming the invoice
            // number.
            FiscalSaleWriter(database).creditForRefund(
                config = activeConfig,
                original = doc,
                entity = invoice,
                reason = reason.trim().ifBlank { tr("إرجاع كامل للفاتورة {0}", invoice.invoiceNumber) },
                user = userId,
                shiftId = shift.id,
                now = refundAt,
                seller = seller,
            )
        }
        // The refunding shift, not the sale's shift, is recorded with the new status.
        database.salesDao().updateStatus(invoiceId, "REFUNDED", refundAt, shift.id)
        ordinaryCredit?.let { credit ->
            val customer = requireNotNull(database.partnerDao().findCustomer(credit.customerId))
            // This throws when the balance is below the original due, rolling back the whole
            // refund. For example, a balance of 300 against a due of 500 fails.
            require(customer.currentBalanceMinor >= credit.originalDueMinor)
            database.partnerDao().upsertCustomer(
                customer.copy(currentBalanceMinor = Math.subtractExact(customer.currentBalanceMinor, credit.originalDueMinor)),
            )
        }
        // A second audit row records the refund itself, after all postings, the credit note and
        // the balance change have been written.
        database.securityDao().insertAudit(AuditLogEntity(id = UUID.randomUUID().toString(), action = "REFUND", entityType = "SALE", entityId = invoiceId, userId = userId, summary = tr("مرتجع {0}", invoice.invoiceNumber)))
    }

    /*
     * Posts a signed amount to a financial account by saving a copy with the new balance, then
     * inserting a ledger entry that records the amount and both balances.
     */
    // Moves the account balance by the given amount (overflow-checked) and records a ledger entry
    // holding the balance before and after the change.
    private suspend fun postAccount(
        account: FinancialAccountEntity,
        amount: Long,
        type: String,
        referenceId: String,
        description: String
    ) {
        // On Long overflow, addExact throws ArithmeticException before anything is written;
        // otherwise, for example, balance 5000 plus amount -1200 gives 3800.
        val newBalance = Math.addExact(account.balanceMinor, amount)
        database.financeDao().updateAccount(account.copy(balanceMinor = newBalance))
        // Every entry gets referenceType SALE, whatever type is passed.
        database.financeDao().insertEntry(
            AccountEntryEntity(
                id = UUID.randomUUID().toString(),
                accountId = account.id,
                type = type,
                amountMinor = amount,
                balanceBeforeMinor = account.balanceMinor,
                balanceAfterMinor = newBalance,
                referenceType = "SALE",
                referenceId = referenceId,
                description = description
            )
        )
    }
}
