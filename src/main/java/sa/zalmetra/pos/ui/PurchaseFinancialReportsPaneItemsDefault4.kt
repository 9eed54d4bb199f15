/*
 * Draws one account movement as an outlined card in a lazy list, taking the row from items at the
 * index passed in. It first merges change checks for the scope and index into the changed flags,
 * then either builds the card or skips the whole group. The card shows a header with the date,
 * type label and amount, then rows for the reference, document type, supplier and party, an
 * optional link row and an optional note.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import sa.zalmetra.pos.reporting.AccountMovement

class PurchaseFinancialReportsPaneItemsDefault4(
    private val items: List<AccountMovement>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed = changed
        // Bits 0x6 and 0x30 are filled only when the caller left them unset: 0x4 or 0x2 for a
        // changed or unchanged scope, 0x20 or 0x10 for the index. shouldExecute gets false only
        // when the masked bits equal 0x92. For example, incoming 0x80 with both unchanged gives
        // 0x92, while incoming 0 with a new index gives 0x22 and runs.
        if (changed and 0x6 == 0) {
            changed = changed or if (composer.changed(it)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip when neither the scope nor the index changed.
        if (composer.shouldExecute(changed and 0x93 != 0x92, changed and 0x1)) {
            if (isTraceInProgress()) traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            // index must lie inside items, or this throws IndexOutOfBoundsException.
            val m = items[index]
            composer.startReplaceGroup(362941230)
            sourceInformation(composer, "CN(a)*95@11621L358,95@11584L395:PurchaseFinancialReportsPane.kt#g28tca")
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(AccountMovementUi.dateLabel(m.epochDay), fontWeight = FontWeight.SemiBold)
                        Text(AccountMovementUi.displayType(m.documentType))
                        // The fixed 80 dp width and single line keep the amount column the same
                        // width on every card.
                        Text(m.changeAmount.formatMoneyForAccount(), fontWeight = FontWeight.Bold, modifier = Modifier.width(80.dp), color = MaterialTheme.colorScheme.primary, maxLines = 1)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("رقم الحركة: ${m.refNo}")
                        Text("الحركة: ${m.documentType}")
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("المورد: ${m.supplierRef}")
                        Text("الحساب: ${m.partyName ?: "--"}")
                    }
                    // A blank but non-null linkedDocRef does not show this row by itself.
                    if (!m.linkedDocRef.isNullOrBlank() || m.linkedDocumentType != null || m.epochDayTime != null) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            // Only null parts fall back to the movement's own values. With
                            // linkedDocumentType null and linkedDocRef "77", the text is
                            // documentType#77. An empty linkedDocRef leaves nothing after #.
                            Text("الربط: ${m.linkedDocumentType ?: m.documentType}#${m.linkedDocRef ?: m.refNo}")
                            Text("وقت الربط: ${AccountMovementUi.timeLabel(m.epochDayTime)}")
                        }
                    }
                    if (!m.refNote.isNullOrBlank()) Text("ملاحظة: ${m.refNote}")
                }
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Keeps the card emitted last time without reading items.
            composer.skipToGroupEnd()
        }
    }

}
