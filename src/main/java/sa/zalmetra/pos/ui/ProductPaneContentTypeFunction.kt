/*
 * Maps a grid index to its product's content type by reading items[index], so items must match the
 * grid's list.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.ProductEntity

internal class ProductPaneContentTypeFunction(
    private val contentType: Function1<ProductEntity, Any?>,
    private val items: List<ProductEntity>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
