/*
 * Holds the point-of-sale screen's state and actions and turns repository flows into `StateFlow`s
 * the UI observes. The cart, catalog filters and order options are merged in stages into one
 * `PosUiState`. Cart prices in that state are recomputed from active promotions, and a clock ticks
 * whenever a promotion starts or ends. A separate chain of combines builds `ManagementUiState`
 * from operations and repository data. Actions run in `viewModelScope` and report their outcome as
 * one-shot `PosEvent`s through a buffered channel.
 */
package sa.zalmetra.pos.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.backup.ProductsCopyService
import sa.zalmetra.pos.data.CustomerEntity
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.OrdinaryCreditBalance
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.ReportDeliveryEntity
import sa.zalmetra.pos.data.SaleDetails
import sa.zalmetra.pos.data.ShiftVarianceRow
import sa.zalmetra.pos.data.ShiftVarianceSettlement
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.reporting.ClosingReportService
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.OfflinePasswordRecovery
import sa.zalmetra.pos.security.SavedSession
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

/**
 * يجمع بين إدارة السلة وحالة التطبيق وعمليات الحفظ.
 */
class PosViewModel(
    private val repository: PosRepository,
    private val operations: OperationsRepository,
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
    private var serviceChosenManually = false
    private var sourceCompleted: (() -> Unit)? = null
    private var sourceOrderId: String? = null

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
            val approved = runCatching {
                operations.shiftVariances.approve(shiftId, channel, treatment, accountId, reason)
            }.onSuccess {
                // `trySend` never suspends; if the buffered channel is full, the message is
                // dropped rather than blocking the approval.
                eventChannel.trySend(PosEvent(tr("تم اعتماد معالجة فرق الوردية")))
            }.onFailure {
                eventChannel.trySend(
                    PosEvent(tr("تعذر اعتماد معالجة الفرق. تحقق من البيانات ثم أعد المحاولة.")),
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

    private val activeUser = MutableStateFlow<UserEntity?>(null)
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

    private val authenticating = MutableStateFlow(false)
    val isAuthenticating: StateFlow<Boolean> = authenticating
    var savedSession: SavedSession? = null
        private set
    var passwordRecovery: OfflinePasswordRecovery? = null
        private set

    private val cart = MutableStateFlow<List<CartItem>>(emptyList())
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
    private var serviceTypesJson = ""
    /**
     * Only the two supported defaults are accepted: a saved value such as `DELIVERY` falls back to
     * `TAKEAWAY`.
     */
    private val orderType = MutableStateFlow(
        SalePreferences.defaultOrderType.takeIf { it in listOf("DINE_IN", "TAKEAWAY") } ?: "TAKEAWAY",
    )
    private val diningLabel = MutableStateFlow("")
    private val internalPaymentClaim = MutableStateFlow("")
    private val selectedCustomerId = MutableStateFlow<String?>(null)
    private val loyaltyRedeemed = MutableStateFlow(0L)
    private val completing = MutableStateFlow(false)
    private val selectedSale = MutableStateFlow<SaleDetails?>(null)
    val selectedSaleDetails: StateFlow<SaleDetails?> = selectedSale
    /**
     * Because of `receiveAsFlow`, each event is delivered to exactly one collector and is not
     * replayed to later collectors.
     */
    private val eventChannel = Channel<PosEvent>(Channel.BUFFERED)
    val events: Flow<PosEvent> = eventChannel.receiveAsFlow()

    // دمج على مراحل: kotlinx.combine يدعم خمسة مصادر فقط.
    private val catalogState = combine(repository.categories, repository.products, cart, query, selectedCategory) {
            // The category filter is applied first and then the search text; a null category keeps
            // every product. For example, category `c1` with search `tea` yields only `c1`
            // products that match `tea`.
            categories, products, currentCart, searchText, category ->
        val categorized = if (category == null) products else products.filter { it.categoryId == category }
        PosUiState(
            categories = categories,
            products = categorized.filter { it.matches(searchText) },
            cart = currentCart,
        )
    }
    /**
     * Packs the three order values into a `Triple`, which lets the next combine take four sources.
     */
    private val orderState = combine(orderType, selectedCustomerId, loyaltyRedeemed) { orderValue, customerId, redeemedPoints ->
        Triple(orderValue, customerId, redeemedPoints)
    }

    private val coreState = combine(catalogState, orderState, diningLabel, internalPaymentClaim) {
            catalog, order, label, payment ->
        catalog.copy(
            orderType = order.first,
            selectedCustomerId = order.second,
            loyaltyPointsRedeemed = order.third,
            diningTableLabel = label,
            internalPaymentClaim = payment,
        )
    }

    // يصدر وقتاً جديداً عند كل لحظة يتغير فيها سريان أحد العروض.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val pricingClock = repository.promotions.flatMapLatest { periods ->
        flow {
            // Emits once immediately, then sleeps until each distinct future re-evaluation instant
            // in ascending order and emits again. For instants [now+10s, now+5s, now+10s], it
            // emits at now, now+5s and now+10s; instants already in the past emit at once.
            // `flatMapLatest` cancels the pending wait whenever the promotion list changes.
            emit(System.currentTimeMillis())
            periods.mapNotNull { it.reevaluationInstant() }.distinct().sorted().forEach { instant ->
                val wait = instant - System.currentTimeMillis()
                if (wait > 0L) delay(wait)
                emit(System.currentTimeMillis())
            }
        }
    }

    // تعيد تسعير السلة حسب العروض السارية ولا تثق بسعر مخزن قديم داخل السلة.
    private val pricedState = combine(coreState, repository.promotions, repository.loyaltyConfig, pricingClock) { current, promotions, loyaltyConfig, _ ->
        val now = System.currentTimeMillis()
        // The product is looked up first in the filtered list and then in every category, so a
        // line stays priced even when search or category hides its product. A line with no
        // matching product keeps its stored prices.
        val pricedCart = current.cart.map { item ->
            val product = current.products.firstOrNull { it.id == item.productId } ?: current.categories.flatMap { category ->
                category.products
            }.firstOrNull { it.id == item.productId }
            if (product == null) item else {
                // The line quantity is passed in, so quantity-based offers are evaluated for the
                // whole line.
                val priced = promotions.bestPriceForProduct(product, item.quantity, now).offerApplied
                item.copy(
                    unitPriceHalalas = priced.unitPrice.offeredUnitPriceHalalas,
                    originalUnitPriceHalalas = priced.unitPrice.originalUnitPriceHalalas,
                )
            }
        }
        current.copy(cart = pricedCart, loyaltyConfig = loyaltyConfig)
    }

    /**
     * Because `combine` reuses the latest priced state, a change to the busy flag does not trigger
     * repricing.
     */
    val state: StateFlow<PosUiState> = combine(pricedState, completing) { pricedState, busy ->
        pricedState.copy(completing = busy)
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
    private val managementWithReturns = combine(
        managementCore, operations.purchaseReturnRows, repository.salesReturns.rows,
    ) { state, purchaseReturns, salesReturns -> state.copy(purchaseReturns = purchaseReturns, salesReturns = salesReturns) }
    private val managementWithVouchers = combine(managementWithReturns, operations.vouchers) { state, vouchers -> state.copy(vouchers = vouchers) }
    private val managementWithUsers = combine(managementWithVouchers, operations.users) { state, users -> state.copy(users = users) }
    private val managementWithPrinting = combine(managementWithUsers, repository.printRoutes) { state, routes -> state.copy(printRoutes = routes) }
    /**
     * Groups the four configuration flows into one value so they occupy a single slot in the next
     * combine.
     */
    private val settingsState = combine(
        repository.taxConfig,
        repository.loyaltyConfig,
        repository.companyProfile,
        operations.closingReportConfig,
    ) { tax, loyalty, company, reports -> SettingsBundle(tax, loyalty, company, reports) }
    private val managementWithSettings = combine(managementWithPrinting, settingsState) { state, settings ->
        state.copy(
            taxConfig = settings.tax,
            loyaltyConfig = settings.loyalty,
            companyProfile = settings.company,
            closingReportConfig = settings.reports,
        )
    }
    /**
     * `catalogProducts` includes archived items and is sorted by `nameAr` using Arabic collation.
     * `activeCatalogProducts` comes only from the products listed under categories.
     */
    private val managementData = combine(
        managementWithSettings, repository.recentInvoices, repository.printers, repository.categories, repository.catalogWithArchived,
    ) { state, invoices, printers, categories, catalog ->
        state.copy(
            invoices = invoices,
            printers = printers,
            categories = categories,
            catalogProducts = catalog.sortedWith(compareBy(Collator.getInstance(Locale.forLanguageTag("ar"))) { it.nameAr }),
            activeCatalogProducts = categories.flatMap { category -> category.products },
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
    ) { state, profit, productSales, fiscalProtection -> state.copy(grossProfitMinor = profit, productSales = productSales, fiscalProtection = fiscalProtection) }.stateIn(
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
     * Writable only inside this class; observers get a read-only view, and null means no payment
     * review is open.
     */
    private val review = MutableStateFlow<PaymentReview?>(null)
    val paymentReview: StateFlow<PaymentReview?> = review

}
