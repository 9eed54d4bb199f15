/*
 * One pending variance per shift and channel, as produced by ShiftVarianceDao.pending;
 * differenceMinor equals actualMinor minus expectedMinor.
 */
package sa.zalmetra.pos.data

data class ShiftVarianceRow(
    val shiftId: String,
    val shiftNumber: String,
    val channel: String,
    val expectedMinor: Long,
    val actualMinor: Long,
    val differenceMinor: Long,
    val accountId: String,
    val closedAtUtc: Long,
)
