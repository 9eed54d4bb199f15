/*
 * Collects seller, optional buyer, lines and tenders for one invoice draft; discount and rounding
 * default to zero with empty reasons.
 */
package sa.zalmetra.pos.fiscal

data class FiscalInvoiceDraft(
    val operationKey: String,
    val subtype: FiscalSubtype,
    val seller: FiscalParty,
    val buyer: FiscalParty?,
    val supplyDate: String,
    val lines: List<FiscalDraftLine>,
    val tenders: List<FiscalTender>,
    val documentDiscountNetMinor: Long = 0,
    val discountReason: String = "",
    val roundingMinor: Long = 0,
    val roundingReason: String = "",
)
