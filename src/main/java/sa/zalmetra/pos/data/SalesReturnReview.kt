/*
 * Bundles a returnable sale with its quote, settlement and a hash.
 */
package sa.zalmetra.pos.data

data class SalesReturnReview(
    val source: ReturnableSale,
    val quote: ReturnAmountQuote,
    val settlement: ReturnSettlement,
    val hash: String,
)
