/*
 * Holds the point-of-sale cart and the actions that change it, exposing the active user, cart
 * lines and order type as state flows and sending user-facing messages through a buffered event
 * channel. Most edits first pass the lock, permission and in-progress-completion guards, then
 * replace the cart list whole rather than mutating it. Importing a menu order fills an empty cart
 * and records the source id, completion callback and any carried payment claim; logout and
 * clearCart reset those together. Any edit that changes line pricing first undoes loyalty
 * redemption.
 */
package sa.zalmetra.pos.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.pos.security.SavedSession
import sa.zalmetra.shared.OfferPricing
import sa.zalmetra.shared.ProductOptions
import sa.zalmetra.shared.tr

class PosViewModel(private val repository: PosRepository) : ViewModel() {
    val activeUser = MutableStateFlow<UserEntity?>(null)
    val cart = MutableStateFlow<List<CartItem>>(emptyList())
    /**
     * Line parked while its option groups are prompted for; optionsEditingKey is set to null when
     * a newly added product opens the prompt.
     */
    private val optionsItem = MutableStateFlow<CartItem?>(null)
    private var optionsEditingKey: String? = null
    var sourceOrderId: String? = null
    /**
     * JSON text of a carried payment claim, or an empty string when there is none.
     */
    private val internalPaymentClaim = MutableStateFlow("")
    private var sourceCompleted: (() -> Unit)? = null
    val orderType = MutableStateFlow("")
    private val diningLabel = MutableStateFlow("")
    private val selectedCustomerId = MutableStateFlow<String?>(null)
    private val loyaltyRedeemed = MutableStateFlow(0L)
    /**
     * While true, cart edits return without effect.
     */
    private val completing = MutableStateFlow(false)
    /**
     * trySend on this buffered channel fails instead of suspending when the buffer is full.
     */
    val eventChannel = Channel<PosEvent>(Channel.BUFFERED)

    var savedSession: SavedSession? = null
    var serviceChosenManually: Boolean = false

    /**
     * Source-order state is cleared with the cart and user so the next user does not inherit an
     * imported order's callback or claim.
     */
    fun logout() {
        sourceOrderId = null; internalPaymentClaim.value = ""; sourceCompleted = null
        closeOptions(); savedSession?.clear(); cart.value = emptyList(); activeUser.value = null
    }

    fun importMenuOrder(order: org.json.JSONObject, completed: () -> Unit = {}, accepted: () -> Unit) = launchOperation(tr("تم نقل طلب المنيو للسلة؛ راجع الطلب قبل السداد")) {
        authorize(AppPermission.SELL); check(ensureOpenShift()) { tr("افتح مناوبة أول\u064bا") }
        require(cart.value.isEmpty()) { tr("السلة الحالية غير فارغة؛ أكملها أول\u064bا") }
        // completed() sits inside the lazy message, so it runs only when the order already has an
        // invoice.
        check(!repository.hasSourceOrder(order.getString("id"))) { completed(); tr("صدرت فاتورة لهذا الطلب بالفعل") }
        val lines = order.getJSONArray("items"); val catalog = repository.getProducts().first()
        val promotions = repository.getPromotions().first()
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
            require(CartItem(product, selectedOptions = options, offerQuote = quote).calculation.total.minor == item.getLong("price")) { tr("تغير سعر صنف؛ راجع الطلب يدوي\u064bا") }
            // Quantities are kept in thousandths, so an ordered quantity of 2 becomes 2000.
            add(CartItem(product, item.getLong("quantity") * 1000, note = tr("طلب منيو {0} • {1}", order.optString("table"), order.optString("notes")).take(600),
                selectedOptions = options, offerQuote = quote))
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
        cart.value = cart.value.map { it.copy(loyaltyDiscountMinor = 0L) }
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
            else it.copy(loyaltyDiscountMinor = 0L, complimentary = !it.complimentary, saleUnitOverrideMinor = null)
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
                loyaltyDiscountMinor = 0L, offerQuote = null, complimentary = false,
                saleUnitOverrideMinor = if (minor != null && minor != it.catalogUnitPriceMinor) minor else null,
            )
        }
    }

    fun setItemNote(productId: String, note: String) {
        if (!ensurePermission(AppPermission.SELL) || completing.value) return
        // Trimmed and capped at 500 characters; a blank note becomes null.
        cart.value = cart.value.map { if (it.key == productId) it.copy(note = note.trim().take(500).ifBlank { null }) else it }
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

}
