/*
 * Draws one row of a lazy supplier list. The title is the supplier name, the detail is the mobile
 * number, and the trailing value is the formatted current balance. It reads only the captured
 * items list, with no state holder.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sa.zalmetra.pos.data.SupplierEntity
import sa.zalmetra.pos.domain.Money

class ItemContent12B(
    private val items: List<Any?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit
{
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        @Suppress("NAME_SHADOWING") var p4 = p4
        sourceInformation(p3, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which arguments changed so the item can be skipped when nothing did.
        if ((p4 and 6) == 0) {
            p4 = p4 or if (p3.changed(p1)) 4 else 2
        }
        if ((p4 and 48) == 0) {
            p4 = p4 or if (p3.changed(p2)) 32 else 16
        }
        // The body runs unless the masked flags equal 146. For example, 128 plus the unchanged
        // markers 2 and 16 gives 146, and the row may be skipped.
        if (p3.shouldExecute((p4 and 147) != 146, p4 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, p4, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // A non-SupplierEntity element throws ClassCastException.
            val supplier = items[p2] as SupplierEntity
            p3.startReplaceGroup(-494955129)
            sourceInformation(p3, "CN(it)*112@9330L82:ReadOnlyArchivePane.kt#g28tca")
            // A null mobile becomes an empty detail line.
            ReadOnlyRecord(supplier.name, supplier.mobile.orEmpty(), Money(supplier.currentBalanceMinor).format(), p3, 0)
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the previously drawn row.
            p3.skipToGroupEnd()
        }
    }
}
