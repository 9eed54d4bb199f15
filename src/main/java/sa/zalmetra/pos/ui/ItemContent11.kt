/*
 * Draws one row of a lazy voucher list. The voucher at the given index becomes a ReadOnlyRecord.
 * Its title is a type label followed by the voucher number. Its three-line detail holds the
 * description, the date and the account name. Its trailing value is the formatted amount. The
 * state holder is read on every call to find the account.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sa.zalmetra.pos.data.FinancialAccountEntity
import sa.zalmetra.pos.data.VoucherEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.tr

class ItemContent11(
    private val items: List<Any?>,
    private val stateDelegate: State<ArchiveUiState>,
) : (LazyItemScope, Int, Composer, Int) -> Unit
{
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        // p4 is made mutable so the change flags found below are merged with the flags the caller
        // passed in.
        @Suppress("NAME_SHADOWING") var p4 = p4
        sourceInformation(p3, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which arguments changed so the item can be skipped when nothing did.
        if ((p4 and 6) == 0) {
            p4 = p4 or if (p3.changed(p1)) 4 else 2
        }
        if ((p4 and 48) == 0) {
            p4 = p4 or if (p3.changed(p2)) 32 else 16
        }
        // The composer may skip only when the masked flags equal 146, meaning both arguments are
        // marked unchanged. A changed index gives 162, which masks to 130, so the row is drawn.
        if (p3.shouldExecute((p4 and 147) != 146, p4 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, p4, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every element must be a VoucherEntity, or the cast throws. An index outside the list
            // also throws.
            val voucher = items[p2] as VoucherEntity
            // The replace group must be closed by endReplaceGroup on the same path.
            p3.startReplaceGroup(-829153208)
            sourceInformation(p3, "CN(voucher)*107@8548L221:ReadOnlyArchivePane.kt#g28tca")
            // Only the three exact type codes get their own label. Any other code, including
            // lowercase or unknown ones, falls to the last label.
            val type = when (voucher.type) {
                "RECEIPT" -> "سند قبض"
                "PAYMENT" -> "سند دفع"
                "TRANSFER" -> "تحويل"
                else -> "مصروف"
            }
            // The account is found by a linear search of the accounts by id. If none matches, the
            // third line is empty.
            ReadOnlyRecord(
                tr(type) + " " + voucher.number,
                "${voucher.description}\n${dateText(voucher.voucherDateUtc)}\n${readOnlyArchivePaneLambda8(stateDelegate).accounts.firstOrNull { it.id == voucher.accountId }?.name.orEmpty()}",
                Money(voucher.amountMinor).format(),
                p3,
                0,
            )
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipping, the composer keeps the row drawn earlier.
            p3.skipToGroupEnd()
        }
    }
}
