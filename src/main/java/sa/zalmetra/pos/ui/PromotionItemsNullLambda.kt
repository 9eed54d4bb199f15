/*
 * Returns null for any promotion, so no content type is distinguished.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PromotionEntity

// Default content type for promotion list items: none.
object PromotionItemsNullLambda : (PromotionEntity) -> Nothing? {
    override fun invoke(value: PromotionEntity): Nothing? = null
}
