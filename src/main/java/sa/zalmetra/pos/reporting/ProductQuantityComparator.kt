/*
 * Orders products by current quantity in milli units, smallest first.
 */
package sa.zalmetra.pos.reporting

import sa.zalmetra.pos.data.ProductEntity

private class ProductQuantityComparator : Comparator<ProductEntity> {
    override fun compare(a: ProductEntity, b: ProductEntity): Int = compareValues(a.currentQuantityMilli, b.currentQuantityMilli)
}
