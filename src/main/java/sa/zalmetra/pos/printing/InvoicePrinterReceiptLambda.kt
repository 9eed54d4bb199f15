package sa.zalmetra.pos.printing

/** Default receipt lookup: yields no fiscal receipt for any invoice. */
internal val noFiscalReceipt: suspend (invoiceId: String, simulation: Boolean) -> FiscalReceipt? = { _, _ -> null }
