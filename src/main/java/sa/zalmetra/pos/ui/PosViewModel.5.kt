/*
 * Each product operation checks access first, runs the repository write on the IO dispatcher, and
 * posts a PosEvent.Message to eventChannel only after that write returns. The barcode variants add
 * two checks: the user must hold at least one barcode permission, and barcodePreferences must
 * enable barcodes.
 */
package sa.zalmetra.pos.ui

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.tr

// Product creation and update flows: check permissions, validate barcode access, run the
// repository work on the IO dispatcher and report the result as an event.
class PosViewModel(
    private val repository: PosRepository,
    val eventChannel: Channel<PosEvent>
) : ViewModel() {

    /**
     * Read only by the barcode flag checks, which fail while this is null.
     */
    private var barcodePreferences: SharedPreferences? = null

    suspend fun createProduct(name: String, costMinor: Long, priceMinor: Long, imageUri: String?, categoryId: String, nameEn: String) {
        // trySend does not suspend, so a message the channel cannot accept is dropped. An
        // exception from addProduct skips the message.
        authorize(AppPermission.PRODUCTS); withContext(Dispatchers.IO) { repository.addProduct(name, costMinor, priceMinor, imageUri, categoryId, nameEn) }; eventChannel.trySend(PosEvent.Message(tr("تمت إضافة الصنف")))
    }
    suspend fun createProductWithBarcode(name: String, cost: Long, price: Long, image: String?, category: String, english: String, barcode: String?) {
        authorize(AppPermission.PRODUCTS)
        require(hasPermission(AppPermission.BARCODE_ENTRY) || hasPermission(AppPermission.BARCODE_CAMERA)) { tr("لا تملك صلاحية الباركود") }
        // Passes only when the preferences exist and hold true under barcode_enabled, and a
        // missing key reads as false. A failed require throws IllegalArgumentException before any
        // write.
        require(barcodePreferences?.getBoolean("barcode_enabled", false) == true) { tr("الباركود غير مفعل") }
        withContext(Dispatchers.IO) { repository.addProduct(name, cost, price, image, category, english, barcode) }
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
}
