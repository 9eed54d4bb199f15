/*
 * Turns issued and refunded sales invoices into per-user totals and signed product movements.
 * summarize deduplicates invoices by id and takes cost from report lines only when they cover all
 * of a user's invoices. movements signs each line by which list holds its invoice.
 */
package sa.zalmetra.pos.reporting

import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.domain.ProductSalesRow

object StaffSalesReport {
    fun summarize(
        issued: List<SalesInvoiceEntity>,
        refunded: List<SalesInvoiceEntity>,
        lines: List<SalesReportLine>?,
    ): List<StaffSalesRow> {
        // Duplicate ids are dropped, so an invoice passed twice is counted once.
        val issuedRows = issued.distinctBy { it.id }
        val refundedRows = refunded.distinctBy { it.id }
        // Null when no lines are given, which makes every cost and profit null.
        val costByInvoice = lines
            ?.groupBy { it.invoiceId }
            ?.mapValues { (_, rows) -> rows.sumOf { it.costMinor } }
        // Users come out in first-seen order, issued before refunded; the sort at the end sets the
        // final order.
        val userIds = (issuedRows.map { it.createdByUserId } + refundedRows.map { it.createdByUserId }).distinct()
        return userIds.map { userId ->
            val userIssued = issuedRows.filter { it.createdByUserId == userId }
            val userRefunded = refundedRows.filter { it.createdByUserId == userId }
            val gross = userIssued.sumOf { it.grandTotalMinor }
            val refundedAmount = userRefunded.sumOf { it.grandTotalMinor }
            val issuedTax = userIssued.sumOf { it.taxTotalMinor }
            val refundedTax = userRefunded.sumOf { it.taxTotalMinor }
            val tax = issuedTax - refundedTax
            // Cost is only known when every invoice of the user has recorded lines.
            val costComplete = (userIssued + userRefunded).all { costByInvoice?.containsKey(it.id) == true }
            val cost = if (costComplete) {
                userIssued.sumOf { costByInvoice!!.getValue(it.id) } - userRefunded.sumOf { costByInvoice!!.getValue(it.id) }
            } else {
                null
            }
            // The invoice count covers issued invoices only; refunds change only the amounts.
            StaffSalesRow(
                userId = userId,
                invoices = userIssued.size,
                grossMinor = gross,
                refundedMinor = refundedAmount,
                netMinor = gross - refundedAmount,
                taxMinor = tax,
                costMinor = cost,
                profitMinor = cost?.let { gross - refundedAmount - tax - it },
            )
        }.sortedWith(compareByDescending<StaffSalesRow> { it.netMinor }.thenBy { it.userId })
    }

    fun movements(
        issued: List<SalesInvoiceEntity>,
        refunded: List<SalesInvoiceEntity>,
        lines: List<SalesReportLine>,
    ): List<ProductSalesRow> {
        val sold = issued.map { it.id }.toSet()
        val returned = refunded.map { it.id }.toSet()
        return lines.mapNotNull { line ->
            val direction = (if (sold.contains(line.invoiceId)) 1 else 0) - (if (returned.contains(line.invoiceId)) 1 else 0)
            if (direction == 0) null else ProductSalesRow(
                line.invoiceId, line.productId, line.productName,
                line.quantityMilli * direction, line.revenueMinor * direction,
            )
        }
    }
}
