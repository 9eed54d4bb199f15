package sa.zalmetra.pos.ui

import sa.zalmetra.pos.fiscal.FiscalDocumentState
import sa.zalmetra.pos.zatca.FiscalIssuance

/** Loads the per-document status rows. */
suspend fun loadDocumentStates(issuance: FiscalIssuance): List<FiscalDocumentState> =
    issuance.documentStates()
