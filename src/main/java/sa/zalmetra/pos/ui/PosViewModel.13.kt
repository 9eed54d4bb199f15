/*
 * Holds the point-of-sale screen state by merging repository flows with local cart, customer,
 * loyalty and payment flows into one PosUiState, and turns user actions into account registration,
 * cart changes and sales. Cart edits are refused while an internal payment claim is held, while a
 * sale is completing, or without the sell permission. Depending on the user's permissions, a sale
 * either runs at once or is first stored as a PaymentReview snapshot, which confirmPaymentReview
 * compares with the live flows before executing. User-facing messages go out through a buffered
 * event channel.
 */
package sa.zalmetra.pos.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.absoluteValue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.PaymentDraft
import sa.zalmetra.pos.domain.PaymentMethod
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    private val operations: OperationsRepository,
) : ViewModel() {
    val activeUser = MutableStateFlow<UserEntity?>(null)
    val authenticating = MutableStateFlow(false)
    val cart = MutableStateFlow<List<CartItem>>(emptyList())
    val orderType = MutableStateFlow("Dine-in")
    private val diningLabel = MutableStateFlow("No Service")
    /**
     * A JSON text with "method" and "amount" keys; a blank value means no claim is held, and any
     * other value locks the cart.
     */
    private val internalPaymentClaim = MutableStateFlow("")
    private val selectedCustomerId = MutableStateFlow(Customers.Me)
    /**
     * The requested loyalty redemption in minor units; state clamps it to the allowed maximum
     * rather than trusting this value.
     */
    private val loyaltyRedeemed = MutableStateFlow(0L)
    private val completing = MutableStateFlow(false)
    /**
     * Captured into each PaymentReview so that a change of source order invalidates a pending
     * confirmation.
     */
    private var sourceOrderId: String? = null
    /**
     * Buffered so that trySend from non-suspending code usually succeeds; when the buffer is full,
     * trySend drops the message instead of suspending.
     */
    private val eventChannel = Channel<PosEvent>(Channel.BUFFERED)
    /**
     * combine accepts at most five flows, so the inputs are grouped into three nested combines;
     * Eagerly keeps state current even before the UI collects it, starting from the default
     * PosUiState().
     */
    val state: StateFlow<PosUiState> = combine(
        combine(
            repository.branches,
            repository.devices,
            cart,
            orderType,
            combine(diningLabel, selectedCustomerId) { dining, customer -> dining to customer },
        ) { branches, devices, items, selectedType, diningAndCustomer ->
            PosBase(
                branches = branches,
                devices = devices,
                cart = items,
                orderType = selectedType,
                diningLabel = diningAndCustomer.first,
                selectedCustomerId = diningAndCustomer.second,
            )
        },
        combine(
            repository.customers,
            combine(repository.recommendations, repository.yearRevenue, repository.availableLoyaltyPoints) { suggestions, year, points ->
                Triple(suggestions, year, points)
            },
            combine(repository.hasMicrotaxSetup, repository.displayTenant) { micro, tenant -> micro to tenant },
        ) { customers, loyalty, tax ->
            PosCatalog(customers, loyalty.first, loyalty.second, loyalty.third, tax.first, tax.second)
        },
        combine(
            loyaltyRedeemed,
            activeUser,
            completing,
        ) { redeemed, user, isCompleting ->
            Triple(redeemed, user, isCompleting)
        },
    ) { foundation, catalog, controls ->
        val selectedCustomer = catalog.customers.customersWith(Customers.Walk)
            .firstOrNull { it.id == foundation.selectedCustomerId } ?: catalog.customers.first()
        // Customers.Walk, Customers.Phone and Customers.Email earn loyalty at 10 percent of the
        // net amount, and every other customer earns at 15 percent.
        val rate = when (selectedCustomer.id) {
            Customers.Walk, Customers.Phone, Customers.Email -> 0.10
            else -> 0.15
        }
        val gross = foundation.cart.fold(0L) { sum, item -> sum + item.gross }
        val discount = foundation.cart.fold(0L) { sum, item -> sum + item.discountMinor }
        val pointValue = Money(1250)
        // Redemption is capped at 30 percent of the discounted amount and rounded down to whole
        // points: gross 10000 and discount 1000 give 9000 * 30 / 100 = 2700, then 2700 / 1250 = 2
        // points, so the cap is 2500.
        val maximumRedeemable = if (pointValue.minor == 0L) 0L else
            (((gross - discount) * 30 / 100) / pointValue.minor) * pointValue.minor
        val redeemed = controls.first.coerceIn(0L, maximumRedeemable)
        // Continuing the example with 2500 redeemed: 9000 - 2500 = 6500 before tax, tax is 6500 *
        // 15 / 100 = 975, and the total is 7475; integer division truncates any fractional minor
        // unit.
        val beforeTax = (gross - discount - redeemed).coerceAtLeast(0L)
        val tax = beforeTax * 15 / 100
        PosUiState(
            branches = foundation.branches,
            devices = foundation.devices,
            customers = catalog.customers,
            selectedCustomer = selectedCustomer,
            cart = foundation.cart,
            recommendations = catalog.recommendations,
            orderType = foundation.orderType,
            dining = foundation.diningLabel,
            microtax = catalog.microtax,
            tenant = catalog.tenant,
            activeUser = controls.second,
            loyaltyPointValue = pointValue,
            maximumLoyaltyDiscount = Money(maximumRedeemable),
            loyaltyDiscount = Money(redeemed),
            loyaltyPointsAvailable = catalog.loyaltyPoints,
            isCompleting = controls.third,
            yearRevenue = catalog.yearRevenue,
            cardLast4 = selectedCustomer.id.hashCode().absoluteValue.toString().padStart(4, '7').takeLast(4),
            loyaltyPoints = (redeemed / pointValue.minor).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            subtotal = Money((gross - discount - redeemed).coerceAtLeast(0L)),
            tax = Money(tax),
            total = Money(beforeTax + tax),
            loyaltyBalanceBeforeEarning = Money(catalog.loyaltyPoints * pointValue.minor),
            loyaltyEarned = Money(((gross - discount - redeemed).coerceAtLeast(0L) * rate).toLong()),
            loyaltyBalanceAfterEarning = Money(catalog.loyaltyPoints * pointValue.minor +
                ((gross - discount - redeemed).coerceAtLeast(0L) * rate).toLong()),
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, PosUiState())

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

    private fun internalCartLocked(): Boolean {
        if (internalPaymentClaim.value.isBlank()) return false
        // Every refused cart edit posts this notice, so a user who taps repeatedly sees it each
        // time.
        eventChannel.trySend(PosEvent.Message(tr("طلب محصل: اعتمده كما وصل. لتغييره أعد مراجعته مع الموظف قبل إنشاء طلب بديل.")))
        return true
    }

    /**
     * A non-null value is a pending confirmation; completeSale ignores new requests until it is
     * confirmed or cancelled.
     */
    private val review = MutableStateFlow<PaymentReview?>(null)

    val paymentReview: StateFlow<PaymentReview?> = review.asStateFlow()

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
            review.items.map { it.copy(note = null) } == cart.value.map { it.copy(note = null) } &&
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
}
