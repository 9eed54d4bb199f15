/*
 * Wraps one product's edit click as a reusable no-argument callback that opens the editor for that
 * product.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import sa.zalmetra.pos.data.ProductEntity

internal class EditProductAction(
    private val entry: MenuSettingsSection,
    private val product: ProductEntity,
    private val editingOrders: MutableState<Boolean>,
    private val editing: MutableState<ProductEntity?>,
) : () -> Unit {
    override fun invoke() {
        // True only when the entry is the ORDERS section.
        editingOrders.value = entry == MenuSettingsSection.ORDERS
        editing.value = product
    }
}
