/*
 * Writes a product's options JSON to the bridge store under its id.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject
import sa.zalmetra.pos.data.ProductEntity

internal fun saveProductOptions(bridge: MenuBridge, product: ProductEntity, json: JSONObject) {
    bridge.store.saveOptions(product.id, json)
}
