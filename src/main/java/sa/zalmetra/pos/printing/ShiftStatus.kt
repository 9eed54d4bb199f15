/*
 * Shift states as stored in CashShiftEntity.status.
 */
package sa.zalmetra.pos.printing

enum class ShiftStatus {
    OPEN,
    CLOSED
}
