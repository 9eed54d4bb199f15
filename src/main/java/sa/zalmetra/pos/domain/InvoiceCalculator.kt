/*
 * Computes one invoice line in minor units. Gross comes from the unit price and the quantity in
 * thousandths, followed by the discount, net and tax, with each division rounded half up.
 */
package sa.zalmetra.pos.domain

import java.math.BigDecimal
import java.math.RoundingMode
import sa.zalmetra.shared.tr

object InvoiceCalculator {
    /**
     * With tax-exclusive prices the tax is added on top of the net amount; with tax-inclusive prices
     * the tax is extracted from the net amount, which is then also the line total.
     */
    fun calculateLine(
        quantityMilli: Long,
        unitPrice: Money,
        discount: Money,
        taxRateBasisPoints: Int,
        priceIncludesTax: Boolean = false,
    ): LineCalculation {
        require(quantityMilli > 0) { tr("الكمية يجب أن تكون أكبر من صفر") }
        require(unitPrice.minor >= 0 && discount.minor >= 0 && taxRateBasisPoints >= 0)
        // Quantity is in thousandths, so a unit price of 250 at 1500 milli gives a gross of 375.
        val gross = BigDecimal.valueOf(unitPrice.minor)
            .multiply(BigDecimal.valueOf(quantityMilli))
            .divide(BigDecimal.valueOf(1_000L), 0, RoundingMode.HALF_UP)
            .longValueExact()
        // This keeps net from going negative.
        require(discount.minor <= gross) { tr("الخصم يتجاوز قيمة السطر") }
        val net = gross - discount.minor
        // For an inclusive price, a net of 11500 at 1500 basis points is divided by 11500, giving
        // tax 1500 and total 11500. For an exclusive price, a net of 10000 gives tax 1500 and
        // total 11500.
        val taxDivisor = if (priceIncludesTax) 10_000L + taxRateBasisPoints else 10_000L
        val tax = BigDecimal.valueOf(net)
            .multiply(BigDecimal.valueOf(taxRateBasisPoints.toLong()))
            .divide(BigDecimal.valueOf(taxDivisor), 0, RoundingMode.HALF_UP)
            .longValueExact()
        val total = if (priceIncludesTax) net else (net + tax)
        return LineCalculation(Money(gross), discount, Money(net), Money(tax), Money(total))
    }
}
