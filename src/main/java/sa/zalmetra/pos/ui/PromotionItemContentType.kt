/*
 * Adapts a per-promotion content-type function to take an index into the given list.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PromotionEntity

class PromotionItemContentType(
    val contentType: (PromotionEntity) -> Any?,
    private val items: List<PromotionEntity>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items.get(p1))
    }
}
