/*
 * Renders a staff sales summary: a headline profit total for all rows, then one card per row with
 * the staff member's name, invoice count, and gross, refunded, net and profit amounts formatted
 * through Money. Each row is matched to a user by id. A missing user or a missing profit falls
 * back to translated placeholder text. While loading, a progress bar is shown but the content is
 * not hidden.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.reporting.StaffSalesRow
import sa.zalmetra.shared.tr

@Composable
fun StaffPerformancePane(
    rows: List<StaffSalesRow>,
    users: List<UserEntity>,
    loading: Boolean,
) {
    Text(tr("ربح الفترة الإجمالي"), style = MaterialTheme.typography.titleLarge)
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())

    // The total is only known when every row carries a profit figure.
    val total = rows.takeIf { all -> all.all { it.profitMinor != null } }?.sumOf { it.profitMinor!! }
    val s = total?.let { Money(it).format() } ?: tr("غير متاح")
    Text(s, style = MaterialTheme.typography.headlineMedium)
    Text(
        text = tr("بعد تكلفة الأصناف المحفوظة والضريبة، وقبل المصروفات العامة. المرتجع يُنسب لموظف البيع الأصلي بتاريخ إرجاعه."),
        style = MaterialTheme.typography.bodySmall,
    )

    // With no rows, this message appears below a headline total of zero.
    if (rows.isEmpty()) Text(tr("لا توجد مبيعات مطابقة للفلاتر"))
    rows.forEach { row ->
        SettingsActionCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // This is a linear scan for each row, and the first user with a matching id wins.
                val user = users.firstOrNull { it.id == row.userId }
                // A row whose user is not found still gets a card that shows its raw userId.
                Text(user?.displayName ?: tr("موظف غير متاح: {0}", row.userId), style = MaterialTheme.typography.titleMedium)
                Text(tr("عدد الفواتير: {0}", row.invoices))
                Text(tr("إجمالي المبيعات: {0}", Money(row.grossMinor).format()))
                Text(tr("المرتجعات: {0}", Money(row.refundedMinor).format()))
                Text(tr("صافي المبيعات: {0}", Money(row.netMinor).format()))
                val rp = row.profitMinor
                // The row falls back to the same placeholder the headline total uses.
                val sp = rp?.let { Money(it).format() } ?: tr("غير متاح")
                Text(tr("الربح الإجمالي: {0}", sp), fontWeight = FontWeight.Bold)
            }
        }
    }
}
