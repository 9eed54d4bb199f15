/*
 * Stores a promotion's active window, discount kind and targets, decides whether a product falls
 * under it, and copies its fields into a shared Offer.
 */
package sa.zalmetra.pos.data

import sa.zalmetra.shared.Offer

data class PromotionEntity(
    val id: String,
    val name: String,
    val startsAt: Long,
    val endsAt: Long,
    val kind: String,
    val value: Long,
    val targetType: String,
    val targetIds: String,
    val includeExtras: Boolean = false,
    val printName: Boolean = true,
    val enabled: Boolean = true,
    val weekdaysMask: Int = 0
) {
    fun matches(product: ProductEntity): Boolean {
        val ids = targetIds.split(',')
        // Any targetType other than CATEGORY compares product ids; matching is exact, so "a,b"
        // matches "b" but "a, b" does not.
        return if (targetType == "CATEGORY") product.categoryId in ids else product.id in ids
    }

    fun offer(): Offer = Offer(id, name, startsAt, endsAt, kind, value, includeExtras, printName, weekdaysMask)
}
