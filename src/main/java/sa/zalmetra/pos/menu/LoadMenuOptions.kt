/*
 * Reads a product's options JSON from the bridge store by product id.
 */
package sa.zalmetra.pos.menu

import org.json.JSONObject
import sa.zalmetra.pos.data.ProductEntity

internal fun loadMenuOptions(bridge: MenuBridge, product: ProductEntity): JSONObject = bridge.store.options(product.id)
