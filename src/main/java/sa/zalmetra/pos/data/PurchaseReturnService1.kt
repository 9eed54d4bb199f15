package sa.zalmetra.pos.data

/** A suspend block that does nothing. */
internal val emptyPurchaseReturnBlock: suspend () -> Unit = {}
