package sa.zalmetra.pos.data

/** مرجع قبض الأصل الذي سترد منه النقدية المطلوبة. */
data class RefundSource(
    val key: String,
    val accountId: String,
    val method: String,
    val paidMinor: Long,
    val collectionKey: String? = null,
    val entryId: String? = null,
)
