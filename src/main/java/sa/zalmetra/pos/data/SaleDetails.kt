/*
 * Holds a sales invoice together with its lines and payments.
 */
package sa.zalmetra.pos.data

data class SaleDetails(
    val invoice: SalesInvoiceEntity,
    val lines: List<SalesInvoiceLineEntity>,
    val payments: List<SalesPaymentEntity>,
)
