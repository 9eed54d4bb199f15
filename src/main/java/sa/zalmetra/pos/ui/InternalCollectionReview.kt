/*
 * Shows a card summarising a collection recorded on an employee's device, read from a JSON
 * payload, and asks for confirmation twice before calling approve. The card button only sets a
 * local flag that opens a dialog. Only the dialog's confirm button calls approve. The `enabled`
 * flag gates both confirm buttons.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.printing.paymentLabel
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

@Composable
fun InternalCollectionReview(raw: String, enabled: Boolean, approve: () -> Unit) {
    // The parse is keyed on raw, so it reruns only when the payload string changes. A missing
    // "method" or "amount" key makes getString or getLong throw during composition.
    val payload = remember(raw) { JSONObject(raw) }
    // This flag has no key, so an open dialog stays open when raw changes.
    var confirm by remember { mutableStateOf(false) }
    val summary = "${paymentLabel(payload.getString("method"))} • ${Money(payload.getLong("amount")).format()}"
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("تحصيل مسجل من جهاز الموظف"), style = MaterialTheme.typography.titleMedium)
            Text(summary)
            // optString gives an empty string for a missing key, so in that case the reference
            // line is skipped.
            if (payload.optString("reference").isNotBlank()) Text(payload.optString("reference"))
            Text(tr("لا تحصّل المبلغ مرة أخرى. تأكد من الموظف أو إيصال الشبكة قبل الاعتماد؛ التطبيق لا يتحقق من جهاز الشبكة."))
            ScreenButton({ confirm = true }, Modifier.fillMaxWidth(), enabled) { Text(tr("تأكيد الاستلام")) }
        }
    }
    if (confirm) ScreenAlertDialog(
        onDismissRequest = { confirm = false }, title = { Text(tr("تأكيد التحصيل من الموظف")) },
        text = { Text(summary + "\n" + tr("سيُسجل هذا المبلغ في مناوبتك ويصدر للطلب فاتورة واحدة. عند وجود اختلاف ارجع للموظف قبل المتابعة.")) },
        confirmButton = { ScreenButton({ confirm = false; approve() }, enabled = enabled) { Text(tr("اعتماد")) } },
        dismissButton = { TextButton({ confirm = false }) { Text(tr("رجوع")) } })
}
