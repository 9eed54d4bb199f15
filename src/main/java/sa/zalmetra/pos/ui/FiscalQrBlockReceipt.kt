/*
 * Suspends until the given issuance returns the receipt for an invoice id and credit flag.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.printing.FiscalReceipt
import sa.zalmetra.pos.zatca.FiscalIssuance

private suspend fun requestReceipt(issuance: FiscalIssuance, invoiceId: String, credit: Boolean): FiscalReceipt =
    issuance.receipt(invoiceId, credit)
