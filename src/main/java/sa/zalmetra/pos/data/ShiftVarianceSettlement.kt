/*
 * Mirrors one shift_variance_settlements row field for field, and every value is required because
 * every column there is NOT NULL.
 */
package sa.zalmetra.pos.data

data class ShiftVarianceSettlement(
    val id: String,
    val shiftId: String,
    val channel: String,
    val differenceMinor: Long,
    val treatment: String,
    val accountId: String,
    val voucherId: String,
    val voucherNumber: String,
    val approvedBy: String,
    val approvedAtUtc: Long,
    val reason: String
)
