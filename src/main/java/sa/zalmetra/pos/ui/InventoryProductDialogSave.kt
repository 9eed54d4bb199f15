/*
 * Saves an edited product from the inventory dialog by persisting the photo first, then running
 * either the barcode-aware callback or the plain save with the form values. The dialog closes only
 * after the save returns, any failure becomes the error text, and the saving flag is always
 * cleared.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.BarcodeValue
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.shared.tr

internal suspend fun inventoryProductDialogSave(
    product: ProductEntity,
    name: MutableState<String>,
    costMinor: Long?,
    priceMinor: Long?,
    reorderMilli: Long?,
    active: MutableState<Boolean>,
    imageUri: String,
    categoryId: MutableState<String>,
    nameEn: MutableState<String>,
    barcode: MutableState<String>,
    barcodeError: MutableState<String>,
    barcodeSaving: MutableState<Boolean>,
    barcodeShown: Boolean,
    barcodeSave: (suspend (String, String, Long, Long, Long, Boolean, String?, String, String, String?) -> Unit)?,
    save: (String, String, Long, Long, Long, Boolean, String?, String, String) -> Unit,
    dismiss: () -> Unit,
    context: Context
) {
    // A null cost, price or reorder amount makes requireNotNull throw, so nothing is saved and
    // that message is shown as the error.
    try {
        // Copy the chosen photo off the main thread before saving the product.
        val key = withContext(Dispatchers.IO) { ProductPhoto.persist(context, imageUri) }
        // The barcode callback runs only when the barcode field is shown and a callback exists,
        // and it also receives the normalized barcode.
        if (barcodeShown && barcodeSave != null) {
            barcodeSave(
                product.id,
                name.value,
                requireNotNull(costMinor),
                requireNotNull(priceMinor),
                requireNotNull(reorderMilli),
                active.value,
                key,
                categoryId.value,
                nameEn.value,
                BarcodeValue.normalize(barcode.value)
            )
        } else {
            save(
                product.id,
                name.value,
                requireNotNull(costMinor),
                requireNotNull(priceMinor),
                requireNotNull(reorderMilli),
                active.value,
                key,
                categoryId.value,
                nameEn.value
            )
        }
        // Reached only if persisting and saving both returned normally.
        dismiss()
    } catch (exception: Exception) {
        barcodeError.value = exception.message ?: tr("تعذر حفظ الصنف")
    } finally {
        barcodeSaving.value = false
    }
}
