/*
 * netCost strips VAT from a tax-inclusive entry and entryFromNet adds VAT onto a net cost; both
 * return the input untouched when the flag is off and reject negative amounts or rates beyond 10
 * 000 basis points.
 */
package sa.zalmetra.pos.domain

/**
 * The purchase screen's price-mode conversion between net cost and the entered price.
 *
 * Both directions take the VAT from the invoice-side calculator
 * (`InvoiceCalculator.calculateLine`) for a quantity of 1000 milli-units.
 */
object PurchaseCostInput {
    /** The net cost for an entered price; unchanged when VAT is not included. */
    fun netCost(enteredMinor: Long, includesRecoverableVat: Boolean, rateBasisPoints: Int): Long {
        require(enteredMinor >= 0 && rateBasisPoints in 0..10_000)
        // The flag is checked after require, so invalid inputs fail even when no VAT applies.
        if (!includesRecoverableVat) return enteredMinor
        val line = InvoiceCalculator.calculateLine(
            quantityMilli = 1_000,
            unitPrice = Money(enteredMinor),
            discount = Money.Zero,
            taxRateBasisPoints = rateBasisPoints,
            priceIncludesTax = true,
        )
        // Total minus tax leaves the tax-exclusive part of the entered price; subtractExact throws
        // on overflow.
        return Math.subtractExact(line.total.minor, line.tax.minor)
    }

    /** The entered price for a net cost; unchanged when VAT is not included. */
    fun entryFromNet(netMinor: Long, includesRecoverableVat: Boolean, rateBasisPoints: Int): Long {
        require(netMinor >= 0 && rateBasisPoints in 0..10_000)
        if (!includesRecoverableVat) return netMinor
        // Tax-exclusive pricing for a single unit: the calculator's tax is the VAT on that cost.
        val lineTax = InvoiceCalculator.calculateLine(
            quantityMilli = 1_000,
            unitPrice = Money(netMinor),
            discount = Money.Zero,
            taxRateBasisPoints = rateBasisPoints,
            priceIncludesTax = false,
        ).tax
        // addExact throws ArithmeticException rather than wrapping if net plus tax exceeds the
        // Long range.
        return Math.addExact(netMinor, lineTax.minor)
    }
}
