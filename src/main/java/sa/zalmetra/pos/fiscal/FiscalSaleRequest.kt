package sa.zalmetra.pos.fiscal

/** طلب بيع لا يعرف TLV ولا يكتب حالة. */
data class FiscalSaleRequest(
    val operationKey: String,
    val seller: FiscalParty,
    val buyer: FiscalParty? = null,
    val subtype: FiscalSubtype = FiscalSubtype.SIMPLIFIED,
    val supplyDate: String,
    val classifications: Map<String, VatClass>,
    val customerId: String? = null,
)
