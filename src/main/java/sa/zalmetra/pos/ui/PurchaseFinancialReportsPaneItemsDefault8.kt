/*
 * Draws one purchase invoice as an outlined card in a lazy list: a semi-bold number heading, a
 * line with the date and supplier, and the formatted total. Change flags for the scope and index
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

import sa.zalmetra.pos.data.PurchaseInvoiceEntity

class PurchaseFinancialReportsPaneItemsDefault8(
    private val items: List<PurchaseInvoiceEntity>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        it: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed = changed
        // The flags merge the same way as in the movement card: the body runs unless the bits
        // masked by 0x93 equal 0x92, as with incoming 0x80 and both inputs unchanged.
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
            val invoice = items[index]
            composer.startReplaceGroup(-1350636807)
            sourceInformation(composer, "CN(v)*96@12077L223,96@12040L260:PurchaseFinancialReportsPane.kt#g28tca")
            OutlinedCard(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("فاتورة ${invoice.invoiceNumber}", fontWeight = FontWeight.SemiBold)
                    // invoiceDate goes through formatIsoAsDmy for display, and a null supplierName
                    // prints as empty text.
                    Text("التاريخ: ${GregorianAutoYearDate.formatIsoAsDmy(invoice.invoiceDate)} — المورد: ${invoice.supplierName.orEmpty()}")
                    Text("الإجمالي: ${invoice.totalAmount.formatMoney()}")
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
