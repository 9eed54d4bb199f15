/*
 * Computes invoice money amounts in integer minor units (hundredths), using exact BigDecimal and
 * BigInteger arithmetic, half-up rounding and overflow-checked Long sums. calculate validates the
 * price lines and turns each unit price into an exact net amount. It then rounds each line's
 * amount and discount and splits any document allowance across the lines through allocate. totals
 * revalidates every line and recomputes VAT once per VAT class. spreadTax, allocateByWeight and
 * allocatePaymentRounding split integer amounts so the parts always add up exactly to the
 * requested total.
 */
package sa.zalmetra.pos.fiscal

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/** Versioned half-up exact fixed-point rules for fiscal calculations. */
object FiscalMath {
    const val VERSION = "SMCO-FISCAL-1"
    private val half = RoundingMode.HALF_UP

    /**
     * addExact throws ArithmeticException on overflow instead of wrapping; an empty iterable gives
     * 0.
     */
    fun sum(values: Iterable<Long>): Long = values.fold(0L) { total, next -> Math.addExact(total, next) }

    /**
     * Spreads a difference between line-rounded and invoice-rounded VAT, adjusting the largest lines first.
     */
    fun spreadTax(lineTax: List<Long>, lineTotal: List<Long>, target: Long): List<Long> {
        require(lineTax.size == lineTotal.size && lineTax.isNotEmpty())
        // A target outside zero to the sum of line totals could never be reached while each line
        // stays within 0..lineTotal.
        require(target in 0..sum(lineTotal)) { "Tax outside the invoice total" }
        val adjusted = lineTax.toLongArray()
        // Lines are visited from the largest total down, and the stable sort keeps index order on
        // ties. For example, tax [5,3], totals [100,50] and target 10 give a difference of 2, and
        // one pass makes [6,4].
        val order = lineTotal.indices.sortedByDescending { lineTotal[it] }
        var difference = Math.subtractExact(target, sum(lineTax))
        while (difference != 0L) {
            val delta = if (difference > 0) 1L else -1L
            var moved = false
            for (index in order) {
                if (difference == 0L) break
                val next = adjusted[index] + delta
                if (next in 0..lineTotal[index]) {
                    adjusted[index] = next
                    difference -= delta
                    moved = true
                }
            }
            // A full pass with no move means every line sits at a bound, so the check ends what
            // would otherwise be an endless loop.
            check(moved) { "Line tax cannot be aligned" }
        }
        return adjusted.toList()
    }

    /**
     * A null rate counts as zero. For example, 1999 at 1500 basis points gives 299.85, which
     * rounds to 300.
     */
    fun tax(netMinor: Long, vat: VatClass): Long =
        BigDecimal.valueOf(netMinor)
            .multiply(BigDecimal.valueOf((vat.rateBasisPoints ?: 0).toLong()))
            .divide(BigDecimal("10000"), 0, half)
            .longValueExact()

    /**
     * Moves a major-unit amount to hundredths; longValueExact throws if the result does not fit a
     * Long.
     */
    private fun minor(value: BigDecimal): Long = value.movePointRight(2).setScale(0, half).longValueExact()

    /**
     * Calculates all monetary lines, converting VAT-inclusive prices to net amounts before rounding.
     * Discounts reduce the rounded component and therefore the rounded VAT.
     */
    fun calculate(input: List<FiscalPriceLine>, documentDiscountNetMinor: Long = 0L, roundingMinor: Long = 0L): FiscalTotals {
        require(input.isNotEmpty() && input.size <= 500 && input.map { it.key }.distinct().size == input.size)
        require(documentDiscountNetMinor >= 0)
        // A document allowance needs every line to be outside-scope category O, or none of them.
        if (documentDiscountNetMinor != 0L) {
            val outside = input.map { it.vat.category == VatCategory.O }
            require(outside.all { it } || outside.none { it }) {
                "Mixed outside-scope document allowances need a separate validated profile"
            }
        }
        val priced = input.map { line ->
            line.vat.validate()
            require(line.quantityMilli > 0 && line.lineDiscountMinor >= 0 && line.key.isNotBlank())
            // Only plain digits pass: up to 12 integer and 12 fraction digits, with no sign or
            // exponent.
            require(line.unitPrice.matches(Regex("[0-9]{1,12}(\\.[0-9]{1,12})?")))
            val unit = BigDecimal(line.unitPrice)
            // For VAT-inclusive prices the divisor is 1 plus the rate, so 1500 basis points gives
            // 1.1500, and 115.00 yields an exact net of 100.
            val divisor = if (line.includesVat)
                BigDecimal.ONE.add(BigDecimal.valueOf((line.vat.rateBasisPoints ?: 0).toLong(), 4))
            else BigDecimal.ONE
            val exactNet = unit.divide(divisor, 24, half)
            val gross = minor(exactNet.multiply(BigDecimal.valueOf(line.quantityMilli, 3)))
            // The discount may not exceed the rounded entered price times quantity, which is
            // VAT-inclusive for inclusive lines.
            require(line.lineDiscountMinor <= minor(unit.multiply(BigDecimal.valueOf(line.quantityMilli, 3))))
            // For inclusive lines, the net discount is the rounded net minus the net of the
            // discounted entered amount. For example, unit 11.50, quantity 1000, 1500 basis points
            // and a discount of 115 give gross 1000 and finalGross 1035. Dividing 1035 by 1.15
            // gives 900, so the discount is 100.
            val componentDiscount = if (line.includesVat && line.lineDiscountMinor > 0) {
                val finalGross = BigDecimal.valueOf(minor(unit.multiply(BigDecimal.valueOf(line.quantityMilli, 3))) - line.lineDiscountMinor)
                (gross - finalGross.divide(divisor, 0, half).longValueExact()).coerceIn(0L, gross)
            } else {
                // For exclusive lines the divisor is 1, so the discount passes through unchanged,
                // capped at gross.
                minOf(minor(BigDecimal.valueOf(line.lineDiscountMinor, 2).divide(divisor, 24, half)), gross)
            }
            val discount = componentDiscount
            val taxable = gross - discount
            FiscalAmountLine(line.key, line.quantityMilli, exactNet.stripTrailingZeros().toPlainString(), line.vat, discount, taxable, tax(taxable, line.vat), 0, taxable)
        }
        val proportionalWeights = priced.map { it.lineNetMinor }
        // allocate rejects an allowance larger than the sum of the weights.
        val share = allocate(documentDiscountNetMinor, proportionalWeights)
        val lines = priced.mapIndexed { index, line -> line.copy(documentAllowanceMinor = share[index], taxableMinor = line.lineNetMinor - share[index]) }
        return totals(lines, roundingMinor)
    }

