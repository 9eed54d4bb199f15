/*
 * Maps a purchase invoice and its earlier returns onto the inputs of SalesReturnMath.quote, so
 * purchases reuse the sales-return quoting. Every line is treated as standard-rated VAT at its own
 * basis-point rate.
 */
package sa.zalmetra.pos.data

import sa.zalmetra.pos.fiscal.VatCategory
import sa.zalmetra.pos.fiscal.VatClass

fun purchaseReturnQuote(details: PurchaseDetails, draft: List<PurchaseReturnDraft>): ReturnAmountQuote {
    // Each invoice line becomes a source line keyed by its id, with net taken as gross minus tax.
    val source = details.lines.map { line ->
        val net = line.lineTotalMinor - line.taxMinor
        ReturnSourceLine(line.id, line.quantityMilli, line.quantityMilli, 0L, net, line.taxMinor,
            line.lineTotalMinor, 0L, VatClass(VatCategory.S, line.taxRateBasisPoints))
    }
    // Earlier return lines are grouped by original line and summed with overflow checks.
    val returned = details.returnedLines.groupBy { it.originalLineId }.map { (lineId, lines) ->
        val original = source.single { it.key == lineId }
        val qty = PurchaseReturnMath.sum(lines.map { it.quantityMilli })
        val gross = PurchaseReturnMath.sum(lines.map { it.totalMinor })
        val tax = PurchaseReturnMath.sum(lines.map { it.taxMinor })
        val net = gross - tax
        ReturnedLineAmounts(
            lineId,
            qty,
            qty,
            0L,
            net,
            tax,
            gross,
            PurchaseReturnMath.allocated(original.netMinor, qty, original.quantityMilli),
            PurchaseReturnMath.sum(lines.map {
                // A negative entitled amount falls back to the recorded amount. For example,
                // entitledTaxMinor −1 with taxMinor 15 counts as 15.
                if (it.entitledTaxMinor >= 0) it.entitledTaxMinor else it.taxMinor }),
            PurchaseReturnMath.sum(lines.map {
                if (it.entitledGrossMinor >= 0) it.entitledGrossMinor else it.totalMinor }),
            0L,
            lines.any { it.manualUnitGrossMinor != null },
        )
    }
    // Each draft becomes a request carrying its original line id, quantity and manual unit gross.
    return SalesReturnMath.quote(source, returned, draft.map {
        ReturnLineRequest(it.originalLineId, it.quantityMilli, it.manualUnitGrossMinor) },
        false)
}
