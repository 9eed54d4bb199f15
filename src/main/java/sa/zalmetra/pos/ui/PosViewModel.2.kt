/*
 * Holds the point-of-sale screen's state in MutableStateFlows and changes it through user actions:
 * editing cart lines and their options, choosing order type, dining location, customer and
 * category, and maintaining the catalog. Cart edits run synchronously and stop early when the cart
 * is locked, permission or an open shift is missing, or completion is in progress. Catalog and
 * reset actions run inside launchOperation with a message and check authorization before calling
 * the repository. Any order type other than DINE_IN clears the dining label, and loyalty
 * redemption is cleared or capped whenever the customer or the cart discounts change.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import kotlin.math.min
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.SaleDetails
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.ProductChoice
import sa.zalmetra.shared.ProductOptions
import sa.zalmetra.shared.ServiceTypes
import sa.zalmetra.shared.tr

class PosViewModel(
    private val repository: PosRepository
) : ViewModel() {
    internal val cart = MutableStateFlow<List<CartItem>>(emptyList())
    private val optionsItem = MutableStateFlow<CartItem?>(null)
    /**
     * Key of the cart line being reopened for options; confirmOptions drops that line before
     * adding the edited one.
     */
    private var optionsEditingKey: String? = null
    private val query = MutableStateFlow("")
    private val selectedCategory = MutableStateFlow<String?>(null)
    internal var serviceTypesJson: String? = null
    internal val orderType = MutableStateFlow("TAKEAWAY")
    /**
     * Set true only by selectOrderType and false whenever the preferred type is applied.
     */
    internal var serviceChosenManually: Boolean = false
    private val diningLabel = MutableStateFlow("")
    internal var sourceOrderId: String? = null
    private val selectedCustomerId = MutableStateFlow<String?>(null)
    /**
     * Kept no larger than the sum of the cart's line discounts by confirmOptions.
     */
    private val loyaltyRedeemed = MutableStateFlow(0L)
    private val completing = MutableStateFlow(false)
    private val selectedSale = MutableStateFlow<SaleDetails?>(null)

    val selectedSaleDetails: StateFlow<SaleDetails?>

    val events: Flow<PosEvent>

    val state: StateFlow<PosUiState>

    val managementState: StateFlow<ManagementUiState>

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
            discountMinor = min(item.discountMinor, updated.calculation.gross)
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
}
