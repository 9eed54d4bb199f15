/*
 * Being file-private lets the same-named helper elsewhere in this package coexist without
 * clashing; it just forwards to issuance.receipt.
 */
package sa.zalmetra.pos.ui

import sa.zalmetra.pos.printing.FiscalReceipt
import sa.zalmetra.pos.zatca.FiscalIssuance

private suspend fun requestReceipt(issuance: FiscalIssuance, invoiceId: String, credit: Boolean): FiscalReceipt =
    issuance.receipt(invoiceId, credit)
