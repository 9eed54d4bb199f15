/*
 * Draws one purchase return as an outlined card in a lazy list: a semi-bold return number, the
 * date and source invoice, the money amounts, and an optional note. The source invoice text comes
 * from invoiceById, which is keyed by the return's invoiceId. Change flags for the scope and index
 * decide whether the card is rebuilt or its previous group is kept.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import sa.zalmetra.pos.data.PurchaseReturnEntity

class PurchaseFinancialReportsPaneItemsDefault12(
    private val items: List<PurchaseReturnEntity>,
    private val invoiceById: Map<Long, String>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed = changed
        // The flags merge as in the other cards: 0x4 or 0x2 for the scope, 0x20 or 0x10 for the
        // index. The body is skipped only when the bits masked by 0x93 equal 0x92.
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
            val ret = items[index]
            composer.startReplaceGroup(-1750759381)
            sourceInformation(composer, "CN(v)*97@12376L240,97@12339L277:PurchaseFinancialReportsPane.kt#g28tca")
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("مرتجع ${ret.returnNumber}", fontWeight = FontWeight.SemiBold)
                    // If invoiceId has no entry in invoiceById, the lookup yields null and orEmpty
                    // prints nothing after the label. With the map {5 to "INV-9"}, invoiceId 5
                    // shows INV-9.
                    Text("التاريخ: ${GregorianAutoYearDate.formatIsoAsDmy(ret.returnDate)} — من فاتورة: ${invoiceById[ret.invoiceId].orEmpty()}")
                    // subtotal, taxAmount and totalAmount are each formatted from the stored
                    // fields; nothing is summed here.
                    Text("الإجمالي قبل الضريبة: ${ret.subtotal.formatMoney()} — الضريبة: ${ret.taxAmount.formatMoney()} — الإجمالي: ${ret.totalAmount.formatMoney()}")
                    // notes is non-null here, and its line is drawn only when it holds
                    // non-whitespace text.
                    if (ret.notes.isNotBlank()) Text("ملاحظة: ${ret.notes}")
                }
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Keeps the card emitted last time without reading items or invoiceById.
            composer.skipToGroupEnd()
        }
    }

}
