/*
 * Classifies a shift's closing count. Any cash difference, or a card or transfer count that
 * disagrees with its expected total, gives DIFFERENT. Otherwise, a missing card or transfer count
 * gives INCOMPLETE.
 */
@file:JvmName("ClosingMatchKt")

package sa.zalmetra.pos.domain

import sa.zalmetra.pos.data.CashShiftEntity

fun closingMatch(shift: CashShiftEntity): ClosingMatch = when {
    shift.differenceMinor != 0L ||
        (shift.actualCardMinor != null && shift.actualCardMinor != shift.expectedCard) ||
        (shift.actualTransferMinor != null && shift.actualTransferMinor != shift.expectedTransfer) -> ClosingMatch.DIFFERENT
    shift.actualCardMinor == null || shift.actualTransferMinor == null -> ClosingMatch.INCOMPLETE
    else -> ClosingMatch.MATCHED
}
