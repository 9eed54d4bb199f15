/*
 * A partial sales return: loads what the invoice still allows to return, takes a quantity (and,
 * where allowed, a unit price) per line and a reason, reviews the amounts (SalesReturnPreview) and
 * saves the reviewed return with its hash (SalesReturnSave). isCash marks an invoice paid in cash
 * only, whose refund goes back to the cash box.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.ReturnLineRequest
import sa.zalmetra.pos.data.ReturnableSale
import sa.zalmetra.pos.data.SalesReturnEntity
import sa.zalmetra.pos.data.SalesReturnReview
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr
import java.math.BigDecimal
import java.util.UUID

/**
 * Works in two steps. It loads the returnable lines once per invoiceId, builds the request rows
 * from the typed quantities and prices on every recomposition, and previews them; a non-null
 * reviewed switches to the review page, whose confirmation saves. busy is raised before each step
 * is launched and is handed to that step along with the state it updates.
 */
@Composable
internal fun SalesReturnDialog(
    invoiceId: String,
    isCash: Boolean,
    load: suspend (String) -> ReturnableSale,
    preview: suspend (String, List<ReturnLineRequest>) -> SalesReturnReview,
    save: suspend (String, String, List<ReturnLineRequest>, String, String) -> SalesReturnEntity,
    close: () -> Unit,
) {
    // Coroutines launched here are cancelled when the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // One request id per opened dialog, so a repeated save cannot post the return twice.
    val requestId = remember { UUID.randomUUID().toString() }
    var sale by remember { mutableStateOf<ReturnableSale?>(null) }
    // Raw quantity text per line, keyed by line.source.key; it is parsed only when rows is built.
    val quantities = remember { mutableStateMapOf<String, String>() }
    // Optional unit-price text per key. A key with no entry yields a null price in its request.
    val prices = remember { mutableStateMapOf<String, String>() }
    val reason = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Non-null switches the dialog to the review page and the confirm button to saving.
    val reviewed = remember { mutableStateOf<SalesReturnReview?>(null) }
    // Handed to both the preview and the save steps, so the save works from the list given at
    // review time.
    val reviewedLines = remember { mutableStateOf<List<ReturnLineRequest>>(emptyList()) }
    // Runs once per invoiceId. On failure, sale stays null, so no lines or rows appear and review
    // stays disabled; the message is shown at the bottom.
    LaunchedEffect(invoiceId) { runCatching { load(invoiceId) }.onSuccess { sale = it }.onFailure { error.value = it.message ?: tr("تعذر فتح الفاتورة") } }
    // Only lines whose text milliOf turns into a positive quantity become requests; empty, zero or
    // unparseable entries are dropped. For example, "0" is skipped and "1.5" is kept.
    val rows = sale?.lines.orEmpty().mapNotNull { line ->
        milliOf(quantities[line.source.key].orEmpty())?.takeIf { it > 0 }?.let { quantity ->
            ReturnLineRequest(line.source.key, quantity, prices[line.source.key]?.let { minorOf(it) })
        }
    }
    // Read once so every part of this composition sees the same page.
    val review = reviewed.value
    ScreenAlertDialog(
        onDismissRequest = { if (!busy.value) close() },
        confirmButton = {
            if (review == null) SettingsPrimaryButton({
                // Set before launching so both buttons disable at once and a second tap cannot
                // start another preview.
                busy.value = true
                scope.launch { SalesReturnPreview(preview, invoiceId, rows, reviewedLines, reviewed, error, busy)() }
            }, enabled = !busy.value && rows.isNotEmpty() && reason.value.isNotBlank()) { Text(tr("مراجعة المرتجع")) }
            else SettingsPrimaryButton({
                busy.value = true
                // The same requestId goes with every save attempt from this dialog.
                scope.launch { SalesReturnSave(save, requestId, invoiceId, review, close, reviewedLines, reason, error, reviewed, busy)() }
            }, enabled = !busy.value) { Text(tr("تأكيد المرتجع")) }
        },
        dismissButton = {
            if (review == null) TextButton(close, enabled = !busy.value) { Text(tr("إلغاء")) }
            else TextButton({ reviewed.value = null }, enabled = !busy.value) { Text(tr("رجوع")) }
        },
        title = { Text(tr("إرجاع أصناف")) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (review == null) {
                    sale?.lines?.forEach { line ->
                        val key = line.source.key
                        Text(tr("{0} • الكمية {1}", line.nameAr, BigDecimal.valueOf(line.source.quantityMilli, 3).stripTrailingZeros().toPlainString()), style = MaterialTheme.typography.titleSmall)
                        // Keeps only digits and dots; whether the result is a valid number is left
                        // to milliOf.
                        OutlinedTextField(quantities[key].orEmpty(), { quantities[key] = it.filter { c -> c.isDigit() || c == '.' } }, label = { Text(tr("كمية المرتجع")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
                        // Without canEditPrice no price field appears, prices stays empty and
                        // every request carries a null price.
                        if (sale?.canEditPrice == true) OutlinedTextField(prices[key].orEmpty(), { prices[key] = moneyInput(it) }, label = { Text(tr("سعر الوحدة للمرتجع شامل الضريبة")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
                    }
                    // The reason is capped at 300 characters and must be non-blank to review.
                    OutlinedTextField(reason.value, { reason.value = it.take(300) }, label = { Text(tr("سبب المرتجع وتعديل السعر إن وُجد")) })
                } else {
                    Text(tr("قيمة المرتجع {0} • الضريبة {1}", Money(review.quote.grossMinor).format(), Money(review.quote.taxMinor).format()), style = MaterialTheme.typography.titleSmall)
                    // The deferred-balance reduction is shown only when it is positive.
                    if (review.settlement.debtReductionMinor > 0) Text(tr("تخفيض الآجل: {0}", Money(review.settlement.debtReductionMinor).format()))
                    review.settlement.allocations.forEach { Text(tr("يُرد {0} عبر {1}", Money(it.amountMinor).format(), it.source.method)) }
                    // A note only; the allocations above are shown either way.
                    if (isCash) Text(tr("يُرد المبلغ نقدًا من الصندوق"), style = MaterialTheme.typography.bodySmall)
                }
                // Errors from load, preview or save appear on both pages.
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
