package sa.zalmetra.pos.fiscal

/** كمية واقعية يطلب المشتري إرجاعها من بند سُجّل من قبل في فاتورة أصلية. */
data class FiscalReturnLine(
    val originalLineId: String,
    val quantityMilli: Long,
)
