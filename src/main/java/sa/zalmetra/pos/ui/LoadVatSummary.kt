package sa.zalmetra.pos.ui

import sa.zalmetra.pos.fiscal.FiscalVatSummary
import sa.zalmetra.pos.zatca.FiscalIssuance

/** Loads the VAT summary of one date range. */
suspend fun loadVatSummary(issuance: FiscalIssuance, fromUtc: Long, untilUtc: Long): FiscalVatSummary =
    issuance.vatSummary(fromUtc, untilUtc)
