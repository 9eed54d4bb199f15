/*
 * Keeps purchase-return amounts in whole minor units: values are prorated by cumulative quantity,
 * and the tax for each return step is clamped so that running totals never break the original
 * invoice.
 */
package sa.zalmetra.pos.data

import java.math.BigDecimal
import java.math.RoundingMode

/** Pure accounting helpers for purchase returns. */
object PurchaseReturnMath {
    /**
     * Rounds original × cumulative ÷ originalQuantity half-up. For example, 1000 over 3 units
     * gives 333 for one unit, 667 for two and exactly 1000 for all three. Working from cumulative
     * quantities means the rounding steps always add up to the original.
     */
    fun allocated(original: Long, cumulativeQuantity: Long, originalQuantity: Long): Long {
        require(original >= 0 && originalQuantity > 0 && cumulativeQuantity in 0..originalQuantity)
        return BigDecimal.valueOf(original).multiply(BigDecimal.valueOf(cumulativeQuantity))
            .divide(BigDecimal.valueOf(originalQuantity), 0, RoundingMode.HALF_UP).longValueExact()
    }

    fun taxForReturn(
        originalGross: Long, originalTax: Long,
        cumulativeGross: Long, previousGross: Long, previousTax: Long,
        desiredTax: Long,
    ): Long {
        require(originalTax in 0..originalGross && previousGross <= cumulativeGross &&
            cumulativeGross <= originalGross)
        // The lower bound makes sure the gross still unreturned can hold the tax still unreturned.
        // The upper bound caps tax at the original amount and at the gross added by this step. For
        // example, gross 1150 with tax 150, returned fully at once with a desired tax of 140, is
        // clamped to 150.
        val lower = maxOf(previousTax, originalTax - (originalGross - cumulativeGross))
        val upper = minOf(originalTax, previousTax + (cumulativeGross - previousGross))
        return desiredTax.coerceIn(lower, upper) - previousTax
    }

    /**
     * Math::addExact throws instead of wrapping on overflow. An empty input gives 0.
     */
    fun sum(values: Iterable<Long>): Long = values.fold(0L, Math::addExact)
}
