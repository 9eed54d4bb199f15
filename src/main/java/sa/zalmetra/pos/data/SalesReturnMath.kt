/*
 * Computes the money amounts for a sales return and then splits the return between the receivable
 * and refunds. quote checks the returned lines against the invoice lines and earlier returns. It
 * prices each line as the cumulative share for all quantity returned so far, minus what earlier
 * returns were already entitled to. Fiscal invoices are passed to FiscalSalesReturnMath instead.
 * settle takes a final amount and uses the remaining due first, then the payment sources.
 */
package sa.zalmetra.pos.data

import java.math.BigDecimal
import java.math.RoundingMode
import sa.zalmetra.pos.fiscal.FiscalMath

/**
 * Amount math for a sales return. Each returned line is priced from its sold
 * shares of gross, net, tax, cost, stock and discount. Cumulative returns share
 * the same whole-line entitlement, so a later manual price cannot exceed what the
 * invoice actually recognized. Pure, deterministic, in minor units.
 */
object SalesReturnMath {

    /** unit gross × quantity → line gross, rounded half-up to minor units. */
    fun unitTotal(unitGrossMinor: Long, quantityMilli: Long): Long {
        require(unitGrossMinor >= 0 && quantityMilli > 0)
        // For example, 333 minor at 1500 milli gives 499.5, which rounds half-up to 500;
        // longValueExact throws if the result does not fit in a Long.
        return BigDecimal.valueOf(unitGrossMinor)
            .multiply(BigDecimal.valueOf(quantityMilli))
            .divide(BigDecimal.valueOf(1000), 0, RoundingMode.HALF_UP)
            .longValueExact()
    }

    fun quote(
        source: List<ReturnSourceLine>,
        previous: List<ReturnedLineAmounts>,
        requests: List<ReturnLineRequest>,
        fiscal: Boolean,
    ): ReturnAmountQuote {
        // Fiscal quotes skip every check below and return whatever the fiscal path computes.
        if (fiscal) return FiscalSalesReturnMath.quote(source, previous, requests)
        require(source.isNotEmpty() && source.map { it.key }.distinct().size == source.size)
        require(requests.isNotEmpty() && requests.map { it.sourceKey }.distinct().size == requests.size) {
            "حدد الأصناف مرة واحدة"
        }
        // Every earlier return must point at a line of this invoice, so each group in prevBySource
        // belongs to a known source.
        require(previous.all { p -> source.any { it.key == p.sourceKey } })
        val bySource = source.associateBy { it.key }
        val prevBySource = previous.groupBy { it.sourceKey }

        val lines = requests.map { r ->
            val s = bySource[r.sourceKey]
                ?: throw IllegalArgumentException("البند لا يخص هذه الفاتورة")
            require(s.quantityMilli > 0 && s.stockMilli >= 0 && s.costMinor >= 0)
            require(s.netMinor >= 0 && s.taxMinor >= 0 && s.grossMinor >= 0 && s.discountMinor >= 0)
            val before = prevBySource[s.key].orEmpty()
            val priorQty = sum(before.map { it.quantityMilli })
            // The request must be positive and fit in what is left: with 3000 milli sold and 2000
            // already returned, at most 1000 may be requested.
            if (priorQty < 0L || r.quantityMilli <= 0L || r.quantityMilli > s.quantityMilli - priorQty) {
                throw IllegalArgumentException("الكمية أكبر من المتبقي القابل للإرجاع")
            }

            // Each amount is priced for the total quantity returned so far rather than for this
            // request alone.
            val afterQty = Math.addExact(priorQty, r.quantityMilli)
            val targetGross = part(s.grossMinor, afterQty, s.quantityMilli)
            val priorEntitledGross = sum(before.map { it.entitledGrossMinor })
            // Subtracting what earlier returns were entitled to means the entitled gross of all
            // returns of a line adds up to its share at the cumulative quantity, so rounding is
            // never applied twice.
            val gross = targetGross - priorEntitledGross
            val targetNet = part(s.netMinor, afterQty, s.quantityMilli)
            val priorEntitledNet = sum(before.map { it.entitledNetMinor })
            val priorEntitledTax = sum(before.map { it.entitledTaxMinor })
            val targetTax = part(s.taxMinor, afterQty, s.quantityMilli)
            // Tax is taken from PurchaseReturnMath given the line's gross and tax, the cumulative
            // and earlier entitled gross, earlier entitled tax and the cumulative tax target.
            val tax = PurchaseReturnMath.taxForReturn(
                s.grossMinor,
                s.taxMinor,
                Math.addExact(priorEntitledGross, gross),
                priorEntitledGross,
                priorEntitledTax,
                targetTax,
            )
            val net = targetNet - priorEntitledNet
            require(gross >= 0 && net >= 0 && tax >= 0)

            // Without a manual price the whole entitled gross is charged; with one, the line total
            // must lie between zero and that entitlement.
            val unitPrice = when (val m = r.manualUnitGrossMinor) {
                null -> gross
                else -> unitTotal(m, r.quantityMilli).also {
                    // A manual price may not exceed the line's share after invoice discounts.
                    if (it !in 0L..gross) throw IllegalArgumentException(
                        "سعر الإرجاع يتجاوز مبلغ البند بعد خصومات الفاتورة"
                    )
                }
            }
            // A manual price takes tax in proportion to its share of the entitled gross, and the
            // tax is clamped so it never exceeds the charged price.
            val returnTax = when {
                r.manualUnitGrossMinor == null -> tax
                gross == 0L -> 0L
                else -> part(tax, unitPrice, gross)
            }.coerceIn(0L, unitPrice)

            // sourceKey, quantity, stock, cost, net, tax, gross,
            // entitled net, entitled tax, entitled gross, discount, manual price
            ReturnedLineAmounts(
                s.key,
                r.quantityMilli,
                part(s.stockMilli, afterQty, s.quantityMilli) - sum(before.map { it.stockMilli }),
                part(s.costMinor, afterQty, s.quantityMilli) - sum(before.map { it.costMinor }),
                unitPrice - returnTax,
                returnTax,
                unitPrice,
                net,
                tax,
                gross,
                part(s.discountMinor, afterQty, s.quantityMilli) -
                    sum(before.map { it.discountMinor }),
                r.manualUnitGrossMinor != null,
            )
        }

        val net = sum(lines.map { it.netMinor })
        val tax = sum(lines.map { it.taxMinor })
        val gross = sum(lines.map { it.grossMinor })
        // Every source line is fully returned once earlier and current returns cover its quantity.
        val fullyReturned = source.all { s ->
            sum(previous.filter { it.sourceKey == s.key }.map { it.quantityMilli }) +
                sum(lines.filter { it.sourceKey == s.key }.map { it.quantityMilli }) == s.quantityMilli
        }
        // Summed gross minus summed net and tax, computed with exact arithmetic so an overflow
        // throws.
        val invoiceRounding = Math.subtractExact(gross, Math.addExact(net, tax))
        // What manual prices left unclaimed below the entitled gross; it is zero when no manual
        // price was given.
        val remainder = Math.subtractExact(sum(lines.map { it.entitledGrossMinor }), gross)
        return ReturnAmountQuote(lines, net, tax, gross, invoiceRounding, fullyReturned, remainder)
    }

