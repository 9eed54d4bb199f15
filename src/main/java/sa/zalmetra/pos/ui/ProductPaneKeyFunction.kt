/*
 * Turns a per-product key into an index-based lookup through items[index], where an index out of
 * range throws.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.ProductEntity

internal class ProductPaneKeyFunction(
    private val key: Function1<ProductEntity, Any>,
    private val items: List<ProductEntity>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
