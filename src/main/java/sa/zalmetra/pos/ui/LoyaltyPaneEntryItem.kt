/*
 * Renders one loyalty ledger entry in a lazy list as a column. The column holds the invoice number
 * with a type label, the point amount or an explanatory note, the creation time and a divider. All
 * labels pass through tr with positional arguments.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import sa.zalmetra.pos.data.LoyaltyEntryEntity
import sa.zalmetra.shared.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private class LoyaltyPaneEntryItem(
    private val items: List<LoyaltyEntryEntity>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val typeLabel =
                when (entry.type) {
                    "REDEEM" -> tr("استخدام")
                    "EARN" -> if (entry.points == 0L) tr("تقدم نحو المكافأة") else tr("اكتساب")
                    "RESTORE" -> tr("استعادة نقاط")
                    else -> tr("تسوية مرتجع")
                }
            Text(tr("فاتورة {0} • {1}", entry.invoiceNumber, typeLabel))
            val points =
                if (entry.type == "EARN" && entry.points == 0L) {
                    tr("فاتورة مؤهلة؛ تُمنح النقاط عند اكتمال شرط المكافأة")
                } else {
                    tr("{0} نقطة", entry.points)
                }
            Text(
                points,
                color =
                    when {
                        // Only negative amounts use the error color, and zero and positive amounts
                        // use primary.
                        entry.points < 0 -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.primary
                    },
            )
            Text(
                SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(entry.createdAt)),
                style = MaterialTheme.typography.bodySmall,
            )
            // Each entry ends with a divider, which separates consecutive rows.
            HorizontalDivider()
        }
    }
}
