package sa.zalmetra.pos.printing

import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.data.SalesInvoiceLineEntity
import sa.zalmetra.pos.data.SalesPaymentEntity
import sa.zalmetra.pos.data.SalesReturnEntity

/** The data needed to print a sales return. */
data class SalesReturnPrint(
    val record: SalesReturnEntity,
    val original: SalesInvoiceEntity,
    val invoice: SalesInvoiceEntity,
    val lines: List<SalesInvoiceLineEntity>,
    val payments: List<SalesPaymentEntity>,
)
