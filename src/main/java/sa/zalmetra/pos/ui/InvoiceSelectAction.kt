/*
 * Wraps an invoice selection as a no-argument click handler that passes the invoice id.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.data.SalesInvoiceEntity

private class InvoiceSelectAction(
    private val select: (String) -> Unit,
    private val invoice: SalesInvoiceEntity
) : () -> Unit {
    override fun invoke() = select(invoice.id)
}
