/*
 * Turns cart items into fiscal price lines, computes VAT totals through FiscalMath, and makes the
 * payable amount equal the cashier's total by absorbing a small rounding difference. Any item not
 * marked taxable at exactly 1500 basis points stops the whole quote.
 */
package sa.zalmetra.pos.fiscal

import java.math.BigDecimal

import sa.zalmetra.pos.domain.CartItem

/** المبلغ الذي يراه المشتري هو المصدر العملي؛ تجميع الضريبة ينتج منه بقاعدة واحدة. */
object FiscalSaleQuote {
    const val VERSION = "SMCO-SALE-QUOTE-1"

    data class Result(
        val totals: FiscalTotals,
        val prices: List<FiscalPriceLine>,
        val roundingReason: String,
    )

    /**
     * لا يفترض أي تطبيق 15% إلا بعد تصنيف محفوظ على الصنف.
     */
    fun vatFor(item: CartItem): VatClass =
        if (item.product.isTaxable && item.product.taxRateBasisPoints == 1500) VatClass(VatCategory.S, 1500)
        else throw IllegalArgumentException("الصنف «${item.product.nameAr}» غير مصنف بضريبة 15%؛ صحح ضريبته قبل البيع في وضع الفوترة")

    fun calculate(items: List<CartItem>, ordinaryTotalMinor: Long): Result {
        require(items.isNotEmpty())
        /**
         * Each line id is the item's index in the cart ("0", "1", …); a unit price of 1250 minor
         * becomes "12.50".
         */
        val prices = items.mapIndexed { index, item ->
            FiscalPriceLine(
                key = index.toString(),
                quantityMilli = item.quantityMilli,
                unitPrice = BigDecimal.valueOf(item.unitPriceMinor, 2).toPlainString(),
                includesVat = item.product.priceIncludesTax,
                vat = vatFor(item),
                lineDiscountMinor = item.effectiveDiscountMinor,
            )
        }
        val base = FiscalMath.calculate(prices)
        /**
         * Overflow throws ArithmeticException instead of wrapping.
         */
        val delta = Math.subtractExact(ordinaryTotalMinor, base.totalMinor)
        /**
         * At most one minor unit per item may differ: three items allow -3 through 3.
         */
        if (delta !in -items.size.toLong()..items.size) {
            throw IllegalArgumentException("فرق التقريب أكبر من المسموح؛ لم تسجل العملية")
        }
        val totals = FiscalMath.totals(base.lines, delta)
        check(totals.payableMinor == ordinaryTotalMinor)
        /**
         * The reason stays empty when no rounding was applied.
         */
        val reason = if (delta == 0L) "" else "$VERSION: cashier total kept; payable rounding only"
        return Result(totals, prices, reason)
    }
}
