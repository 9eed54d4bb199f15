/*
 * Prices a checkout so the payable total equals the agreed line prices. After
 * FiscalMath.calculate, each VAT group is re-totalled: inclusive groups sum their rounded line
 * prices and exclusive groups add taxable and tax amounts. The difference from the computed total
 * goes to FiscalMath.totals as payable rounding.
 */
package sa.zalmetra.pos.fiscal

import java.math.BigDecimal
import java.math.RoundingMode

object FiscalCheckoutQuote {
    const val VERSION = "SMCO-FISCAL-QUOTE-1"
    fun calculate(input: List<FiscalPriceLine>): FiscalQuote {
        val base = FiscalMath.calculate(input)
        val lines = input.associateBy { it.key }
        val quotedTotal = base.groups.fold(0L) { total, group ->
            Math.addExact(total, base.lines.filter { it.vat == group.vat }.map { lines.getValue(it.key) }.let { categoryLines ->
                require(categoryLines.map { it.includesVat }.distinct().size == 1) { "Mixed inclusive/exclusive pricing within one VAT category requires a reviewed quote profile" }
                // Inclusive example: unit price 11.50 at 2000 milli gives 23.000, which moves two
                // places to 2300 minor units; a 100 discount leaves 2200.
                if (categoryLines.first().includesVat) FiscalMath.sum(categoryLines.map { line -> val milli = BigDecimal.valueOf(line.quantityMilli, 3); Math.subtractExact(BigDecimal(line.unitPrice).multiply(milli).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact(), line.lineDiscountMinor) })
                else Math.addExact(group.taxableMinor, group.taxMinor)
            })
        }
        // The gap between agreed prices and computed totals is carried as payable rounding
        val adjustment = Math.subtractExact(quotedTotal, base.totalMinor); require(adjustment in -input.size .. input.size) { "Quote rounding exceeds reviewed profile" }
        val quoted = FiscalMath.totals(base.lines, adjustment); require(quoted.payableMinor == quotedTotal)
        return FiscalQuote(quoted, if (adjustment == 0L) "" else "$VERSION: agreed VAT-inclusive prices; payable rounding only", VERSION)
    }
}
