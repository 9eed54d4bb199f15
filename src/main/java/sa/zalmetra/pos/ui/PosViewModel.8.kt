/*
 * Holds point-of-sale screen state and turns user actions into repository calls. The cart, the
 * selected customer, the redeemed loyalty amount and a completing flag live in state flows, and
 * loyalty redemption reads them to work out an invoice discount. Each management action runs
 * inside launchOperation with a success message. It calls authorize with a permission before it
 * hands the work to PosRepository or OperationsRepository, usually passing the acting user's id.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository,
    private val operations: OperationsRepository
) : ViewModel() {

    private val cart = MutableStateFlow<List<CartItem>>(emptyList())
    /**
     * Starts on "cash-customer", which redeemCustomerPoints refuses to redeem points for.
     */
    private val selectedCustomerId = MutableStateFlow("cash-customer")
    /**
     * Stores the discount in minor currency units, not a count of points.
     */
    private val loyaltyRedeemed = MutableStateFlow(0L)
    private val completing = MutableStateFlow(false)
    private var redeemedPointValue: Long = 0L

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
            .coerceAtMost(ui.subtotal / config.pointValueMinor)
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
        operations.setSupplierTaxNumber(id, taxNumber, requireUser().id)
    }

    /**
     * The opening cash is given in minor units and is recorded against the current user.
     */
    fun openShift(openingCashMinor: Long) = launchOperation(tr("تم فتح المناوبة")) {
        authorize(sa.zalmetra.pos.security.AppPermission.SHIFTS)
        operations.openShift(requireUser().id, openingCashMinor)
    }

}
