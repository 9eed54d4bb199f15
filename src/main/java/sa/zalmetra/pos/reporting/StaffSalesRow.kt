/*
 * One user's sales totals in minor units; cost and profit may be absent.
 */
package sa.zalmetra.pos.reporting

data class StaffSalesRow(
    val userId: String,
    val invoices: Int,
    val grossMinor: Long,
    val refundedMinor: Long,
    val netMinor: Long,
    val taxMinor: Long,
    val costMinor: Long?,
    val profitMinor: Long?,
)
