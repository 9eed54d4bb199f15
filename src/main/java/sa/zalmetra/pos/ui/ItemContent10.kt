/*
 * Draws one row of a lazy purchase-invoice list. The row is a ReadOnlyRecord. Its title is the
 * invoice number. Its detail has three lines: the supplier name, the date, and the paid and due
 * amounts. Its trailing value is the formatted grand total. The items list and the state holder
 * are set at construction and read on every call.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sa.zalmetra.pos.data.PurchaseInvoiceEntity
import sa.zalmetra.pos.data.SupplierEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.tr

class ItemContent10(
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
        // The composer may skip only when the masked flags equal 146. For example, if 128 comes in
        // and both arguments are unchanged, the checks add 2 and 16, giving 146. If p2 changed, 32
        // is added instead of 16, giving 162, which masks to 130, so the row is drawn.
        if (p3.shouldExecute((p4 and 147) != 146, p4 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, p4, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every element is assumed to be a PurchaseInvoiceEntity. Any other type throws
            // ClassCastException, and an index outside the list throws IndexOutOfBoundsException.
            val invoice = items[p2] as PurchaseInvoiceEntity
            // The replace group opened here must be closed by endReplaceGroup before the trace
            // ends.
            p3.startReplaceGroup(960585169)
            sourceInformation(p3, "CN(invoice)*101@7755L315:ReadOnlyArchivePane.kt#g28tca")
            // The supplier name comes from a linear search of the suppliers for a matching id. If
            // none matches, the first line is empty and the detail starts with a newline.
            ReadOnlyRecord(
                invoice.invoiceNumber,
                (
                    readOnlyArchivePaneLambda8(stateDelegate).suppliers.firstOrNull { it.id == invoice.supplierId }?.name
                        .orEmpty()
                ) +
                    "\n" + dateText(invoice.invoiceDateUtc) +
                    "\n" + tr("المدفوع") + ": " + Money(invoice.paidTotalMinor).format() +
                    " • " + tr("المستحق") + ": " + Money(invoice.dueTotalMinor).format(),
                Money(invoice.grandTotalMinor).format(),
                p3,
                0,
            )
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipping, the composer keeps the row it drew last time for this group.
            p3.skipToGroupEnd()
        }
    }
}
