/*
 * Renders a customer's loyalty card, showing the name, the point balance, an optional mobile
 * number, the invoice count and the purchase total. When the loyalty program is enabled, it also
 * shows progress toward the next reward. The caller supplies units already counted in the current
 * program, the reward threshold and the remaining amount, and this code only formats them. When
 * config.mode is "SPEND" these values appear as money, and in any other mode they appear as
 * invoice counts. The progress bar reads its value through LoyaltyProgressFraction, and every
 * label goes through tr with positional placeholders.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.CustomerEntity
import sa.zalmetra.pos.data.LoyaltyConfigEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.tr

@Suppress("ktlint:standard:function-naming")
internal class LoyaltyCardContent(
    private val client: CustomerEntity,
    private val invoices: Map<String, List<SalesInvoiceEntity>>,
    private val config: LoyaltyConfigEntity,
    private val units: Long,
    private val threshold: Long,
    private val remaining: Long
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        // Lays out in its own Column with 14dp padding and 5dp vertical gaps rather than in the
        // receiver scope p1.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    // weight(1f) lets the name take the spare row width, so the balance text is
                    // pushed to the row's end.
                    Text(
                        client.name,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        tr("الرصيد المتاح: {0} نقطة", client.loyaltyPoints),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                val mobile = client.mobile
                // The mobile line is shown only when the number is neither null nor blank.
                if (!mobile.isNullOrBlank()) Text(
                    mobile,
                    style = MaterialTheme.typography.bodySmall
                )
                // Sums grandTotalMinor over this customer's invoices; a customer with no entry in
                // invoices gets an empty list, so both the total and the count below are 0.
                val total = (
                        invoices[client.id].orEmpty().sumOf
                        { it.grandTotalMinor }
                        )
                Text(
                    tr(
                        "{0} فاتورة • مشتريات {1}",
                        (invoices[client.id].orEmpty().size), (Money(total).format())
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                // In SPEND mode units is an amount formatted as money; in any other mode it is a
                // count of qualifying invoices.
                if (config.isEnabled)Text(
                    tr(
                        "المحتسب في البرنامج الحالي: {0}",
                        if (config.mode == "SPEND") {
                            Money(units).format()
                        } else {
                            tr("{0} فواتير مؤهلة", units)
                        }
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                if (config.isEnabled)Text(
                    tr(
                        "التقدم للمكافأة التالية: {0} من {1}",
                        if (config.mode == "SPEND") {
                            // Progress within the current cycle is units modulo threshold: units
                            // 2350 with threshold 1000 shows 350 of 1000, so completed cycles drop
                            // out.
                            Money(units %
                                    threshold).format()
                        } else {
                            (units % threshold).toString()
                        },
                        if (config.mode == "SPEND") {
                            Money(threshold).format()
                        } else {
                            threshold.toString()
                        }
                    )
                )
                if (config.isEnabled)LinearProgressIndicator(
                    remember(units, threshold) {
                        LoyaltyProgressFraction(
                            units, threshold
                        )
                    },
                    Modifier.fillMaxWidth()
                )
                // remaining is shown as the caller passed it, as money in SPEND mode and as an
                // invoice count otherwise, followed by config.rewardPoints.
                if (config.isEnabled)Text(
                    tr(
                        "بقي {0} للحصول على {1} نقطة",
                        if (config.mode == "SPEND") {
                            Money(remaining).format()
                        } else {
                            tr("{0} فواتير مؤهلة", remaining)
                        },
                        config.rewardPoints
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                // Shown only while the point balance is below zero.
                if (client.loyaltyPoints < 0)Text(
                    tr("تسوية مرتجع؛ النقاط القادمة تغطي الرصيد السالب أولًا"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
    }
}
