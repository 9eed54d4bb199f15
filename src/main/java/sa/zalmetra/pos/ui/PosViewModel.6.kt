/*
 * Handles point-of-sale product actions for the UI: it scans a code into the cart, and it adds,
 * reorders, edits or changes the availability of catalog products. A scan returns a
 * BarcodeScanFeedback straight away and may also push a message on the event channel. Catalog
 * edits run in viewModelScope and report their outcome as messages. The cart and optionsItem flows
 * are shared state: a pending options selection blocks further scans, and the cart is compared
 * before and after an add to tell whether the add took effect.
 */
package sa.zalmetra.pos.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.BarcodeValue
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

class PosViewModel : ViewModel() {
    private var barcodePreferences: SharedPreferences? = null
    private val repository: PosRepository
    private val cart = MutableStateFlow<List<CartItem>>(emptyList())
    private val optionsItem = MutableStateFlow<CartItem?>(null)
    private val eventChannel = Channel<PosEvent>(Channel.BUFFERED)
    private val state: StateFlow<PosUiState>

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
                    productIdToFocus = product.id,
                )
                cart.value != cartBeforeAdd -> BarcodeScanFeedback(
                    message = tr("تمت إضافة الصنف: {0}", product.nameAr),
                    productIdToFocus = product.id,
                )
                else -> BarcodeScanFeedback(tr("لم يُضف الصنف؛ تحقق من المناوبة وحالة الطلب وصلاحية البيع"))
            }
        }
        val message = tr(
            if (matchingProducts.isEmpty()) "لم يُعثر على صنف بهذا الباركود"
            else "الباركود يطابق أكثر من صنف؛ اختر الصنف الصحيح",
        )
        eventChannel.trySend(PosEvent.Message(message))
        // Only these no-match and multi-match outcomes pass keepScannerOpen = true.
        return BarcodeScanFeedback(message, keepScannerOpen = true)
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
            priceMinor = priceMinor,
            reorderLevelMilli = reorderLevelMilli,
            isActive = isActive,
            imageUri = imageUri,
            actorUserId = requireUser().id,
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
}
