/*
 * Bundles a sales invoice with its returnable lines, its earlier returns, their lines and
 * payments, and its refund sources.
 */
package sa.zalmetra.pos.data

data class ReturnableSale(
    val invoice: SalesInvoiceEntity,
    val lines: List<ReturnableSaleLine>,
    val previous: List<SalesReturnEntity>,
    val previousLines: List<SalesReturnLineEntity>,
    val previousPayments: List<SalesReturnPaymentEntity>,
    val remainingDueMinor: Long,
    val sources: List<RefundSource>,
    val canEditPrice: Boolean,
)
