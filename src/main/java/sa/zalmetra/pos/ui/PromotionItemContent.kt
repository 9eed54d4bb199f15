/*
 * Renders one promotion as a lazy-list card, found by index in the supplied list. The card shows
 * the name, the value, the validity window and a status checked against the current clock. Editing
 * and deleting only store the promotion in the shared state holders for the caller to act on. The
 * toggle passes the promotion id and the negated enabled flag to the enable callback.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.PromotionEntity
import sa.zalmetra.shared.tr

class PromotionItemContent(
    private val items: List<PromotionEntity>,
    private val enable: (String, Boolean) -> Unit,
    private val editing: MutableState<PromotionEntity?>,
    private val deleting: MutableState<PromotionEntity?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val it = items.get(index)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(it.name, style = MaterialTheme.typography.titleMedium)
                // PERCENT values carry two implied decimals, so 1250 becomes 12.50, then 12.5,
                // shown as "12.5%"; every other kind is formatted as money.
                Text(if (it.kind == "PERCENT") java.math.BigDecimal.valueOf(it.value, 2).stripTrailingZeros().toPlainString() + "%" else sa.zalmetra.pos.domain.Money(it.value).format())
                Text(offerTime(it.startsAt) + " — " + offerTime(it.endsAt))
                // Disabled is checked first; otherwise before startsAt, at or after endsAt, and
                // between them each pick their own label, so the window includes its start and
                // excludes its end.
                val now = System.currentTimeMillis()
                Text(
                    if (!it.enabled) tr("موقوف") else if (now < it.startsAt) tr("مجدول") else if (now >= it.endsAt) tr("منتهي") else tr("فعال الآن"),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { editing.value = it }) { Text(tr("تعديل")) }
                    TextButton(onClick = { enable(it.id, !it.enabled) }) { Text(if (it.enabled) tr("إيقاف") else tr("تفعيل")) }
                }
                // Delete sits below the action row, directly in the card's column.
                TextButton(onClick = { deleting.value = it }) { Text(tr("حذف")) }
            }
        }
    }
}
