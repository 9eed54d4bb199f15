/*
 * Holds one sale's minor-unit amounts, with payable and profit derived exactly as in the aggregate
 * totals and throwing on overflow.
 */
package sa.zalmetra.pos.fiscal

data class OperationalSaleEvent(
    val eventId: String,
    val documentId: String,
    val originalDocumentId: String?,
    val number: String,
    val kind: OperationalEventKind,
    val occurredAtUtc: Long,
    val shiftId: String?,
    val netMinor: Long,
    val vatMinor: Long,
    val grossMinor: Long,
    val roundingMinor: Long,
    val costMinor: Long,
) {
    val payableMinor: Long get() = Math.addExact(grossMinor, roundingMinor)
    /**
     * Profit is net, which excludes VAT, minus cost: net 1000 with cost 700 gives 300.
     */
    val profitMinor: Long get() = Math.subtractExact(netMinor, costMinor)
}
