/*
 * Turns a per-promotion key function into an index-based one over a fixed list.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PromotionEntity

class PromotionItemKey(val key: (PromotionEntity) -> Any,
    private val items: List<PromotionEntity>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items.get(p1))
    }
}