    private fun sum(values: Iterable<Long>): Long =
        PurchaseReturnMath.sum(values)

    /** Share of [amount] for [q] milli out of [whole]. */
    private fun part(amount: Long, q: Long, whole: Long): Long =
        PurchaseReturnMath.allocated(amount, q, whole)

    /**
     * Splits a return amount: the part up to the remaining due adjusts the
     * receivable, the rest is refunded across the payment sources (ordered by
     * key) by what each still has left after earlier refunds.
     */
    fun settle(
        amountMinor: Long,
        remainingDueMinor: Long,
        sources: List<RefundSource>,
        alreadyRefunded: Map<String, Long>,
    ): ReturnSettlement {
        require(amountMinor >= 0 && remainingDueMinor >= 0)
        require(sources.map { it.key }.distinct().size == sources.size)
        require(sources.all { it.paidMinor >= 0 && it.method in setOf("CASH", "CARD", "TRANSFER") })
        require(alreadyRefunded.keys.all { k -> sources.any { it.key == k } })
        // For an amount of 500 with 200 still due, 200 reduces the receivable and 300 is refunded.
        val adjustment = minOf(amountMinor, remainingDueMinor)
        val refund = Math.subtractExact(amountMinor, adjustment)
        // Sorting by key makes the allocation order, and so the result, independent of the input
        // order.
        val ordered = sources.sortedBy { it.key }
        val refundable = ordered.map {
            // A source with no earlier refunds counts as nothing refunded yet.
            val left = Math.subtractExact(it.paidMinor, alreadyRefunded[it.key] ?: 0L)
            require(left >= 0) { "سبق رد مبلغ أكبر من مصدر الدفع" }
            left
        }
        // The refund must fit within what the sources still hold before it is split.
        require(refund <= sum(refundable)) { "سجل طرق الدفع لا يغطي المبلغ المسترد" }
        // The refund is split over the sorted sources by their remaining amounts, and sources that
        // get zero are dropped.
        val allocations = ordered.zip(FiscalMath.allocate(refund, refundable))
            .filter { it.second > 0 }
            .map { RefundAllocation(it.first, it.second) }
        return ReturnSettlement(adjustment, allocations)
    }
}
