/*
 * Loads invoices for a period and returns those dated in it, those refunded in it, and the report
 * lines of all loaded invoices.
 */
package sa.zalmetra.pos.reporting

import sa.zalmetra.pos.data.SalesInvoiceEntity

internal suspend fun telegramQueriesReport18(
    queries: TelegramQueries,
    start: Long,
    end: Long,
): Triple<List<SalesInvoiceEntity>, List<SalesInvoiceEntity>, List<SalesReportLine>> {
    val dao = queries.db.salesDao()
    val invoices = dao.getInvoicesBetween(start, end)
    // Load report lines in chunks of 800 invoice ids per query.
    val ids = invoices.map { it.id }.distinct()
    val lines = ArrayList<SalesReportLine>()
    // Ids are deduplicated first, so 1,700 distinct ids take three queries of 800, 800 and 100.
    for (chunk in ids.chunked(800)) {
        lines += dao.getSalesReportLines(chunk)
    }
    // Both ranges include their ends; a null refund time never matches, and one invoice can appear
    // in both lists.
    return Triple(
        invoices.filter { it.invoiceDateUtc in start..end },
        invoices.filter { invoice -> invoice.refundedAtUtc?.let { it in start..end } == true },
        lines,
    )
}
