/*
 * Computes the amounts of a sales return against a fiscal invoice from the invoice lines, earlier
 * returns and the requested quantities. quote validates the input and gives each requested line
 * its share of stock, cost, net, tax, gross and discount based on the cumulative returned
 * quantity. It then works per VAT class: partition picks this return's share of the class base so
 * that both rounded taxes still add up to the invoice tax, bases and taxes spread that share over
 * the lines, and manual prices become a base with tax capped by gross. The result totals net, tax
 * and gross, and reports rounding and whether the invoice is now fully returned.
 */
package sa.zalmetra.pos.data

import java.math.BigDecimal
import java.math.RoundingMode
import sa.zalmetra.pos.fiscal.FiscalMath
import sa.zalmetra.pos.fiscal.VatClass

object FiscalSalesReturnMath {
    private fun sum(values: Iterable<Long>): Long = FiscalMath.sum(values)
    private fun part(amount: Long, quantity: Long, total: Long): Long = PurchaseReturnMath.allocated(amount, quantity, total)

    // Largest base in 0..high whose tax stays within limit.
    private fun maxBase(limit: Long, high: Long, vat: VatClass): Long {
        var low = 0L
        var upper = high
        // Binary search that relies on tax never falling as base grows. candidate is middle+1, so
        // low only moves to a base whose tax fits. For example, with limit 15, if tax(103) is 15
        // and tax(104) is 16, the result is 103. If tax(1) already exceeds limit, the result is 0.
        while (low < upper) {
            val middle = (upper - low) / 2 + low
            val candidate = middle + 1L
            if (FiscalMath.tax(candidate, vat) <= limit) low = candidate else upper = middle
        }
        return low
    }

    private fun tax(base: Long, vat: VatClass): Long = FiscalMath.tax(base, vat)

    // Picks the part of the source base for this return so that the taxes of both parts still add up to the source tax.
    private fun partition(
        sourceBase: Long,
        targetBase: Long,
        targetTax: Long,
        targetGross: Long,
        netRemaining: Long,
        exactSource: Boolean,
        vat: VatClass,
    ): Long {
        val sourceTax = tax(sourceBase, vat)
        // When every line of the class is now fully returned, the whole source base is taken, as
        // long as its tax fits in this return's gross.
        if (exactSource) {
            require(sourceTax <= targetGross)
            return sourceBase
        }
        // min keeps the tax of the rest (sourceBase minus the part) within netRemaining, and max
        // keeps the part's own tax within targetGross.
        val min = sourceBase - maxBase(netRemaining, sourceBase, vat)
        val max = maxBase(targetGross, sourceBase, vat)
        require(min <= max) {
            "مبالغ أصل الفاتورة تحتاج مراجعة قبل توزيع المرتجع"
        }
        val preferred = targetBase.coerceIn(min, max)
        // Tries offsets 0 to 20 on each side of preferred and keeps only splits whose two taxes
        // sum exactly to sourceTax. Among those, it picks the one whose tax is closest to
        // targetTax, with ties going to the smaller base. If no split works, it fails.
        return (0L..20L).firstNotNullOfOrNull { delta ->
            listOfNotNull(
                (preferred - delta).takeIf { it >= min && tax(sourceBase - it, vat) + tax(it, vat) == sourceTax },
                (preferred + delta).takeIf { delta > 0 && it <= max && tax(sourceBase - it, vat) + tax(it, vat) == sourceTax },
            ).minWithOrNull(compareBy<Long> { kotlin.math.abs(tax(it, vat) - targetTax) }.thenBy { it })
        } ?: error("تعذر توزيع تقريب أصل الفاتورة؛ لم يسجل المرتجع")
    }

    private fun bases(amount: Long, base: List<Long>, gross: List<Long>): List<Long> {
        if (amount <= sum(base)) return FiscalMath.allocate(amount, base)
        val result = base.toMutableList()
        // The excess goes to the first line with the largest gross.
        val anchor = gross.indices.first { index -> gross.indices.all { gross[index] >= gross[it] } }
        result[anchor] = Math.addExact(result[anchor], amount - sum(base))
        return result
    }

    private fun taxes(base: List<Long>, gross: List<Long>, vat: VatClass): List<Long> {
        // Each line's rounded tax is capped at its gross before FiscalMath.spreadTax brings the
        // total to the tax of the summed base.
        val rounded = base.zip(gross).map { (net, cap) -> tax(net, vat).coerceAtMost(cap) }
        return FiscalMath.spreadTax(rounded, gross, tax(sum(base), vat))
    }

