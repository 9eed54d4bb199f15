/*
 * Holds the point-of-sale screen state (cart, selected customer, redeemed loyalty amount and a
 * completion flag) in state flows, and sends user-facing messages through a buffered event
 * channel. Settings, stock and customer actions each check a permission first, then call a
 * repository, passing the current user's id where needed. An invoice discount is spread across the
 * cart lines and clears any loyalty redemption.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.CompanyProfileEntity
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.InvoiceDiscount
import sa.zalmetra.pos.fiscal.FiscalMath
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    private val operations: OperationsRepository
) : ViewModel() {
    private val cart = MutableStateFlow<List<CartItem>>(emptyList())
    private val selectedCustomerId = MutableStateFlow<String?>(null)
    private val loyaltyRedeemed = MutableStateFlow(0L)
    private val completing = MutableStateFlow(false)
    /**
     * The buffer lets non-suspending code queue messages with trySend, while coroutines use send.
     */
    private val eventChannel = Channel<PosEvent>(Channel.BUFFERED)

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

        val subtotal = FiscalMath.sum(currentCart.map { it.calculation.gross })
        // Valid amounts run from zero to the summed line gross. For example, lines of 3000 and
        // 2000 give a subtotal of 5000, so 6000 is dropped without a message.
        if (amountMinor < 0L || amountMinor > subtotal || currentCart.isEmpty() || subtotal == 0L) return
        loyaltyRedeemed.value = 0L

        // The whole list is replaced in one assignment, so collectors see a single update.
        cart.value = InvoiceDiscount.distribute(currentCart, amountMinor)
    }


}
