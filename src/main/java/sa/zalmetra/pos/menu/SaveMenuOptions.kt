/*
 * Saves product options on the IO dispatcher and reports the outcome through the two states.
 */
package sa.zalmetra.pos.menu

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sa.zalmetra.pos.data.ProductEntity

internal suspend fun saveMenuOptions(
    bridge: MenuBridge,
    product: ProductEntity,
    json: JSONObject,
    editing: MutableState<ProductEntity?>,
    error: MutableState<String>,
) {
    // The editor closes only when the save succeeds; on failure it stays open and error gets the
    // message, or an empty string if there is none.
    runCatching { withContext(Dispatchers.IO) { saveProductOptions(bridge, product, json) } }
        .onSuccess { editing.value = null }
        .onFailure { error.value = it.message.orEmpty() }
}