    fun quote(
        source: List<ReturnSourceLine>,
        previous: List<ReturnedLineAmounts>,
        requests: List<ReturnLineRequest>,
    ): ReturnAmountQuote {
        require(source.isNotEmpty())
        // Source keys and requested keys must each be unique, and at least one line must be
        // requested.
        require(source.map { it.key }.distinct().size == source.size && requests.isNotEmpty() && requests.map { it.sourceKey }.distinct().size == requests.size) {
            "حدد الأصناف مرة واحدة"
        }
        val bySource = source.associateBy { it.key }
        require(previous.all { it.sourceKey in bySource })
        val completedBySource = previous.groupBy { it.sourceKey }
        source.forEach { line ->
            line.vat.validate()
            require(line.quantityMilli > 0L && listOf(line.stockMilli, line.costMinor, line.netMinor, line.taxMinor, line.grossMinor, line.discountMinor).all { it >= 0L })
            val completedQuantity = sum(completedBySource[line.key].orEmpty().map { it.quantityMilli })
            // Earlier returns of a line may never exceed its sold quantity.
            require(completedQuantity in 0L..line.quantityMilli)
        }
        val entitledTaxBySource = mutableMapOf<String, Long>()
        val raw = requests.map { request ->
            val line = requireNotNull(bySource[request.sourceKey]) { "البند لا يخص هذه الفاتورة" }
            val before = completedBySource[line.key].orEmpty()
            val beforeQuantity = sum(before.map { it.quantityMilli })
            require(request.quantityMilli > 0L && request.quantityMilli <= line.quantityMilli - beforeQuantity) { "الكمية أكبر من المتبقي القابل للإرجاع" }
            val afterQuantity = Math.addExact(beforeQuantity, request.quantityMilli)
            // Takes the share at the quantity reached after this return and subtracts what earlier
            // returns recorded. The earlier sums plus this amount therefore equal the cumulative
            // share.
            fun next(total: Long, value: (ReturnedLineAmounts) -> Long): Long = Math.subtractExact(part(total, afterQuantity, line.quantityMilli), sum(before.map(value)))
            val gross = next(line.grossMinor, ReturnedLineAmounts::entitledGrossMinor)
            require(gross >= 0L)
            // A manual unit price is scaled by the quantity and may not exceed the entitled gross.
            val unitGross = request.manualUnitGrossMinor?.let { SalesReturnMath.unitTotal(it, request.quantityMilli) } ?: gross
            require(unitGross in 0L..gross) { "سعر الإرجاع يتجاوز مبلغ البند بعد خصومات الفاتورة" }
            // Kept as the tax target that partition aims at for this line's VAT class.
            entitledTaxBySource[line.key] = next(line.taxMinor, ReturnedLineAmounts::entitledTaxMinor).coerceAtLeast(0L)
            // Net, tax and entitled tax start at zero and are filled in per VAT class at the copy
            // below.
            ReturnedLineAmounts(
                line.key,
                request.quantityMilli,
                next(line.stockMilli, ReturnedLineAmounts::stockMilli),
                next(line.costMinor, ReturnedLineAmounts::costMinor),
                0L,
                0L,
                unitGross,
                next(line.netMinor, ReturnedLineAmounts::entitledNetMinor).coerceAtLeast(0L),
                0L,
                gross,
                next(line.discountMinor, ReturnedLineAmounts::discountMinor),
                request.manualUnitGrossMinor != null,
            )
        }
        val finalBySource = mutableMapOf<String, ReturnedLineAmounts>()
        // Works per VAT class, because partition and rounding need one rate. Classes with no
        // requested line are skipped.
        source.groupBy { it.vat }.forEach { (vat, lines) ->
            val sources = lines.map { it.key }.toSet()
            val current = raw.filter { it.sourceKey in sources }
            if (current.isEmpty()) return@forEach
            val oldCompleted = previous.filter { it.sourceKey in sources }
            val sourceBase = sum(lines.map { it.netMinor })
            val sourceTax = sum(lines.map { it.taxMinor })
            require(sourceTax == tax(sourceBase, vat)) {
                "ضريبة أصل الفاتورة تحتاج مراجعة"
            }
            val netRemaining = Math.subtractExact(sourceBase, sum(oldCompleted.map { it.entitledNetMinor }))
            val grossRemaining = Math.subtractExact(sum(lines.map { it.grossMinor }), sum(oldCompleted.map { it.entitledGrossMinor }))
            require(netRemaining >= 0L && grossRemaining >= 0L)
            // Earlier return taxes plus the tax of the unreturned net may not exceed the invoice
            // tax. Without manual earlier returns, they must match it exactly.
            require(Math.addExact(sum(oldCompleted.map { it.taxMinor }), tax(netRemaining, vat)) <= sourceTax) {
                "ضريبة المرتجعات السابقة تحتاج مراجعة"
            }
            if (oldCompleted.none { it.manual }) {
                require(Math.addExact(sum(oldCompleted.map { it.taxMinor }), tax(netRemaining, vat)) == sourceTax) {
                    "تقريب المرتجعات السابقة يحتاج مراجعة"
                }
            }
            val gross = sum(current.map { it.entitledGrossMinor })
            require(gross <= grossRemaining)
            // True only when, for every line of this class, earlier plus current quantities equal
            // the sold quantity.
            val exactSource = lines.all { source -> sum(oldCompleted.filter { it.sourceKey == source.key }.map { it.quantityMilli }) + sum(current.filter { it.sourceKey == source.key }.map { it.quantityMilli }) == source.quantityMilli }
            val currentBase = current.map { it.entitledNetMinor }
            val currentGross = current.map { it.entitledGrossMinor }
            val targetTax = sum(current.map { entitledTaxBySource.getValue(it.sourceKey) })
            // The gross left after this return is what bounds the tax of the part that stays.
            val targetBase = partition(netRemaining, sum(currentBase), targetTax, gross, grossRemaining - gross, exactSource, vat)
            val baseAllocations = bases(targetBase, currentBase, currentGross)
            val taxAllocations = taxes(baseAllocations, currentGross, vat)
            // Manual prices are taken as tax-inclusive and split back into a base.
            val unitBases = current.mapIndexed { index, line ->
                if (!line.manual) baseAllocations[index]
                else BigDecimal.valueOf(line.grossMinor).multiply(BigDecimal.valueOf(10000)).divide(BigDecimal.valueOf(10000L + (vat.rateBasisPoints ?: 0)), 0, RoundingMode.HALF_UP).longValueExact().coerceAtMost(baseAllocations[index])
            }
            val currentUnitGross = current.map { it.grossMinor }
            val naturalBase = sum(unitBases)
            val maximumTax = tax(naturalBase, vat)
            // If the tax of the summed base would exceed the total manual gross, the total base is
            // cut to the largest one whose tax fits and then reshared over unitBases.
            val allocationBase = if (maximumTax <= sum(currentUnitGross)) unitBases else FiscalMath.allocate(maxBase(sum(currentUnitGross), naturalBase, vat), unitBases)
            val allocationTax = taxes(allocationBase, currentUnitGross, vat)
            // Earlier taxes, this return's tax and the tax of the base still left must together
            // stay within the invoice tax.
            check(Math.addExact(Math.addExact(sum(oldCompleted.map { it.taxMinor }), sum(allocationTax)), tax(netRemaining - targetBase, vat)) <= sourceTax)
            current.forEachIndexed { index, line -> finalBySource[line.sourceKey] = line.copy(netMinor = allocationBase[index], taxMinor = allocationTax[index], entitledNetMinor = baseAllocations[index], entitledTaxMinor = taxAllocations[index]) }
        }
        // Lines keep the request order.
        val lines = raw.map { finalBySource.getValue(it.sourceKey) }
        val net = sum(lines.map { it.netMinor })
        val tax = sum(lines.map { it.taxMinor })
        val gross = sum(lines.map { it.grossMinor })
        val fullSource = source.all { source -> sum(previous.filter { it.sourceKey == source.key }.map { it.quantityMilli }) + sum(lines.filter { it.sourceKey == source.key }.map { it.quantityMilli }) == source.quantityMilli }
        // The gross left after net and tax. remainingGross is the entitled gross that the actual
        // gross does not use.
        val rounding = Math.subtractExact(gross, Math.addExact(net, tax))
        val remainingGross = Math.subtractExact(sum(lines.map { it.entitledGrossMinor }), gross)
        return ReturnAmountQuote(lines, net, tax, gross, rounding, fullSource, remainingGross)
    }
}