    /**
     * Recomputes a set of stored or newly assembled lines and accepts only exact totals.
     */
    fun totals(lines: List<FiscalAmountLine>, roundingMinor: Long = 0L): FiscalTotals {
        require(lines.isNotEmpty() && lines.map { it.key }.distinct().size == lines.size)
        lines.forEach { line ->
            require(line.key.isNotBlank() && line.quantityMilli > 0 && line.lineAllowanceMinor >= 0 && line.lineNetMinor >= 0 && line.documentAllowanceMinor in 0..line.lineNetMinor && line.taxableMinor == line.lineNetMinor - line.documentAllowanceMinor && line.lineVatMinor == tax(line.lineNetMinor, line.vat))
        }
        // Each category and rate pair must belong to exactly one VatClass, so grouping by VatClass
        // below cannot split one rate into two totals.
        lines.groupBy { it.vat.category to it.vat.rateBasisPoints }.values.forEach { group -> require(group.map { it.vat }.distinct().size == 1) }
        val byVat = lines.groupBy { it.vat }.map { (vat, group) ->
            vat.validate()
            // VAT is rounded once on each group's summed taxable amount, so it can differ from the
            // sum of the per-line VAT values.
            val taxable = sum(group.map { it.taxableMinor }); FiscalVatTotal(vat, taxable, tax(taxable, vat))
        }
        val net = sum(byVat.map { it.taxableMinor })
        val vat = sum(byVat.map { it.taxMinor })
        val total = Math.addExact(net, vat)
        // The total plus the signed rounding must not go negative.
        require(Math.addExact(total, roundingMinor) >= 0)
        return FiscalTotals(lines, byVat, net, vat, total, roundingMinor)
    }

    /** Deterministically allocates a nonnegative amount across weights and conserves the total exactly. */
    fun allocate(amount: Long, weights: List<Long>): List<Long> {
        require(amount >= 0 && weights.all { it >= 0 })
        require(amount <= sum(weights))
        return allocateByWeight(amount, weights)
    }

    fun allocateByWeight(amount: Long, weights: List<Long>): List<Long> {
        require(amount >= 0 && weights.all { it >= 0 })
        val total = sum(weights)
        require(total > 0 || amount == 0L)
        // All-zero weights are accepted only for a zero amount, and then every share is zero.
        if (total == 0L) return weights.map { 0L }
        val denominator = BigInteger.valueOf(total)
        // BigInteger keeps amount times weight from overflowing; each entry holds the floor
        // quotient and its remainder.
        val raw = weights.map { BigInteger.valueOf(amount).multiply(BigInteger.valueOf(it)).divideAndRemainder(denominator) }
        val result = raw.map { it[0].toLong() }.toMutableList()
        // For example, 10 over weights [1,1,1] gives quotients of 3 with remainder 1 each, so the
        // one leftover unit goes to index 0, making [4,3,3].
        var remaining = amount - sum(result)
        // Leftover units go to the largest remainders, ties broken by index.
        val order = raw.indices.sortedWith(compareByDescending<Int> { raw[it][1] }.thenBy { it })
        order.take(remaining.toInt()).forEach { result[it] += 1 }
        return result
    }

    /** Signed cash rounding is allocated proportionally to nonnegative gross payments. */
    fun allocatePaymentRounding(rounding: Long, lineGross: List<Long>, quantities: List<Long>): List<Long> {
        require(lineGross.size == quantities.size)
        // A nonnegative rounding falls back to quantities as weights when gross does not sum to a
        // positive value. A negative rounding goes through allocate, which caps its magnitude at
        // the gross sum, and the result is negated back.
        if (rounding >= 0L) return allocateByWeight(rounding, if (sum(lineGross) <= 0L) quantities else lineGross)
        return allocate(Math.negateExact(rounding), lineGross).map { Math.negateExact(it) }
    }

    /** Splits an exact minor-unit amount proportionally, rounding the final fragment half up. */
    fun proportion(amount: Long, quantity: Long, totalQuantity: Long): Long =
        BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(quantity))
            .divide(BigDecimal.valueOf(totalQuantity), 0, half).longValueExact()
}
