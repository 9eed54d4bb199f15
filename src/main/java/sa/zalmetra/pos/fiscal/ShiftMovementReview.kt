/*
 * Vouchers and purchase invoices found for a shift, with any reconciliation issues raised.
 */
package sa.zalmetra.pos.fiscal

import sa.zalmetra.pos.data.PurchaseInvoiceEntity
import sa.zalmetra.pos.data.VoucherEntity

data class ShiftMovementReview(val vouchers: List<VoucherEntity>,
                               val purchases: List<PurchaseInvoiceEntity>,
                               val issues: List<FiscalReconciliationIssue>)
