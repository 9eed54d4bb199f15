package sa.zalmetra.pos.data

// Suspending action that does nothing.
internal val noOpFiscalAction: suspend () -> Unit = {}
