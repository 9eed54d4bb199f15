/*
 * Renders one report row as a padded column of text lines: invoice and receipt number, the source
 * name, the approving cashier, the time, and the sale or refund totals.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.reporting.MenuSourceReport
import sa.zalmetra.shared.tr

@Composable
internal fun MenuSourceReportRowContent(
    row: MenuSourceReport.Row,
    kind: String
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A receipt number of zero or below shows a dash.
        val receipt = row.source.receiptNumber.takeIf { it > 0L }?.toString() ?: "—"
        Text(tr("فاتورة {0} • متابعة {1}", row.invoiceNumber, receipt), style = MaterialTheme.typography.titleMedium)
        // Only the exact value "INTERNAL" picks the staff label; every other kind gets the menu
        // device label.
        val label = if (kind == "INTERNAL") tr("موظف الطلب") else tr("جهاز المنيو")
        // A blank registered name shows the unregistered placeholder.
        Text(tr("{0}: {1}", label, row.source.registeredName.ifBlank { tr("غير مسجل") }))
        Text(tr("الكاشير المعتمد: {0}", row.cashierName))
        // The zone is fixed to Asia/Riyadh whatever the device zone is, and Locale.US keeps the
        // digits Latin.
        Text(Instant.ofEpochMilli(row.atUtc).atZone(ZoneId.of("Asia/Riyadh")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)), style = MaterialTheme.typography.bodySmall)
        // Refund rows are drawn in the error colour and labelled as a return; all other rows use
        // onSurface.
        Text(
            tr(
                "{0} • {1} • الضريبة {2}",
                if (row.refund) tr("مرتجع") else tr("بيع معتمد"),
                Money(row.totalMinor).format(),
                Money(row.taxMinor).format()
            ),
            color = if (row.refund) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
        )
    }
}
