/*
 * Holds the point-of-sale screen's state and actions and turns repository flows into `StateFlow`s
 * the UI observes. The cart, catalog filters and order options are merged in stages into one
 * `PosUiState`. Cart prices in that state are recomputed from active promotions, and a clock ticks
 * whenever a promotion starts or ends. A separate chain of combines builds `ManagementUiState`
 * from operations and repository data. Actions run in `viewModelScope` and report their outcome as
 * one-shot `PosEvent`s through a buffered channel.
 */
package sa.zalmetra.pos.ui


import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.text.Collator
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.backup.ProductsCopyService
import sa.zalmetra.pos.data.BarcodeValue
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.ClosingReportConfigEntity
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.CustomerEntity
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.OrdinaryCreditBalance
import sa.zalmetra.pos.data.OrdinaryCreditCollection
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.PromotionEntity
import sa.zalmetra.pos.data.PurchaseDetails
import sa.zalmetra.pos.data.PurchaseDraftLine
import sa.zalmetra.pos.data.PurchaseReturnDraft
import sa.zalmetra.pos.data.PurchaseReturnEntity
import sa.zalmetra.pos.data.ReportDeliveryEntity
import sa.zalmetra.pos.data.ReturnLineRequest
import sa.zalmetra.pos.data.ReturnableSale
import sa.zalmetra.pos.data.SaleDetails
import sa.zalmetra.pos.data.SalesReturnEntity
import sa.zalmetra.pos.data.SalesReturnReview
import sa.zalmetra.pos.data.ShiftVarianceRow
import sa.zalmetra.pos.data.ShiftVarianceSettlement
import sa.zalmetra.pos.data.SupplierDateBasis
import sa.zalmetra.pos.data.TaxConfigEntity
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.InvoiceDiscount
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.fiscal.FiscalMath
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.printing.PrintResult
import sa.zalmetra.pos.reporting.ClosingReportService
import sa.zalmetra.pos.reporting.FinancialOverview
import sa.zalmetra.pos.reporting.SalesReportLine
import sa.zalmetra.pos.reporting.TaxAuditPack
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.OfflinePasswordRecovery
import sa.zalmetra.pos.security.SavedSession
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.OfferPricing
import sa.zalmetra.shared.ProductChoice
import sa.zalmetra.shared.ProductOptions
import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.tr

/**
 * يجمع بين إدارة السلة وحالة التطبيق وعمليات الحفظ.
 */
