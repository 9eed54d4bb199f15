/*
 * Returns null for every promotion, giving items no distinct content type.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.PromotionEntity

// Default content type for nested promotion list items: none.
object PromotionNestedNullLambda : (PromotionEntity) -> Nothing? {
    override fun invoke(value: PromotionEntity): Nothing? = null
}
