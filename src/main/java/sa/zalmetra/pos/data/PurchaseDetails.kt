/*
 * Groups one purchase invoice with its lines, returns and returned lines.
 */
package sa.zalmetra.pos.data

data class PurchaseDetails(
    val invoice: PurchaseInvoiceEntity,
    val lines: List<PurchaseInvoiceLineEntity>,
    val returns: List<PurchaseReturnEntity>,
    val returnedLines: List<PurchaseReturnLineEntity>
)