class PosViewModel(
    private val repository: PosRepository,
    internal val operations: OperationsRepository,
    private val invoicePrinter: InvoicePrinter,
    private val backupService: BackupService,
    private val closingReportService: ClosingReportService,
    val fiscalIssuance: FiscalIssuance? = null,
    private val productsCopyService: ProductsCopyService? = null,
) : ViewModel() {
    /**
     * Evaluated on every access: when no copy service was injected, each read throws
     * `IllegalArgumentException` with a translated message instead of returning null.
     */
    private val productsCopy: ProductsCopyService
        get() = productsCopyService ?: throw IllegalArgumentException(tr("نسخة المنتجات غير متاحة"))
    /**
     * Delegates to the repository on each read, so it always reflects the repository's current
     * instance.
     */
    val fiscalModes: FiscalModeRepository get() = repository.fiscalModes

    private var barcodePreferences: SharedPreferences? = null
    private var redeemedPointValue = 0L
    /**
     * Set true only by selectOrderType and false whenever the preferred type is applied.
     */
    internal var serviceChosenManually = false
    private var sourceCompleted: (() -> Unit)? = null
    internal var sourceOrderId: String? = null

    /**
     * `WhileSubscribed(5_000)` keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a quick resubscribe (such as a screen rotation) does not restart it;
     * collectors see `emptyList()` until the first emission.
     */
    val pendingShiftVariances: StateFlow<List<ShiftVarianceRow>> = operations.shiftVariances.pending.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    val shiftVarianceHistory: StateFlow<List<ShiftVarianceSettlement>> = operations.shiftVariances.history.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    fun approveShiftVariance(
        shiftId: String,
        channel: String,
        treatment: String,
        accountId: String,
        reason: String,
        completed: (Boolean) -> Unit,
    ) {
        // The caller gets `true` or `false` through `completed` after the approval finishes, and
        // the user gets a success or failure message through the event channel.
        viewModelScope.launch {
            // requireUser() runs inside runCatching, so its failure is reported the same way as a
            // failed approval.
            val approved = runCatching {
                operations.shiftVariances.approve(shiftId, channel, treatment, accountId, reason, requireUser().id)
            }.onSuccess {
                // `trySend` never suspends; if the buffered channel is full, the message is
                // dropped rather than blocking the approval.
                eventChannel.trySend(PosEvent.Message(tr("تم اعتماد معالجة فرق الوردية")))
            }.onFailure {
                eventChannel.trySend(
                    PosEvent.Message(tr("تعذر اعتماد معالجة الفرق. تحقق من البيانات ثم أعد المحاولة.")),
                )
            }.isSuccess
            // Called on `viewModelScope`'s main dispatcher after the event has been queued.
            completed(approved)
        }
    }

    val pendingReports: StateFlow<List<ReportDeliveryEntity>> = closingReportService.pending.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    val archivedCustomers: StateFlow<List<CustomerEntity>> = operations.archivedCustomers.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    fun retryReports() {
        // `authorize` is the first step inside the block, so the permission check runs before any
        // pending report is resent.
        launchOperation(tr("تمت محاولة الإرسال؛ البريد يتطلب الضغط على إرسال من تطبيق البريد")) {
            authorize(AppPermission.REPORTS)
            closingReportService.retryPending(true)
        }
    }

    /**
     * Null means nobody is signed in, and the saved-session restore, login and switchUser are the
     * writers. requireUser then throws, and ensureOpenShift finds no matching shift.
     */
    internal val activeUser = MutableStateFlow<UserEntity?>(null)
    /**
     * Exposes the mutable user holder read-only; only this class can sign a user in or out.
     */
    val currentUser: StateFlow<UserEntity?> = activeUser

    /**
     * Started `Eagerly`, so authentication status is tracked from construction even with no
     * observers; it reads `false` until a user is set.
     */
    val isAuthenticated: StateFlow<Boolean> = activeUser.map { it != null }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        false,
    )

    /**
     * Stays true while a restore, a login, a first-admin setup or a user switch is running, and
     * those actions ignore new calls until it is false again.
     */
    internal val authenticating = MutableStateFlow(false)
    val isAuthenticating: StateFlow<Boolean> = authenticating
    var savedSession: SavedSession? = null
        private set
    var passwordRecovery: OfflinePasswordRecovery? = null
        private set

    internal val cart = MutableStateFlow<List<CartItem>>(emptyList())
    /**
     * A non-null value means the options editor is open for that cart line; `optionsEditingKey`
     * remembers which line is being edited.
     */
    val optionsItem = MutableStateFlow<CartItem?>(null)
    private var optionsEditingKey: String? = null

    /**
     * Both fields are cleared together so that a stale key cannot outlive the closed editor.
     */
    fun closeOptions() {
        optionsItem.value = null
        optionsEditingKey = null
    }

    fun editItemOptions(key: String) {
        // Ignored while the cart is locked, when the user lacks `SELL`, or while a sale is being
        // completed.
        if (internalCartLocked() || !ensurePermission(AppPermission.SELL) || completing.value) return
        // If no cart line has this key, the editor value becomes null while the key is still
        // stored.
        optionsItem.value = cart.value.firstOrNull { it.key == key }
        optionsEditingKey = key
    }

    private val query = MutableStateFlow("")
    private val selectedCategory = MutableStateFlow<String?>(null)
    internal var serviceTypesJson = ""
    /**
     * Only the two supported defaults are accepted: a saved value such as `DELIVERY` falls back to
     * `TAKEAWAY`.
     */
    internal val orderType = MutableStateFlow(
        SalePreferences.defaultOrderType.takeIf { it in listOf("DINE_IN", "TAKEAWAY") } ?: "TAKEAWAY",
    )
    private val diningLabel = MutableStateFlow("")
    private val internalPaymentClaim = MutableStateFlow("")
    private val selectedCustomerId = MutableStateFlow<String?>(null)
    /**
     * Stores the discount in minor currency units, not a count of points; it is kept no larger
     * than the sum of the cart's line discounts.
     */
    private val loyaltyRedeemed = MutableStateFlow(0L)
    private val completing = MutableStateFlow(false)
    private val selectedSale = MutableStateFlow<SaleDetails?>(null)
    val selectedSaleDetails: StateFlow<SaleDetails?> = selectedSale
    /**
     * Because of `receiveAsFlow`, each event is delivered to exactly one collector and is not
     * replayed to later collectors.
     */
    internal val eventChannel = Channel<PosEvent>(Channel.BUFFERED)
    internal val events: Flow<PosEvent> = eventChannel.receiveAsFlow()

    // دمج على مراحل: kotlinx.combine يدعم خمسة مصادر فقط.
    private val catalogState = combine(repository.categories, repository.products, cart, query, selectedCategory) {
            // Categories not for sale are hidden with their products. The category filter and the
            // search text are kept in the state, whose visibleProducts applies them; a null
            // category keeps every product.
            categories, products, currentCart, searchText, category ->
        val hidden = categories.filterNot { it.forSale }.map { it.id }.toSet()
        PosUiState(
            categories = categories.filter { it.forSale },
            products = products.filterNot { it.categoryId in hidden },
            cart = currentCart,
            query = searchText,
            selectedCategoryId = category,
            catalogLoaded = true,
        )
    }
    /**
     * Packs the three order values into a `Triple`, which lets the next combine take four sources.
     */
    private val orderState = combine(orderType, selectedCustomerId, loyaltyRedeemed) { orderValue, customerId, redeemedMinor ->
        Triple(orderValue, customerId, redeemedMinor)
    }

    private val coreState = combine(catalogState, orderState, diningLabel, internalPaymentClaim) {
            catalog, order, label, payment ->
        catalog.copy(
            orderType = order.first,
            selectedCustomerId = order.second,
            loyaltyRedeemedMinor = order.third,
            diningLabel = label,
            internalPaymentClaim = payment,
        )
    }

    // يصدر وقتاً جديداً عند كل لحظة يتغير فيها سريان أحد العروض.
    // Emits the current time now and again each time the pricing of an enabled offer changes.
    private fun pricingClock(offers: List<PromotionEntity>): Flow<Long> = flow {
        var now = System.currentTimeMillis()
        emit(now)
        while (true) {
            // A null next change completes the flow after its last emission.
            val changedAt = OfferPricing.nextChange(offers.filter { it.enabled }.map(PromotionEntity::offer), now)
                ?: return@flow
            // Waits 5 ms past the change: one 1000 ms ahead gives 1005; a change already past
            // waits 1 ms.
            delay((changedAt - now + 5).coerceAtLeast(1))
            now = System.currentTimeMillis()
            emit(now)
        }
    }

    // Each new promotion list cancels the running clock and starts a fresh one.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val pricingFlow = repository.promotions.flatMapLatest(::pricingClock)

    // تعيد تسعير السلة حسب العروض السارية ولا تثق بسعر مخزن قديم داخل السلة.
    private val pricedState = combine(coreState, repository.promotions, repository.loyaltyConfig, pricingFlow) { current, promotions, loyalty, pricingTime ->
        // Offers are evaluated at the later of the given time and now
        val at = maxOf(pricingTime, System.currentTimeMillis())
        val pricedCart = current.cart.map { line ->
            // Lines with a manual sale price get no offer quote
            val quote = if (line.saleUnitPriceMinor != null) null else promotions
                .filter { it.enabled && it.matches(line.product) }
                .map { it.offer() }
                .let { offers ->
                    val modifiers = line.choices.sumOf { it.price }
                    // The base is the product's sale price, and modifiers is the summed price of
                    // the line's choices; for example, choices priced 150 and 50 give 200.
                    OfferPricing.best(offers, line.product.salePriceMinor, modifiers, at)
                }
            line.copy(promotion = quote)
        }
        // A null loyalty config falls back to a default-constructed one. The stored pricing time
        // is the clamped value, so it is never earlier than the moment of this call.
        current.copy(
            cart = pricedCart,
            loyaltyConfig = loyalty ?: LoyaltyConfigEntity(),
            promotions = promotions,
            pricedAt = at,
        )
    }

    /**
     * Because `combine` reuses the latest priced state, a change to the busy flag does not trigger
     * repricing.
     */
    val state: StateFlow<PosUiState> = combine(pricedState, completing) { pricedState, busy ->
        pricedState.copy(isCompleting = busy)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PosUiState())

    /**
     * No stage of this chain emits until every one of its sources has emitted at least once, so
     * `managementState` stays at its default until all operations and repository flows have
     * produced a value.
     */
    private val managementCore = combine(
        operations.customers,
        operations.suppliers,
        operations.accounts,
        operations.shifts,
        operations.purchases,
    ) { customers, suppliers, accounts, shifts, purchases ->
        ManagementUiState(
            customers = customers,
            suppliers = suppliers,
            accounts = accounts,
            shifts = shifts,
            purchases = purchases,
        )
    }
    /**
     * Both return lists are replaced in one copy.
     */
    private val managementWithReturns = combine(
        managementCore, operations.purchaseReturnRows, repository.salesReturns.rows,
    ) { state, purchaseReturns, salesReturns -> state.copy(purchaseReturns = purchaseReturns, salesReturns = salesReturns) }
    private val managementWithVouchers = combine(managementWithReturns, operations.vouchers) { state, vouchers -> state.copy(vouchers = vouchers) }
    private val managementWithUsers = combine(managementWithVouchers, operations.users) { state, users -> state.copy(users = users) }
    private val managementWithPrinting = combine(managementWithUsers, repository.printRoutes) { state, routes -> state.copy(printRoutes = routes) }

    /**
     * Assembles a SettingsBundle from four optional config rows, substituting default-constructed
     * entities so the bundle never holds null. Example: with no stored tax row, the bundle gets
     * TaxConfigEntity() while present rows pass through unchanged.
     */
    private fun settingsBundle(
        taxEntity: TaxConfigEntity?,
        loyaltyEntity: LoyaltyConfigEntity?,
        companyEntity: CompanyProfileEntity?,
        closingReportEntity: ClosingReportConfigEntity?
    ) = SettingsBundle(
        taxEntity ?: TaxConfigEntity(),
        loyaltyEntity ?: LoyaltyConfigEntity(),
        companyEntity ?: CompanyProfileEntity(),
        closingReportEntity ?: ClosingReportConfigEntity()
    )

    /**
     * Groups the four configuration flows into one value so they occupy a single slot in the next
     * combine.
     */
    private val settingsState = combine(
        repository.taxConfig,
        repository.loyaltyConfig,
        repository.companyProfile,
        operations.closingReportConfig,
        ::settingsBundle,
    )
    private val managementWithSettings = combine(managementWithPrinting, settingsState) { state, settings ->
        state.copy(
            taxConfig = settings.tax,
            loyaltyConfig = settings.loyalty,
            companyProfile = settings.company,
            closingReportConfig = settings.report,
        )
    }
    /**
     * The catalog, archived items included, is sorted by `nameAr` using Arabic collation and split
     * by isDeleted: products that are not deleted go to products, and deleted ones go to
     * archivedProducts, so each product lands in exactly one.
     */
    private val managementData = combine(
        managementWithSettings, repository.recentInvoices, repository.printers, repository.categories, repository.catalogWithArchived,
    ) { state, invoices, printers, categories, catalog ->
        val products = catalog.sortedWith(compareBy(Collator.getInstance(Locale.forLanguageTag("ar"))) { it.nameAr })
        state.copy(
            sales = invoices,
            printers = printers,
            categories = categories,
            products = products.filterNot { it.isDeleted },
            archivedProducts = products.filter { it.isDeleted },
        )
    }
    private val managementPrograms = combine(
        managementData, repository.promotions, repository.loyaltyEntries,
    ) { state, promotions, entries ->
        state.copy(promotions = promotions, loyaltyEntries = entries)
    }
    /**
     * The final stage adds profit, product sales and fiscal protection; before that, observers see
     * an empty `ManagementUiState()`.
     */
    val managementState: StateFlow<ManagementUiState> = combine(
        managementPrograms, repository.grossProfitMinor,
        repository.productSales,
        repository.fiscalProtectedState,
    ) { state, profit, productSales, fiscalProtected -> state.copy(grossProfitMinor = profit, productSales = productSales, fiscalProtected = fiscalProtected) }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ManagementUiState(),
    )

    // يتابع بروفايل الشركة ويحدّث أنواع الخدمة عند كل تغيّر.
    init {
        // The collection lasts for the lifetime of `viewModelScope`; a null profile or a missing
        // value stores an empty string.
        viewModelScope.launch {
            repository.companyProfile.collect { company ->
                serviceTypesJson = company?.serviceTypesJson.orEmpty()
                // The reset happens only with an empty cart, no manual service choice and no
                // source order.
                if (cart.value.isEmpty() && !serviceChosenManually && sourceOrderId == null) {
                    orderType.value = preferredOrderType()
                }
            }
        }
    }

    /**
     * Uses the same five-second sharing policy and an empty initial list as the other operation
     * lists.
     */
    val customerCreditBalances: StateFlow<List<OrdinaryCreditBalance>> = operations.ordinaryCredit.balances.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList(),
    )

    /**
     * A pending payment is held here while it awaits review, compared with the live order before
     * it is executed.
     */
    data class PaymentReview(
        val payments: List<PaymentDraft>,
        val internalApproved: Boolean,
        val items: List<CartItem>,
        val userId: String?,
        val orderType: String,
        val customerId: String?,
        val dining: String,
        val source: String?,
        val claim: String,
        val redeemed: Long,
        val cardReceiptOnly: Boolean = false,
        val confirmAfterElapsedMs: Long = 0L
        )
    /**
     * A non-null value is a pending confirmation; completeSale ignores new requests until it is
     * confirmed or cancelled. Writable only inside this class; observers get a read-only view.
     */
    private val review = MutableStateFlow<PaymentReview?>(null)
    val paymentReview: StateFlow<PaymentReview?> = review

    fun confirmOptions(choices: List<ProductChoice>) {
        if (internalCartLocked()) return
        val hadRedemption = loyaltyRedeemed.value > 0
        clearRedemption()
        // When a redemption was active, the edited line starts with no discount. The method
        // returns if no options item is open.
        val item = optionsItem.value?.let { if (hadRedemption) it.copy(discountMinor = 0L) else it } ?: return
        if (!ensurePermission(AppPermission.SELL)) return
        if (!ensureOpenShift()) return
        if (completing.value) return
        val groups = ProductOptions.decode(item.product.optionsJson)
        val selected = ProductOptions.select(groups, choices.map { it.id })
        val updated = item.copy(
            discountMinor = 0L,
            choices = selected,
            saleUnitPriceMinor = if (selected == item.choices) {
                item.saleUnitPriceMinor
            } else {
                null
            }
        )
        // Restores the original discount capped at the new gross, e.g. a 500 discount on a 300
        // gross becomes 300.
        val coherent = updated.copy(
            discountMinor = min(item.discountMinor, updated.calculation.gross.minor)
        )
        // Removing the edited line first keeps it from being counted twice when its key is
        // unchanged.
        val previous = cart.value.filterNot { it.key == optionsEditingKey }
        val existing = previous.firstOrNull { it.key == coherent.key }
        cart.value = if (existing == null) {
            previous + coherent
        } else {
            // Equal keys merge into one line, e.g. 1000 plus 2000 quantityMilli gives 3000, and
            // discounts add up.
            previous.map { current ->
                if (current.key == coherent.key) {
                    current.copy(
                        quantityMilli = current.quantityMilli + coherent.quantityMilli,
                        discountMinor = current.discountMinor + coherent.discountMinor,
                        notes = listOf(current.notes, coherent.notes)
                            .filterNotNull()
                            .distinct()
                            .joinToString(" • ")
                            .ifBlank { null },
                        complimentary = current.complimentary &&
                            coherent.complimentary
                    )
                } else {
                    current
                }
            }
        }
        // Merging or capping may lower total discounts, so the redeemed amount is lowered to
        // match.
        loyaltyRedeemed.value = min(
            loyaltyRedeemed.value,
            cart.value.sumOf { it.discountMinor }
        )
        closeOptions()
    }

    fun saveProductOptions(productId: String, json: String) {
        launchOperation(tr("تم حفظ خيارات الصنف")) {
            authorize(AppPermission.PRODUCTS)
            repository.saveProductOptions(productId, json, requireUser().id)
        }
    }

    /**
     * Uses the configured default only if that service type exists and is enabled; otherwise it
     * uses TAKEAWAY.
     */
    internal fun preferredOrderType(): String {
        val types = ServiceTypes.read(serviceTypesJson)
        return types.firstOrNull {
            it.enabled && it.id == SalePreferences.defaultOrderType
        }?.id ?: "TAKEAWAY"
    }

    fun useDefaultOrderTypeIfEmpty() {
        // Applies only to a fresh, empty cart that was not loaded from an existing order.
        if (cart.value.isNotEmpty() || sourceOrderId != null) return
        if (completing.value) return
        serviceChosenManually = false
        orderType.value = preferredOrderType()
        if (orderType.value != "DINE_IN") diningLabel.value = ""
    }

    private fun resetOrderService() {
        serviceChosenManually = false
        orderType.value = preferredOrderType()
    }

    fun setQuery(value: String) { query.value = value }

    fun selectCategory(id: String?) { selectedCategory.value = id }

    fun resetDemoData(catalog: Boolean) = launchOperation(
        tr("تم حذف بيانات التجربة المحددة؛ الاسترجاع متاح فقط من نسخة احتياطية")
    ) {
        // Beyond any permission, this requires the ADMIN role.
        require(requireUser().role == "ADMIN") {
            tr("هذه العملية لمدير النظام فقط")
        }
        repository.resetDemoData(catalog, requireUser().id)
        // Local selections and the cart are cleared after the repository reset so none point at
        // deleted data.
        selectedSale.value = null
        loyaltyRedeemed.value = 0
        query.value = ""
        cart.value = emptyList()
        selectedCategory.value = null
        selectedCustomerId.value = null
    }

    fun saveCategory(category: CategoryEntity) =
        launchOperation(tr("تم حفظ القسم")) {
        authorize(AppPermission.PRODUCTS)
        repository.saveCategory(category)
    }

    fun selectOrderType(value: String) {
        // Ids not in ServiceTypes.ids are ignored without changing state.
        if (value in ServiceTypes.ids) {
            serviceChosenManually = true
            orderType.value = value
            if (value != "DINE_IN") diningLabel.value = ""
        }
    }

    fun selectDiningLocation(value: String) {
        if (orderType.value == "DINE_IN") {
            // Ignored unless the order is DINE_IN; the label is trimmed and cut to 80 characters.
            diningLabel.value = value.trim().take(80)
        }
    }

    fun selectCustomer(id: String?) {
        // Changing to a different customer, including null, clears any redemption; reselecting the
        // same one keeps it.
        if (id != selectedCustomerId.value) clearRedemption()
        selectedCustomerId.value = id
    }

    fun deleteCategory(id: String) =
        launchOperation(tr("تم حذف القسم مع الاحتفاظ بالأصناف")) {
        authorize(AppPermission.PRODUCTS)
        repository.deleteCategory(id, requireUser().id)
        // Resets the filter if it pointed at the deleted category.
        if (selectedCategory.value == id) selectedCategory.value = null
    }

    fun moveCategory(id: String, direction: Int) =
        launchOperation(tr("تم ترتيب الأقسام")) {
        authorize(AppPermission.PRODUCTS)
        // The direction is passed to the repository unchanged.
        repository.moveCategory(id, direction, requireUser().id)
    }

    /**
     * The selection is cleared only when this customer is both archived and currently selected, so
     * archiving another customer keeps the current choice.
     */
    fun editCustomer(id: String, name: String, mobile: String?, archive: Boolean) = launchOperation(tr("تم حفظ بيانات العميل")) {
        authorize(AppPermission.PARTNERS)
        operations.editCustomer(id, name, mobile, archive, requireUser().id)
        if (archive && selectedCustomerId.value == id) selectCustomer(null)
    }

    fun hasPermission(permission: AppPermission): Boolean = AccessControl.has(activeUser.value, permission)

    suspend fun salesReportLines(ids: Set<String>): List<SalesReportLine> {
        val userId = requireUser().id
        // The lines are loaded off the main thread for the user id captured when the call started.
        val lines = withContext(Dispatchers.IO) { repository.salesReportLines(ids, userId) }
        // The active user must not have changed while the lines were loading.
        check(requireUser().id == userId)
        return lines
    }

    suspend fun authorizeReportExport() {
        repository.requireReportExportAccess(requireNotNull(activeUser.value).id)
    }

    internal fun configureBarcodeControls(context: Context) {
        barcodePreferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    }

    fun configureSavedSession(context: Context) {
        configureBarcodeControls(context.applicationContext)
        val appContainer = (context.applicationContext as SmcoPosApplication).container
        passwordRecovery = OfflinePasswordRecovery(appContainer.database, appContainer.activation.request)
        // A repeat call refreshes preferences and recovery but never restores the stored login a
        // second time.
        if (savedSession != null) return
        // The flag is raised before the coroutine starts, so switchUser is refused while the
        // restore is pending.
        val session = SavedSession(context.applicationContext).also { savedSession = it }; authenticating.value = true
        // Restored only when the sign-in screen's "auto-login on this device" box was ticked.
        val autoLogin = context.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("auto_login", false)
        viewModelScope.launch {
            val credentials = withContext(Dispatchers.IO) { session.load()?.takeIf { autoLogin } }
            // A stored login that restoreSession rejects is cleared from storage, and the flag
            // drops to false whether credentials were found or not.
            if (credentials == null) authenticating.value = false else { activeUser.value = operations.restoreSession(credentials.first, credentials.second); if (activeUser.value == null) session.clear(); authenticating.value = false }
        }
    }

    fun switchUser(identity: String, password: String, failed: (String) -> Unit, completed: () -> Unit) {
        // This check-and-set refuses a second switch while another switch or a restore is still
        // running.
        if (authenticating.value) return; authenticating.value = true
        viewModelScope.launch {
            try {
                try {
                    // A null result reports bad credentials, while a thrown exception reaches the
                    // catch below and reports a general failure.
                    val user = operations.authenticate(identity, password.toCharArray()) ?: run { failed(tr("بيانات الدخول غير صحيحة")); return@launch }
                    // A non-empty cart can only be handed to a user who has SELL permission.
                    if (cart.value.isNotEmpty() && !AccessControl.has(user, AppPermission.SELL)) { failed(tr("المستخدم لا يملك صلاحية البيع")); return@launch }
                    activeUser.value = user
                    // Saving is best effort: if it throws, the stored session is cleared and the
                    // switch still completes.
                    runCatching { withContext(Dispatchers.IO) { savedSession?.save(user) } }.onFailure { savedSession?.clear() }
                    completed()
                } catch (e: Exception) {
                    failed(tr("تعذر تبديل المستخدم"))
                }
            } finally { authenticating.value = false }
        }
    }


    /**
     * Source-order state is cleared with the cart and user so the next user does not inherit an
     * imported order's callback or claim.
     */
    fun logout() {
        sourceOrderId = null; internalPaymentClaim.value = ""; sourceCompleted = null
        closeOptions(); savedSession?.clear(); cart.value = emptyList(); activeUser.value = null
        selectedCustomerId.value = null; loyaltyRedeemed.value = 0
    }

    /** Re-reads the signed-in user, so permissions changed elsewhere apply; an inactive one is signed out. */
    fun refreshCurrent() {
        val id = activeUser.value?.id ?: return
        viewModelScope.launch { activeUser.value = repository.database.securityDao().findUserById(id)?.takeIf { it.isActive } }
    }

    fun importMenuOrder(order: org.json.JSONObject, completed: () -> Unit = {}, accepted: () -> Unit) = launchOperation(tr("تم نقل طلب المنيو للسلة؛ راجع الطلب قبل السداد")) {
        authorize(AppPermission.SELL); check(ensureOpenShift()) { tr("افتح مناوبة أول\u064bا") }
        require(cart.value.isEmpty()) { tr("السلة الحالية غير فارغة؛ أكملها أول\u064bا") }
        // completed() sits inside the lazy message, so it runs only when the order already has an
        // invoice.
        check(!repository.hasSourceOrder(order.getString("id"))) { completed(); tr("صدرت فاتورة لهذا الطلب بالفعل") }
        val lines = order.getJSONArray("items"); val catalog = repository.products.first()
        val promotions = repository.promotions.first()
        // One timestamp prices every line, so all offers are judged at the same moment.
        val imported = buildList { val importTime = System.currentTimeMillis(); for (i in 0 until lines.length()) {
            // A missing product aborts the whole import; the cart is assigned only at the end, so
            // nothing partial is added.
            val item = lines.getJSONObject(i); val product = catalog.firstOrNull { it.id == item.getString("id") } ?: throw IllegalStateException(tr("أحد الأصناف لم يعد متاح\u064bا"))
            val options = ProductOptions.select(
                ProductOptions.decode(product.optionsJson),
                ProductOptions.ids(item.optJSONArray("choices"))
            )
            val quote = OfferPricing.best(
                promotions.filter { it.enabled && it.matches(product) }.map { it.offer() },
                product.salePriceMinor, options.sumOf { it.price }, importTime,
            )
            // The line built without an explicit quantity must total exactly the order's price in
            // minor units; a quoted 1750 passes only if this calculation also yields 1750.
            require(CartItem(product, choices = options, promotion = quote).calculation.total.minor == item.getLong("price")) { tr("تغير سعر صنف؛ راجع الطلب يدوي\u064bا") }
            // Quantities are kept in thousandths, so an ordered quantity of 2 becomes 2000.
            add(CartItem(product, item.getLong("quantity") * 1000, notes = tr("طلب منيو {0} • {1}", order.optString("table"), order.optString("notes")).take(600),
                choices = options, promotion = quote))
        } }
        // Checked again because the suspending reads above give the cart time to change.
        require(cart.value.isEmpty()) { tr("السلة تغيرت أثناء مراجعة الطلب") }
        sourceOrderId = order.getString("id"); sourceCompleted = completed
        // Only an INTERNAL order whose payment claim is marked collected carries that claim over.
        val claimJson = order.optJSONObject("paymentClaim")
        internalPaymentClaim.value = (if (order.optString("source") == "INTERNAL" && claimJson?.optBoolean("collected") == true)
            claimJson else null)?.toString().orEmpty()
        cart.value = imported
        // Only when the cashier is not asked to choose does the order's type apply, defaulting to
        // TAKEAWAY; a table label is kept only for DINE_IN.
        if (!order.optBoolean("cashierSelectType", false)) {
            serviceChosenManually = true
            orderType.value = order.optString("type", "TAKEAWAY")
            diningLabel.value = if (orderType.value == "DINE_IN") order.optString("table").take(80) else ""
        }
        // Runs only after every check passed and the cart was filled.
        accepted()
    }

    fun addProduct(product: ProductEntity) {
        if (internalCartLocked()) return
        if (!ensurePermission(AppPermission.SELL) || !ensureOpenShift() || completing.value) return
        val groups = ProductOptions.decode(product.optionsJson)
        // When a prompt is needed no line is added yet; the product waits in optionsItem.
        if (ProductOptions.shouldPrompt(groups, SalePreferences.openOptionalOptions)) {
            optionsItem.value = CartItem(product); optionsEditingKey = null; return
        }
        val list = cart.value.toMutableList()
        val index = list.indexOfFirst { it.key == product.id }
        // Re-adding an existing key adds one unit, e.g. 2000 becomes 3000.
        if (index >= 0) list[index] = list[index].copy(quantityMilli = list[index].quantityMilli + 1000)
        else list += CartItem(product)
        cart.value = list
    }

    private fun clearRedemption() {
        if (loyaltyRedeemed.value <= 0L) return
        // Resets the loyalty discount on every line, not just the edited one.
        cart.value = cart.value.map { it.copy(discountMinor = 0L) }
        loyaltyRedeemed.value = 0L
    }

    fun toggleComplimentary(key: String) {
        if (internalCartLocked()) return
        if (completing.value || !ensurePermission(AppPermission.SELL)) return
        // Needs both SELL and FREE_ITEM; toggling also drops any manual price.
        if (!ensurePermission(AppPermission.FREE_ITEM)) return
        clearRedemption()
        cart.value = cart.value.map {
            if (it.key != key) it
            else it.copy(discountMinor = 0L, complimentary = !it.complimentary, saleUnitPriceMinor = null)
        }
    }

    /** Manual unit price for a line; null or the catalog price clears the override. */
    fun setSaleUnitPrice(key: String, minor: Long?) {
        if (internalCartLocked()) return
        if (completing.value || !ensurePermission(AppPermission.SELL)) return
        if (!ensurePermission(AppPermission.SALE_PRICE_OVERRIDE)) return
        // Accepts 1 through 999,999,999; zero is refused with a message pointing to the free-item
        // permission.
        if (minor != null && minor !in 1..<1_000_000_000L) {
            eventChannel.trySend(PosEvent.Message(tr("أدخل سعر\u064bا أكبر من صفر؛ للمجاني استخدم صلاحية الصنف المجاني"))); return
        }
        clearRedemption()
        cart.value = cart.value.map {
            if (it.key != key) it
            else it.copy(
                discountMinor = 0L, promotion = null, complimentary = false,
                saleUnitPriceMinor = if (minor != null && minor != it.catalogUnitPriceMinor) minor else null,
            )
        }
    }

    fun setItemNote(productId: String, note: String) {
        if (!ensurePermission(AppPermission.SELL) || completing.value) return
        // Trimmed and capped at 500 characters; a blank note becomes null.
        cart.value = cart.value.map { if (it.key == productId) it.copy(notes = note.trim().take(500).ifBlank { null }) else it }
    }

    /**
     * Steps of 1000 are one whole unit in thousandths.
     */
    fun increment(productId: String) = updateQuantity(productId, 1000)
    fun decrement(productId: String) = updateQuantity(productId, -1000)

    fun remove(productId: String) {
        if (internalCartLocked()) return
        if (completing.value || !ensurePermission(AppPermission.SELL)) return
        clearRedemption()
        cart.value = cart.value.filterNot { it.key == productId }
    }

    fun clearCart() {
        if (completing.value || !ensurePermission(AppPermission.SELL)) return
        // Unlike logout, this keeps the active user and saved session.
        sourceOrderId = null; internalPaymentClaim.value = ""; sourceCompleted = null
        closeOptions(); cart.value = emptyList(); selectedCustomerId.value = null; resetOrderService()
        diningLabel.value = ""; loyaltyRedeemed.value = 0
    }


    suspend fun createProduct(name: String, costMinor: Long, priceMinor: Long, imageUri: String?, categoryId: String?, nameEn: String) {
        // trySend does not suspend, so a message the channel cannot accept is dropped. An
        // exception from addProduct skips the message.
        authorize(AppPermission.PRODUCTS); withContext(Dispatchers.IO) { repository.addProduct(name, costMinor, priceMinor, imageUri, categoryId, nameEn) }; eventChannel.trySend(PosEvent.Message(tr("تمت إضافة الصنف")))
    }
    suspend fun createProductWithBarcode(name: String, cost: Long, price: Long, image: String?, category: String?, english: String, barcode: String?) {
        authorize(AppPermission.PRODUCTS)
        require(hasPermission(AppPermission.BARCODE_ENTRY) || hasPermission(AppPermission.BARCODE_CAMERA)) { tr("لا تملك صلاحية الباركود") }
        // Passes only when the preferences exist and hold true under barcode_enabled, and a
        // missing key reads as false. A failed require throws IllegalArgumentException before any
        // write.
        require(barcodePreferences?.getBoolean("barcode_enabled", false) == true) { tr("الباركود غير مفعل") }
        withContext(Dispatchers.IO) { repository.addProduct(name, cost, price, image, category, english, barcode.orEmpty()) }
        eventChannel.trySend(PosEvent.Message(tr("تمت إضافة الصنف")))
    }
    suspend fun updateProductWithBarcode(id: String, name: String, cost: Long, price: Long, reorder: Long, active: Boolean, image: String?, category: String, english: String, barcode: String?) {
        authorize(AppPermission.PRODUCTS)
        require(hasPermission(AppPermission.BARCODE_ENTRY) || hasPermission(AppPermission.BARCODE_CAMERA)) { tr("لا تملك صلاحية الباركود") }
        require(barcodePreferences?.getBoolean("barcode_enabled", false) == true) { tr("الباركود غير مفعل") }
        // requireUser() runs inside the IO block after all checks pass, and its id is passed to
        // updateProduct.
        withContext(Dispatchers.IO) { repository.updateProduct(id, name, cost, price, reorder, active, image, requireUser().id, category, english, barcode, true) }; eventChannel.trySend(PosEvent.Message(tr("تم تحديث الصنف")))
    }

    /**
     * Checks run in this order: permission for the scan source, barcode scanning enabled in
     * preferences (camera scans also need a second flag), no pending options selection, then a
     * code that normalizes. If any check fails, the method returns feedback without touching the
     * cart.
     */
    internal fun scanProductCode(value: String, fromCamera: Boolean): BarcodeScanFeedback {
        val permission = if (fromCamera) AppPermission.BARCODE_CAMERA else AppPermission.BARCODE_ENTRY
        if (!ensurePermission(permission)) {
            return BarcodeScanFeedback(tr("لا تملك صلاحية الباركود"))
        }
        // With no preferences set, scanning is reported as disabled instead of failing.
        val preferences = barcodePreferences ?: return BarcodeScanFeedback(tr("الباركود غير مفعل"))
        if (!preferences.getBoolean("barcode_enabled", false) ||
            (fromCamera && !preferences.getBoolean("barcode_camera_enabled", false))
        ) {
            return BarcodeScanFeedback(tr("الباركود غير مفعل"))
        }
        if (optionsItem.value != null) {
            return BarcodeScanFeedback(tr("أكمل اختيار الصنف قبل متابعة المسح"))
        }
        // A normalize call that throws is treated the same as one that returns null. The
        // invalid-code message goes to the channel and also into the returned feedback.
        val code = runCatching { BarcodeValue.normalize(value) }.getOrNull() ?: run {
            eventChannel.trySend(PosEvent.Message(tr("الباركود غير صحيح")))
            return BarcodeScanFeedback(tr("الباركود غير صحيح"))
        }
        // Exact barcode matches win; otherwise fall back to SKU or product number.
        val matchingProducts = state.value.products
            .filter { it.isActive && !it.isDeleted }
            .let { products ->
                products.filter { it.barcode == code }
                    .ifEmpty { products.filter { it.sku == code || it.productNumber == code } }
            }
        // Only a unique match is added. For example, if no barcode matches and two active products
        // share the scanned SKU, the scan falls through to the ambiguous-match message below.
        if (matchingProducts.size == 1) {
            val product = matchingProducts.single()
            val cartBeforeAdd = cart.value
            selectCategory(null)
            setQuery("")
            addProduct(product)
            // The outcome is read back from state. A newly set optionsItem means the product needs
            // a choice first. A changed cart list means the product was added. An unchanged cart
            // means the add was refused.
            return when {
                optionsItem.value != null -> BarcodeScanFeedback(
                    message = tr("أكمل اختيار الصنف قبل متابعة المسح"),
                    productId = product.id,
                )
                cart.value != cartBeforeAdd -> BarcodeScanFeedback(
                    message = tr("تمت إضافة الصنف: {0}", product.nameAr),
                    productId = product.id,
                )
                else -> BarcodeScanFeedback(tr("لم يُضف الصنف؛ تحقق من المناوبة وحالة الطلب وصلاحية البيع"))
            }
        }
        val message = tr(
            if (matchingProducts.isEmpty()) "لم يُعثر على صنف بهذا الباركود"
            else "الباركود يطابق أكثر من صنف؛ اختر الصنف الصحيح",
        )
        eventChannel.trySend(PosEvent.Message(message))
        // Only these no-match and multi-match outcomes offer choosing from the catalog.
        return BarcodeScanFeedback(message, chooseFromCatalog = true)
    }

    /**
     * This method checks permission synchronously before launching and returns silently when
     * permission is denied. If the repository fails, its exception message is shown as-is, with a
     * fallback text when the message is null.
     */
    fun addProduct(
        name: String,
        costMinor: Long,
        priceMinor: Long,
        imageUri: String?,
        categoryId: String?,
        nameEn: String? = null,
    ) {
        if (!ensurePermission(AppPermission.PRODUCTS)) return
        viewModelScope.launch {
            runCatching {
                repository.addProduct(name, costMinor, priceMinor, imageUri, categoryId, nameEn)
            }.onSuccess {
                eventChannel.send(PosEvent.Message(tr("تمت إضافة الصنف")))
            }.onFailure { exception ->
                eventChannel.send(PosEvent.Message(exception.message ?: tr("تعذر إضافة الصنف")))
            }
        }
    }

    /**
     * direction is passed through unchanged, together with the current user's id.
     */
    fun moveProduct(id: String, direction: Int) = launchOperation(tr("تم ترتيب الصنف داخل القسم")) {
        authorize(AppPermission.PRODUCTS)
        repository.moveProduct(id, direction, requireUser().id)
    }

    fun updateProduct(
        productId: String,
        name: String,
        costMinor: Long,
        priceMinor: Long,
        reorderLevelMilli: Long,
        isActive: Boolean,
        imageUri: String?,
        categoryId: String?,
        nameEn: String? = null,
    ) = launchOperation(tr("تم تحديث الصنف")) {
        authorize(AppPermission.PRODUCTS)
        repository.updateProduct(
            productId = productId,
            name = name,
            costMinor = costMinor,
            salePriceMinor = priceMinor,
            reorderLevelMilli = reorderLevelMilli,
            isActive = isActive,
            imageUri = imageUri,
            userId = requireUser().id,
            categoryId = categoryId,
            nameEn = nameEn,
        )
    }

    /**
     * The state parameter shadows the state field inside this method. It is forwarded to the
     * repository as a raw string.
     */
    fun setProductAvailability(productId: String, state: String) = launchOperation(tr("تم تحديث حالة الصنف")) {
        authorize(AppPermission.PRODUCTS)
        repository.setProductAvailability(productId, state, requireUser().id)
    }

    fun adjustStock(productId: String, deltaMilli: Long, reason: String) = launchOperation(
        tr("تمت تسوية المخزون")
    ) { authorize(AppPermission.PRODUCTS); repository.adjustStock(productId, deltaMilli, reason, requireUser().id) }
    fun updateTaxConfig(enabled: Boolean, rateBasisPoints: Int, pricesIncludeTax: Boolean) = launchOperation(
        tr("تم حفظ إعداد الضريبة")
    ) { authorize(AppPermission.FINANCE); repository.updateTaxConfig(enabled, rateBasisPoints, pricesIncludeTax, requireUser().id) }
    fun updateLoyaltyConfig(enabled: Boolean, rewardRateBasisPoints: Int) = launchOperation(
        tr("تم حفظ إعداد نقاط المكافآت")
    ) { authorize(AppPermission.PARTNERS); repository.updateLoyaltyConfig(enabled, rewardRateBasisPoints, requireUser().id) }
    fun updateCompanyProfile(profile: CompanyProfileEntity) = launchOperation(
        tr("تم حفظ بيانات المنشأة")
    ) { authorize(AppPermission.FINANCE); repository.updateCompanyProfile(profile, requireUser().id) }

    fun addCustomer(name: String, mobile: String?) = launchOperation(
        tr("تمت إضافة العميل")
    ) { authorize(AppPermission.PARTNERS); operations.addCustomer(name, mobile) }
    /** Adds the customer, selects it and reports the outcome as an event. */
    fun addAndSelectCustomer(name: String, mobile: String?) {
        viewModelScope.launch {
            // runCatching routes both permission failures and repository errors to the failure
            // branch, so either outcome yields a message and the selection changes only on
            // success.
            runCatching { authorize(AppPermission.PARTNERS); operations.addCustomer(name, mobile) }
                .onSuccess { customer ->
                    selectedCustomerId.value = customer.id
                    eventChannel.send(PosEvent.Message(tr("تمت إضافة العميل واختياره")))
                }
                .onFailure {
                    eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر إضافة العميل")))
                }
        }
    }

    fun applyInvoiceDiscount(amountMinor: Long) {
        // These guards return silently, without emitting an event.
        if (internalCartLocked() || completing.value || !ensurePermission(AppPermission.SELL)) return

        val currentCart = cart.value
        // Only a positive amount is refused while a complimentary line exists, so zero still
        // clears loyalty and redistributes.
        if (amountMinor > 0L && currentCart.any { it.complimentary }) {
            eventChannel.trySend(PosEvent.Message(tr("ألغِ المجاني قبل توزيع خصم الفاتورة أو استخدام النقاط")))
            return
        }

        val subtotal = FiscalMath.sum(currentCart.map { it.calculation.gross.minor })
        // Valid amounts run from zero to the summed line gross. For example, lines of 3000 and
        // 2000 give a subtotal of 5000, so 6000 is dropped without a message.
        if (amountMinor < 0L || amountMinor > subtotal || currentCart.isEmpty() || subtotal == 0L) return
        loyaltyRedeemed.value = 0L

        // The whole list is replaced in one assignment, so collectors see a single update.
        cart.value = InvoiceDiscount.distribute(currentCart, amountMinor)
    }

    fun redeemCustomerPoints(points: Long) {
        if (internalCartLocked() || completing.value || !ensurePermission(sa.zalmetra.pos.security.AppPermission.SELL)) return
        val customer = managementState.value.customers.firstOrNull { it.id == selectedCustomerId.value } ?: return
        if (customer.id == "cash-customer") return
        val ui = state.value
        val config = ui.loyaltyConfig
        // Points are refused when the program is off or when any cart line already has a promotion
        // discount or is complimentary, so points never stack with offers.
        if (!config.isEnabled || ui.cart.any { it.promotionDiscountMinor > 0 || it.complimentary }) {
            eventChannel.trySend(PosEvent.Message(tr("لا يجمع استخدام النقاط مع العروض")))
            return
        }
        // Redeemable points are capped by the customer's balance and by what the subtotal can absorb.
        val requested = points.coerceAtLeast(0)
            .coerceAtMost(customer.loyaltyPoints.coerceAtLeast(0))
            .coerceAtMost(ui.subtotal.minor / config.pointValueMinor)
        // Example: asking for 50 points with a balance of 30, a subtotal of 2000 and a
        // pointValueMinor of 100 gives min(50, 30, 2000/100 = 20) = 20 points and a discount of
        // 2000. A negative request becomes 0.
        val discount = requested * config.pointValueMinor
        applyInvoiceDiscount(discount)
        loyaltyRedeemed.value = discount
        redeemedPointValue = config.pointValueMinor
    }

    fun saveLoyaltyProgram(config: sa.zalmetra.pos.data.LoyaltyConfigEntity) = launchOperation(tr("تم حفظ برنامج الولاء")) {
        // The permission check comes before the repository write inside the launched block.
        authorize(sa.zalmetra.pos.security.AppPermission.LOYALTY)
        repository.saveLoyaltyProgram(config, requireUser().id)
    }

    fun savePromotion(p: sa.zalmetra.pos.data.PromotionEntity) = launchOperation(tr("تم حفظ العرض")) {
        authorize(sa.zalmetra.pos.security.AppPermission.PROMOTIONS)
        repository.savePromotion(p, requireUser().id)
    }

    fun deletePromotion(id: String) = launchOperation(tr("تم حذف العرض")) {
        authorize(sa.zalmetra.pos.security.AppPermission.PROMOTIONS)
        repository.deletePromotion(id, requireUser().id)
    }

    fun enablePromotion(id: String, enabled: Boolean) = launchOperation(tr("تم تحديث العرض")) {
        authorize(sa.zalmetra.pos.security.AppPermission.PROMOTIONS)
        repository.enablePromotion(id, enabled, requireUser().id)
    }

    fun addSupplier(name: String, mobile: String?, taxNumber: String? = null) = launchOperation(tr("تمت إضافة المورد")) {
        authorize(sa.zalmetra.pos.security.AppPermission.PARTNERS)
        operations.addSupplier(name, mobile, taxNumber)
    }

    fun setSupplierTaxNumber(id: String, taxNumber: String?) = launchOperation(tr("تم حفظ الرقم الضريبي للمورد")) {
        authorize(sa.zalmetra.pos.security.AppPermission.PARTNERS)
        operations.setSupplierTaxNumber(id, taxNumber.orEmpty(), requireUser().id)
    }

    /**
     * The opening cash is given in minor units and is recorded against the current user.
     */
    fun openShift(openingCashMinor: Long) = launchOperation(tr("تم فتح المناوبة")) {
        authorize(sa.zalmetra.pos.security.AppPermission.SHIFTS)
        operations.openShift(requireUser().id, openingCashMinor)
    }


    fun closeShift(actualCashMinor: Long, notes: String?, actualCardMinor: Long, actualTransferMinor: Long, printReport: Boolean) {
        viewModelScope.launch {
            runCatching {
                authorize(AppPermission.SHIFTS)
                val user = requireUser()
                // The pair keeps the report with the actor's display name for the delivery step.
                operations.closeShift(user.id, actualCashMinor, notes.orEmpty(), actualCardMinor, actualTransferMinor) to user.displayName
            }.onFailure {
                eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر إغلاق المناوبة")))
                // Returning here means the getOrThrow below only runs on success, so it never
                // throws.
                return@launch
            }.getOrThrow().let { (report, actor) ->
                if (printReport) {
                    // A print failure is only reported as a message; delivery still runs
                    // afterwards.
                    runCatching { invoicePrinter.printClosing(report.id, false, requireUser().id) }
                        .onFailure { eventChannel.send(PosEvent.Message(tr("الإقفال محفوظ، لكن {0}", it.message.orEmpty()))) }
                }
                runCatching { closingReportService.deliver(report, actor) }
                    .onSuccess {
                        // A non-null deliver result adds the suffix about the report being saved
                        // for sending; null gives the plain message.
                        eventChannel.send(
                            PosEvent.Message(
                                tr(
                                    "تم إغلاق المناوبة{0}",
                                    if (it != null) tr(" وحفظ التقرير للإرسال؛ راجع حالة الإرسال") else "",
                                ),
                            ),
                        )
                    }
                    .onFailure {
                        eventChannel.send(PosEvent.Message(tr("تم إغلاق المناوبة، لكن تعذر إرسال التقرير: {0}", it.message.orEmpty())))
                    }
            }
        }
    }

    fun updateClosingReportConfig(config: ClosingReportConfigEntity) = launchOperation(
        tr("تم حفظ إعداد تقرير الإقفال"),
    ) {
        authorize(AppPermission.REPORTS)
        // Rejects the Telegram channel or Telegram queries when the service reports Telegram
        // disabled, before anything is saved.
        if (
            !closingReportService.telegramEnabled() &&
            (config.channel == "TELEGRAM" || config.telegramQueriesEnabled)
        ) {
            throw IllegalArgumentException(
                tr("تلجرام غير متاح؛ انتهت التجربة أو لا يشمله ترخيص الجهاز"),
            )
        }
        operations.updateClosingReportConfig(config, requireUser().id)
        // Scheduling runs only after the config is saved, and only when it is enabled.
        if (config.isEnabled) closingReportService.schedulePending()
    }

    fun printClosingReport(shift: CashShiftEntity) = launchOperation(tr("تم إرسال تقرير الإقفال للطابعة")) {
        authorize(AppPermission.REPORTS)
        invoicePrinter.printClosing(shift.id, true, requireUser().id)
    }

    fun testClosingReport(config: ClosingReportConfigEntity) =
        launchOperation(tr("تم إرسال رسالة اختبار Telegram بنجاح")) {
            authorize(AppPermission.REPORTS)
            closingReportService.test(config)
        }

    fun resendClosingReport(shift: CashShiftEntity) =
        launchOperation(tr("تم إرسال التقرير إلى Telegram أو فتح مسودة البريد؛ أكمل الإرسال من تطبيق البريد")) {
            authorize(AppPermission.REPORTS)
            require(shift.status == "CLOSED") { tr("اختر مناوبة مغلقة") }
            val username = managementState.value.users.firstOrNull { it.id == shift.userId }?.displayName.orEmpty()
            requireNotNull(closingReportService.deliver(shift, username)) { tr("فعّل إعدادات إرسال تقرير الإقفال أولًا") }
        }

    suspend fun submitCustomerCredit(key: String, invoice: String, account: String, amount: Long, description: String): String =
        operations.ordinaryCredit.collect(key, invoice, account, amount, description, requireUser().id)

    suspend fun submitCreditReversal(key: String, original: String, description: String): String =
        operations.ordinaryCredit.reverse(key, original, description, requireUser().id)

    suspend fun creditCollections(invoice: String): List<OrdinaryCreditCollection> {
        authorize(AppPermission.PARTNERS)
        authorize(AppPermission.FINANCE)
        return operations.ordinaryCredit.collections(invoice)
    }

    fun createVoucher(
        type: String,
        accountId: String,
        counterAccountId: String?,
        amountMinor: Long,
        description: String,
        purpose: String = "GENERAL",
    ) = launchOperation(tr("تم حفظ السند")) {
        authorize(AppPermission.FINANCE)
        authorize(AccessControl.voucherPermission(type))
        operations.createVoucher(type, accountId, counterAccountId, amountMinor, description, requireUser().id, purpose)
    }

    fun savePrinter(
        printerId: String?,
        name: String,
        role: String,
        transport: String,
        address: String,
        port: Int,
        width: Int,
        templateId: String,
        showPreparationPrices: Boolean,
        profileId: String,
        cutMode: String,
        drawerMode: String,
        autoOpenDrawer: Boolean,
    ) = launchOperation(tr("تم حفظ الطابعة")) {
        authorize(AppPermission.PRINTERS)
        repository.savePrinter(printerId, name, role, transport, address, port, width, templateId, showPreparationPrices, profileId, cutMode, drawerMode, autoOpenDrawer)
    }

    fun savePrinterTemplates(selections: Map<String, String>) = launchOperation(tr("تم حفظ نماذج الفواتير")) {
        authorize(AppPermission.PRINTERS)
        repository.savePrinterTemplates(selections, requireUser().id)
    }

    fun deletePrinter(printerId: String) = launchOperation(tr("تم حذف الطابعة")) {
        authorize(AppPermission.PRINTERS)
        repository.deletePrinter(printerId)
    }

    fun setCategoryRoutes(printerId: String, categoryIds: List<String>) = launchOperation(tr("تم حفظ توجيه الطابعة")) { authorize(AppPermission.PRINTERS); repository.setCategoryRoutes(printerId, categoryIds) }

    fun testPrinter(printerId: String) = launchOperation(tr("تم إرسال صفحة الاختبار")) {
        authorize(AppPermission.PRINTERS)
        // printTest reports failure as a value, not an exception; error() rethrows a Failure's
        // message so the block ends in failure instead of completing with the success text.
        when (val result = invoicePrinter.printTest(printerId)) {
            PrintResult.Success -> Unit
            is PrintResult.Failure -> error(result.message)
        }
    }

    /**
     * Checks the PRINTERS permission, unlike openCashDrawer below, and leaves out the third
     * openDrawer argument.
     */
    fun testCashDrawer(printerId: String) = launchOperation(tr("تم إرسال أمر فتح الدرج")) { authorize(AppPermission.PRINTERS); invoicePrinter.openDrawer(printerId, requireUser().id) }

    fun openCashDrawer(printerId: String) = launchOperation(tr("تم إرسال أمر فتح الدرج")) { authorize(AppPermission.OPEN_DRAWER); invoicePrinter.openDrawer(printerId, requireUser().id, true) }

    /**
     * There is no authorize call here; the user id and the financial flag are passed to the
     * repository read.
     */
    suspend fun financialOverview(from: Long, until: Long, financial: Boolean): FinancialOverview = operations.financialOverview.read(from, until, requireUser().id, financial)
    internal suspend fun taxReconciliation(from: Long, until: Long, basis: SupplierDateBasis): TaxAuditPack = operations.taxReconciliation.read(from, until, requireUser().id, basis)
    /**
     * Runs the repository's access check for the given financial flag without reading any overview
     * data.
     */
    suspend fun checkFinancialOverviewAccess(financial: Boolean) { operations.financialOverview.requireAccess(requireUser().id, financial) }
    suspend fun purchaseDetails(id: String): PurchaseDetails {
        authorize(AppPermission.PURCHASES)
        return operations.purchaseReturns.details(id, requireUser().id)
    }
    /**
     * Authorization runs before the repository call, and the created entity is returned directly
     * rather than going through launchOperation.
     */
    suspend fun returnPurchase(id: String, invoiceId: String, lines: List<PurchaseReturnDraft>, refund: Long, account: String?, credit: String?, reason: String, documentDate: String): PurchaseReturnEntity {
        authorize(AppPermission.PURCHASE_RETURN)
        return operations.purchaseReturns.returnPurchase(id, invoiceId, lines, refund, account, credit.orEmpty(), reason, requireUser().id, documentDate)
    }
    fun createPurchase(supplierId: String, lines: List<PurchaseDraftLine>, paidMinor: Long, accountId: String?, pricesIncludeTax: Boolean = false, supplierInvoiceNumber: String? = null, supplierDocumentDate: String? = null) = launchOperation(tr("تم حفظ فاتورة المشتريات")) { authorize(AppPermission.PURCHASES); operations.createPurchase(supplierId, lines, paidMinor, requireUser().id, accountId, pricesIncludeTax, supplierInvoiceNumber, supplierDocumentDate) }

    fun exportBackup(uri: Uri) = launchOperation(tr("تم إنشاء النسخة الاحتياطية")) { authorize(AppPermission.BACKUP); backupService.export(uri) }

    /**
     * Only stages the restore from the chosen Uri; the success message says it takes effect when
     * the app is opened again.
     */
    fun restoreBackup(uri: Uri) = launchOperation(tr("تم فحص النسخة وستُسترجع عند فتح التطبيق مرة أخرى")) { authorize(AppPermission.BACKUP); backupService.stageRestore(uri) }


    fun restoreFiscalDeviceBackup(uri: Uri) = launchOperation(
        tr("تم فحص نسخة الجهاز الضريبي؛ أعد فتح التطبيق، ثم اربط وحدة جديدة بـ OTP جديد من الفوترة الإلكترونية")
    ) { authorize(AppPermission.BACKUP); backupService.stageRestore(uri, fiscalDeviceChange = true, userId = requireUser().id) }

    fun exportProductsCopy(uri: Uri) = launchOperation(tr("تم حفظ نسخة المنتجات")) {
        authorize(AppPermission.BACKUP); productsCopy.export(uri)
    }

    fun restoreProductsCopy(uri: Uri) {
        viewModelScope.launch {
            runCatching {
                // Both BACKUP and PRODUCTS are required because restoring writes product data. If
                // either check throws, the flow lands in onFailure and the error becomes a
                // message.
                authorize(AppPermission.BACKUP); authorize(AppPermission.PRODUCTS)
                productsCopy.restore(uri, requireUser().id)
            }.onSuccess {
                // The counts fill {0}, {1} and {2} as added, updated and skipped. For example, 3,
                // 5 and 1 gives three new, five updated and one skipped.
                eventChannel.send(PosEvent.Message(tr("تم استرجاع نسخة المنتجات: {0} جديد، {1} محدث، {2} متجاوز لتعارض الرقم أو الباركود", it.added, it.updated, it.skipped)))
            }.onFailure { eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر إكمال العملية"))) }
        }
    }

    suspend fun createShareableBackup(): Uri {
        authorize(AppPermission.BACKUP)
        return backupService.createShareableBackup()
    }

    fun createInitialAdmin(pin: String) {
        // Ignore repeated taps while an authentication is already running
        if (authenticating.value) {
            return
        }
        authenticating.value = true
        viewModelScope.launch { runInitialAdminSetup(pin) }
    }

    fun login(identity: String, password: String) {
        // Ignore repeated taps while an authentication is already running
        if (authenticating.value) {
            return
        }
        authenticating.value = true
        viewModelScope.launch {
            // Any exception during the lookup becomes null, so a lookup error and wrong
            // credentials show the same message.
            val user = runCatching {
                withContext(Dispatchers.IO) { findUser(identity, password) }
            }.getOrNull()

            if (user == null) {
                eventChannel.send(PosEvent.Message(tr("بيانات الدخول غير صحيحة")))
                authenticating.value = false
                return@launch
            }

            activeUser.value = user
            // activeUser stays set even if activation fails. Only the saved session is cleared,
            // and the welcome message is still sent.
            val activation = runCatching {
                withContext(Dispatchers.IO) { activate(user) }
            }
            if (activation.isFailure) {
                savedSession?.clear()
            }
            eventChannel.send(PosEvent.Message(tr("مرحبًا {0}", user.displayName)))
            authenticating.value = false
        }
    }

    suspend fun recoveryRequest(userId: String): String =
        withContext(Dispatchers.IO) { requireNotNull(passwordRecovery).request(userId) }

    suspend fun recoveryReset(request: String, code: String, pin: String) {
        withContext(Dispatchers.IO) { resetPasswordRecovery(pin, request, code) }
    }

    /**
     * Creates the first administrator from a PIN on the IO dispatcher, makes it the active user,
     * and sends either a localized confirmation or the error's message as one event.
     */
    private suspend fun runInitialAdminSetup(pin: String) {
        val chars = pin.toCharArray()
        try {
            val admin = withContext(Dispatchers.IO) { operations.createInitialAdmin(chars) }
            activeUser.value = admin
            eventChannel.send(PosEvent.Message(tr("تم إنشاء مدير النظام")))
        } catch (error: Exception) {
            eventChannel.send(PosEvent.Message(error.message ?: tr("تعذر إعداد المدير")))
        } finally {
            // Both steps run on success or failure: the PIN's char copy is zeroed and
            // authenticating is reset to false.
            chars.fill('\u0000')
            authenticating.value = false
        }
    }

    /**
     * Authenticates by identity and password, passing the password to operations as a new char
     * array.
     */
    private suspend fun findUser(identity: String, password: String): UserEntity? =
        operations.authenticate(identity, password.toCharArray())

    /**
     * Saves the logged-in user to savedSession, and does nothing when savedSession is null.
     */
    private fun activate(user: UserEntity) {
        savedSession?.save(user)
    }

    /**
     * Resets the password through recovery and then clears any saved session.
     */
    private suspend fun resetPasswordRecovery(pin: String, request: String, code: String) {
        val password = pin.toCharArray()
        try {
            // Fails fast when passwordRecovery is null; the session is cleared only after reset
            // succeeds.
            requireNotNull(passwordRecovery).reset(request, code, password)
            savedSession?.clear()
        } finally {
            // Zeroes the PIN copy even when reset throws.
            password.fill('\u0000')
        }
    }


    /**
     * The authenticating flag keeps a second tap from starting a parallel registration while one
     * is running.
     */
    fun register(email: String, password: String, displayName: String) {
        if (authenticating.value) return
        authenticating.value = true
        viewModelScope.launch {
            runCatching {
                operations.register(email, password.toCharArray(), displayName)
            }.onSuccess { created ->
                activeUser.value = created
                eventChannel.send(PosEvent.Message(tr("تم إنشاء الحساب بصلاحيات كاشير")))
            }.onFailure {
                eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر إنشاء الحساب")))
            }
            // The flag is reset after both success and failure, so the form becomes usable again
            // either way.
            authenticating.value = false
        }
    }

    private fun launchOperation(success: String, block: suspend () -> Unit) {
        viewModelScope.launch { runOperation(block, success) }
    }

    /**
     * Runs a suspending block inside runCatching and sends one message event: the given success
     * text, or the failure's message with a localized fallback when it has none.
     */
    private suspend fun runOperation(block: suspend () -> Unit, success: String) {
        val result = runCatching { block() }
        if (result.isSuccess) {
            eventChannel.send(PosEvent.Message(success))
        }
        result.exceptionOrNull()?.let {
            eventChannel.send(
                PosEvent.Message(it.message ?: tr("تعذر إكمال العملية"))
            )
        }
    }

    /**
     * delta is in the same thousandths as quantityMilli; a line whose quantity drops to zero or
     * below is removed by mapNotNull, so 1000 plus -1000 deletes the line.
     */
    private fun updateQuantity(productId: String, delta: Long) {
        if (internalCartLocked() || !ensurePermission(AppPermission.SELL) || completing.value) return
        clearRedemption()
        // A line's existing discount is kept, capped at its new gross amount.
        cart.value = cart.value.mapNotNull {
            if (it.key == productId) it.copy(quantityMilli = it.quantityMilli + delta, discountMinor = 0).takeIf { item -> item.quantityMilli > 0 }?.let { item ->
                item.copy(discountMinor = it.discountMinor.coerceAtMost(item.calculation.gross.minor))
            } else it
        }
        // After the edit, the redemption is clamped to the summed line discounts of the new cart.
        loyaltyRedeemed.value = loyaltyRedeemed.value.coerceAtMost(cart.value.sumOf { it.discountMinor })
    }

    /**
     * Pays the full current total from the state snapshot as a single payment of the given method.
     */
    fun completeSale(method: PaymentMethod) = completeSale(listOf(PaymentDraft(method, state.value.total)))

    fun approveInternalCollection() {
        // A claim that is not valid JSON, including the blank no-claim value, makes this return
        // silently.
        val stored = runCatching { JSONObject(internalPaymentClaim.value) }.getOrNull() ?: return
        val method = PaymentMethod.valueOf(stored.getString("method"))
        // Passing internalApproved carries the approval through either the review path or
        // executeSale.
        completeSale(listOf(PaymentDraft(method, Money(stored.getLong("amount")))), internalApproved = true)
    }

    /** True when no invoice is open or being saved, so an update may be installed. */
    fun canInstallApk(): Boolean = cart.value.isEmpty() && !completing.value && !updateLocked.value

    private val updateLocked = MutableStateFlow(false)

    /** After a verified update is ready, selling stays closed until the new version starts. */
    fun lockForUpdate() { updateLocked.value = true }

    private fun internalCartLocked(): Boolean {
        if (updateLocked.value) { eventChannel.trySend(PosEvent.Message(tr("ثبّت التحديث الجاهز أولًا"))); return true }
        if (internalPaymentClaim.value.isBlank()) return false
        // Every refused cart edit posts this notice, so a user who taps repeatedly sees it each
        // time.
        eventChannel.trySend(PosEvent.Message(tr("طلب محصل: اعتمده كما وصل. لتغييره أعد مراجعته مع الموظف قبل إنشاء طلب بديل.")))
        return true
    }

    fun cancelPaymentReview() { review.value = null }

    fun confirmPaymentReview() {
        val review = this.review.value ?: return
        // While the card-only delay is running, the review is kept rather than cleared, so the
        // user can tap confirm again.
        if (review.cardReceiptOnly && SystemClock.elapsedRealtime() < review.confirmAfterElapsedMs) return
        // The review is cleared before the comparison, so a mismatch also discards it and payment
        // has to be started again.
        this.review.value = null
        // Lines are also compared against the live cart with their note cleared.
        val stillSame = review.items == state.value.cart &&
            review.items.map { it.copy(notes = null) } == cart.value.map { it.copy(notes = null) } &&
            review.source == sourceOrderId &&
            review.claim == internalPaymentClaim.value &&
            review.redeemed == loyaltyRedeemed.value &&
            review.userId == activeUser.value?.id &&
            review.orderType == orderType.value &&
            review.customerId == selectedCustomerId.value &&
            review.dining == diningLabel.value
        if (stillSame) executeSale(review.payments, review.internalApproved)
        else eventChannel.trySend(PosEvent.Message(tr("تغير الطلب؛ راجع البيانات ثم أعد الدفع")))
    }

    fun completeSale(payments: List<PaymentDraft>, internalApproved: Boolean = false) {
        if (completing.value || review.value != null) return
        // With CONFIRM_PAYMENT every sale goes through review; otherwise only users with
        // CONFIRM_CARD_PAYMENT who include a card payment with a positive amount get a card-only
        // review.
        val microtax = hasPermission(AppPermission.CONFIRM_PAYMENT)
        val cardOnly = !microtax && hasPermission(AppPermission.CONFIRM_CARD_PAYMENT) &&
            payments.any { it.method == PaymentMethod.CARD && it.amount.minor > 0 }
        val requiresConfirmation = microtax || cardOnly
        // An empty cart skips review entirely and goes straight to executeSale.
        if (!requiresConfirmation || cart.value.isEmpty()) {
            executeSale(payments, internalApproved)
            return
        }
        val session = activeUser.value
        // Card-only confirmations cannot be accepted during the first three seconds.
        review.value = PaymentReview(payments.toList(), internalApproved, state.value.cart.toList(), session?.id,
            orderType.value, selectedCustomerId.value, diningLabel.value, sourceOrderId, internalPaymentClaim.value,
            loyaltyRedeemed.value, cardReceiptOnly = cardOnly,
            confirmAfterElapsedMs = if (cardOnly) SystemClock.elapsedRealtime() + 3_000 else 0)
    }

    /**
     * Callers must pass internalApproved as true once the cashier has approved the claim, or the
     * sale is refused.
     */
    private fun executeSale(payments: List<PaymentDraft>, internalApproved: Boolean=false) {
        // An internal payment claim must be approved instead of collecting the amount again.
        if (internalPaymentClaim.value.isNotEmpty() && !internalApproved) {
            eventChannel.trySend(PosEvent.Message(tr("راجع إقرار التحصيل الداخلي واعتمده بدل تحصيل المبلغ مجددًا")))
            return
        }
        // Refuse a redemption if loyalty was turned off or the point value changed since
        // the redemption was chosen.
        if (loyaltyRedeemed.value > 0 && (!state.value.loyaltyConfig.isEnabled
                || redeemedPointValue != state.value.loyaltyConfig.pointValueMinor)) {
            // Clearing the redemption first means the next attempt starts without the stale
            // points.
            clearRedemption()
            eventChannel.trySend(PosEvent.Message(tr("أعد اختيار رصيد النقاط")))
            return
        }
        if (!ensurePermission(AppPermission.SELL) || !ensureOpenShift() || cart.value.isEmpty() ||
            completing.value
        ) {
            // This return sends no message of its own. An empty cart, or a sale already in
            // progress with completing set to true, is dropped, so a double tap cannot submit
            // twice.
            return
        }
        // A promotion on any line changes the total the redemption was chosen against:
        // clear the redemption and let the cashier review the total before paying again.
        if (loyaltyRedeemed.value > 0L && state.value.cart.any { it.promotionDiscountMinor > 0L }) {
            clearRedemption()
            eventChannel.trySend(PosEvent.Message(
                tr("تغير العرض؛ راجع الإجمالي ثم أعد الدفع")))
            return
        }
        // The flag is set before the payment check so overlapping calls see it; every early exit
        // below has to reset it.
        completing.value = true
        // The total and the saved lines come from this one snapshot, so cart edits made while the
        // save is suspended do not change what is stored.
        val snapshot = state.value.cart
        val total = Money(snapshot.sumOf { it.calculation.total.minor })
        val tendered = payments.sumOf { it.amount.minor }
        // For a total of 1500 minor units, payments of 1000 and 500 pass, while 1000 and 600 fail.
        // Payments of -100 and 1600 sum to 1500 but are rejected by the negative check.
        if (payments.isEmpty() || tendered != total.minor || payments.any { it.amount.minor < 0 }) {
            completing.value = false
            viewModelScope.launch {
                eventChannel.send(PosEvent.Message(tr("مجموع طرق الدفع لا يساوي إجمالي الفاتورة")))
            }
            return
        }
        // Zero entries pass the check but are not saved: cash 1500 with card 0 stores only the
        // cash payment.
        val nonZeroPayments = payments.filter { it.amount.minor > 0 }
        // The user id is read before launching, so the sale is recorded for the user at the time
        // of the tap.
        val userId = requireUser().id
        viewModelScope.launch {
            runCatching {
                repository.completeSale(
                    snapshot,
                    nonZeroPayments,
                    userId,
                    orderType.value,
                    selectedCustomerId.value,
                    redeemedMinor = loyaltyRedeemed.value,
                    diningLabel = diningLabel.value,
                    sourceOrderId = sourceOrderId,
                    internalPaymentClaim = internalPaymentClaim.value
                )
            }.onSuccess { result ->
                runCatching { sourceCompleted?.invoke() }
                // Order state is reset only after a successful save; on failure the cart stays for
                // a retry. The source callback runs inside runCatching, so an error there does not
                // skip this reset.
                sourceOrderId = null
                sourceCompleted = null
                internalPaymentClaim.value = ""
                cart.value = emptyList()
                resetOrderService()
                diningLabel.value = ""
                selectedCustomerId.value = null
                loyaltyRedeemed.value = 0
                // Queue the invoice for printing and report the print outcome.
                invoicePrinter.enqueueSale(result.invoiceId, userId, finished = ::reportSalePrint)
                eventChannel.send(
                    PosEvent.SaleCompleted(
                        result.invoiceId, result.invoiceNumber, result.total
                    )
                )
                // In phase two, schedule the fiscal dispatch; a failure here never undoes
                // the committed sale.
                fiscalIssuance?.runCatching {
                    // A null issuance skips this step, and errors from status or scheduleDispatch
                    // are swallowed.
                    if (status().mode == "PHASE_TWO") scheduleDispatch()
                }
            }.onFailure {
                // The cart and payments are kept, so the cashier can try again.
                eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر حفظ الفاتورة")))
            }
            // The flag is cleared after either outcome, which allows the next sale.
            completing.value = false
        }
    }

    /**
     * Reports print problems for a just-completed sale: the number of failed print jobs,
     * or the error when the whole print request failed.
     */
    private fun reportSalePrint(result: Result<List<PrintResult>>) {
        result
            .onSuccess { results ->
                val failures = results.count { it is PrintResult.Failure }
                // Only Failure results are counted, so three jobs with one failure report 1. A
                // list with no failures, or an empty list, shows nothing.
                if (failures > 0)
                    eventChannel.trySend(PosEvent.Message(
                        tr("حُفظت الفاتورة وتعذرت {0} مهمة طباعة", failures)
                    ))
            }
            .onFailure { error ->
                eventChannel.trySend(PosEvent.Message(
                    tr("حُفظت الفاتورة ولم تُطبع: {0}. أعد طباعتها من الفواتير السابقة",
                       error.message ?: tr("خطأ غير معروف"))
                ))
            }
    }


    fun savePrinterAppearance(printerId: String, language: String, layoutJson: String, saved: () -> Unit) {
        launchOperation(tr("تم حفظ تنسيق الطابعة")) {
            authorize(AppPermission.PRINTERS)
            repository.savePrinterAppearance(printerId, language, layoutJson, requireUser().id)
            // Runs only after the repository save returns, so an exception there skips the
            // callback.
            saved()
        }
    }

    fun reprintInvoice(invoiceId: String) = reprintWithLanguage(invoiceId, null)

    fun reprintInvoiceEnglish(invoiceId: String) = reprintWithLanguage(invoiceId, "EN")

    /**
     * A null language needs REPRINT, while "EN" needs PRINT_ENGLISH; no other value is passed
     * here.
     */
    private fun reprintWithLanguage(invoiceId: String, language: String?) {
        val permission =
            if (language == "EN") AppPermission.PRINT_ENGLISH
            else AppPermission.REPRINT
        // A denied check returns before any coroutine starts, so nothing is printed or sent.
        if (!ensurePermission(permission)) return

        viewModelScope.launch {
            runCatching {
                invoicePrinter.printSale(
                    invoiceId = invoiceId,
                    reprint = true,
                    userId = requireUser().id,
                    languageOverride = language
                )
            }.onSuccess {
                // If any result is a Failure, only the first one's message is shown; otherwise the
                // success text is shown.
                val failure = it.filterIsInstance<PrintResult.Failure>().firstOrNull()
                eventChannel.send(PosEvent.Message(failure?.message ?: tr("تمت إعادة الطباعة")))
            }.onFailure {
                eventChannel.send(PosEvent.Message(it.message ?: tr("تعذرت إعادة الطباعة")))
            }
        }
    }

    fun selectInvoice(invoiceId: String) {
        viewModelScope.launch {
            // On failure selectedSale keeps its previous value.
            runCatching { repository.saleDetails(invoiceId) }
                .onSuccess { selectedSale.value = it }
                .onFailure { eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر فتح الفاتورة"))) }
        }
    }

    /**
     * Not wrapped, so errors reach the suspending caller.
     */
    internal suspend fun returnableSale(id: String): ReturnableSale =
        repository.salesReturns.details(id, requireUser().id)

    internal suspend fun reviewSalesReturn(id: String, lines: List<ReturnLineRequest>): SalesReturnReview =
        repository.salesReturns.preview(id, lines, requireUser().id)


    internal suspend fun saveSalesReturn(
        id: String,
        invoice: String,
        lines: List<ReturnLineRequest>,
        reason: String,
        hash: String
    ): SalesReturnEntity {
        val userId = requireUser().id
        val saved = repository.salesReturns.post(id, invoice, lines, reason, hash, userId)
        // Reloads the invoice after posting so the held sale reflects the new return.
        selectedSale.value = repository.saleDetails(invoice)
        // A dispatch failure is swallowed so it cannot stop printing or the return of the saved
        // entity.
        try { fiscalIssuance?.scheduleDispatch() } catch (_: Throwable) { }
        // A failed print does not undo the saved return; the user is told it can be reprinted.
        val printResults = try { invoicePrinter.printSalesReturn(saved.id, userId) } catch (_: Throwable) { null }
        // The message is sent when printing threw (null) or when any result is a Failure.
        if (printResults?.none { it is PrintResult.Failure } != true) {
            eventChannel.send(PosEvent.Message(tr("المرتجع محفوظ؛ تعذرت الطباعة ويمكن إعادتها من سجل المرتجع")))
        }
        return saved
    }

    internal fun reprintSalesReturn(id: String) = launchOperation(tr("تم إرسال المرتجع للطابعة")) {
        authorize(AppPermission.REPRINT)
        // The first Failure becomes an IllegalStateException carrying its message through error.
        invoicePrinter.printSalesReturn(id, requireUser().id, true)
            .filterIsInstance<PrintResult.Failure>().firstOrNull()?.let { failure ->
                error(failure.message)
            }
    }

    fun refundInvoice(invoiceId: String) {
        viewModelScope.launch {
            // The permission check, refund and reload share one runCatching, so an exception at
            // any step skips the later steps and goes to onFailure. The details are read only
            // after the refund call returns.
            runCatching {
                authorize(AppPermission.REFUND)
                repository.refundSale(invoiceId, requireUser().id)
                repository.saleDetails(invoiceId)
            }.onSuccess { details ->
                selectedSale.value = details
                eventChannel.send(PosEvent.Message(tr("تم تنفيذ المرتجع وإعادة المخزون")))
                // Credit-note printing and fiscal dispatch run only when the fiscal mode is
                // anything other than NORMAL. Errors in this block never reach onFailure, because
                // onSuccess runs outside the runCatching.
                if (details.invoice.fiscalMode != "NORMAL") {
                    val printResult = runCatching { invoicePrinter.printCreditNote(invoiceId, requireUser().id) }
                    // A thrown error or any failed print job counts as a failed credit-note print.
                    if (printResult.isFailure ||
                        printResult.getOrNull().orEmpty().any { it is PrintResult.Failure }
                    ) {
                        eventChannel.send(PosEvent.Message(tr("صدر الإشعار الدائن وتعذرت طباعته")))
                    }
                    val fiscalIssuance = this@PosViewModel.fiscalIssuance
                    if (fiscalIssuance != null) {
                        runCatching {
                            val status = fiscalIssuance.status()
                            // Dispatch is scheduled only when the status mode is PHASE_TWO. A
                            // throw from status or scheduleDispatch is absorbed by the enclosing
                            // runCatching, and no message is sent for it.
                            if (status.mode == "PHASE_TWO") {
                                fiscalIssuance.scheduleDispatch()
                            }
                        }
                    }
                }
            }.onFailure {
                // Falls back to a generic translated message when the exception carries no
                // message.
                eventChannel.send(PosEvent.Message(it.message ?: tr("تعذر إكمال العملية")))
            }
        }
    }

    fun createUser(
        username: String,
        displayName: String,
        password: String,
        role: String,
        permissions: Set<AppPermission>,
    ) {
        // authorize runs before operations.createUser inside the same block, so if authorize
        // throws, no user is created.
        launchOperation(tr("تم إنشاء المستخدم")) {
            authorize(AppPermission.USERS)
            operations.createUser(
                username,
                displayName,
                password.toCharArray(),
                role,
                permissions,
                requireUser().id,
            )
        }
    }

    fun updateUserAccess(
        userId: String,
        role: String,
        permissions: Set<AppPermission>,
        isActive: Boolean,
    ) {
        launchOperation(tr("تم تحديث الصلاحيات")) {
            authorize(AppPermission.USERS)
            operations.updateUserAccess(userId, role, permissions, isActive, requireUser().id)
            // Keep the signed-in user in step when their own access was changed.
            activeUser.value?.takeIf { it.id == userId }?.let { user ->
                activeUser.value = user.copy(
                    role = role,
                    permissionsCsv = AccessControl.serialize(permissions),
                    isActive = isActive,
                )
            }
        }
    }


    /**
     * The permission check runs first, so a user without USERS permission fails before the
     * repository is called. The active user's id goes along as the acting user.
     */
    fun resetUserPassword(userId: String, password: String) = launchOperation(tr("\u062a\u0645 \u062a\u063a\u064a\u064a\u0631 \u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631")) {
        authorize(AppPermission.USERS)
        operations.resetUserPassword(userId, password.toCharArray(), requireUser().id)
    }

    /**
     * checkNotNull throws IllegalStateException with the translated message when no user is signed
     * in.
     */
    private fun requireUser(): UserEntity = checkNotNull(activeUser.value) { tr("\u0627\u0646\u062a\u0647\u062a \u062c\u0644\u0633\u0629 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645") }

    private fun authorize(permission: AppPermission) {
        // Throws IllegalStateException, with permission.label filling the {0} placeholder.
        check(hasPermission(permission)) { tr("\u0644\u064a\u0633 \u0644\u062f\u064a\u0643 \u0635\u0644\u0627\u062d\u064a\u0629: {0}", permission.label) }
    }

    private fun ensureOpenShift(): Boolean {
        // The status match is exact. For example, active user u1 with a shift (u1, "OPEN") passes.
        // If u1 has only (u1, "CLOSED"), the check fails and OpenShiftRequired is emitted.
        val ok = managementState.value.shifts.any { it.userId == activeUser.value?.id && it.status == "OPEN" }
        if (!ok) eventChannel.trySend(PosEvent.OpenShiftRequired)
        return ok
    }

    private fun ensurePermission(permission: AppPermission): Boolean {
        if (hasPermission(permission)) return true
        // Uses send inside a coroutine, which suspends if the buffer is full, unlike trySend in
        // ensureOpenShift. false returns before the message is delivered.
        viewModelScope.launch { eventChannel.send(PosEvent.Message(tr("\u0644\u064a\u0633 \u0644\u062f\u064a\u0643 \u0635\u0644\u0627\u062d\u064a\u0629: {0}", permission.label))) }
        return false
    }

    private data class SettingsBundle(
        val tax: TaxConfigEntity,
        val loyalty: LoyaltyConfigEntity,
        val company: CompanyProfileEntity,
        val report: ClosingReportConfigEntity
    )

    class Factory(
        private val repository: PosRepository,
        private val operations: OperationsRepository,
        private val invoicePrinter: InvoicePrinter,
        private val backupService: BackupService,
        private val closingReportService: ClosingReportService,
        private val fiscalIssuance: FiscalIssuance? = null,
        private val productsCopy: ProductsCopyService? = null
    ) : ViewModelProvider.Factory {
        /**
         * Always returns a PosViewModel whatever modelClass asks for. A request for another class
         * fails with ClassCastException at the caller.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PosViewModel(repository, operations, invoicePrinter, backupService, closingReportService, fiscalIssuance, productsCopy) as T
    }
}
