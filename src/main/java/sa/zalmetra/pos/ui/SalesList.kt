/*
 * Sales history: a search over the recent invoices and, for the chosen one, its details (lines,
 * payments, returns) with reprint in Arabic or English, a full refund after a confirmation, a
 * partial return (SalesReturnDialog) and the reprint of each return.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats epoch milliseconds in the device's default time zone; Locale.US keeps the digits Latin
 * whatever the device language, and a new formatter is built on each call.
 */
private fun saleTime(value: Long) = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(value))

@Composable
internal fun SalesList(viewModel: PosViewModel, state: ManagementUiState) {
    // Holds the details of the invoice last passed to selectInvoice, collected only while the
    // screen's lifecycle is active.
    val details by viewModel.selectedSaleDetails.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    // Gates the details dialog separately from details, which keeps the last loaded invoice after
    // the dialog is closed.
    var open by remember { mutableStateOf(false) }
    var refunding by remember { mutableStateOf(false) }
    // Invoice id of the open partial-return dialog. While it is set, the details dialog is hidden
    // so the two dialogs never stack.
    var returning by remember { mutableStateOf<String?>(null) }
    // A blank query shows every sale. Otherwise the trimmed query is matched case-insensitively as
    // a substring of the invoice number or customer name; listOfNotNull skips a missing name. For
    // example, " inv-12 " matches "INV-120".
    val visible = state.sales.filter { query.isBlank() || listOfNotNull(it.invoiceNumber, it.customerName).any { text -> text.contains(query.trim(), true) } }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text(tr("بحث برقم الفاتورة أو العميل")) }, singleLine = true) }
        // The same message covers an empty history and a query with no matches.
        if (visible.isEmpty()) item { Text(tr("لا توجد فواتير")) }
        // Keying by id keeps each card's composition tied to its sale when the list is filtered or
        // reordered.
        items(visible, key = { it.id }) { sale ->
            Card({ viewModel.selectInvoice(sale.id); open = true }, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(tr("فاتورة {0} • {1}", sale.invoiceNumber, Money(sale.grandTotalMinor).format()), style = MaterialTheme.typography.titleMedium)
                    // The refunded marker is added only when refundedAtUtc is set, and the null
                    // entry is dropped before joining.
                    Text(listOfNotNull(saleTime(sale.invoiceDateUtc), sale.customerName, if (sale.refundedAtUtc != null) tr("مسترجعة") else null).joinToString(" • "))
                }
            }
        }
    }
    // details is used only while open, so a closed dialog stays closed even though details still
    // holds an invoice.
    val sale = details?.takeIf { open }
    // When the return dialog closes, open is still true, so this dialog comes back on the same
    // invoice.
    if (sale != null && returning == null) {
        val invoice = sale.invoice
        // The returns already recorded against this invoice. They decide below whether a full
        // refund is still offered.
        val returns = state.salesReturns.filter { it.invoiceId == invoice.id }
        ScreenAlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton({ open = false }) { Text(tr("إغلاق")) } },
            title = { Text(tr("فاتورة {0}", invoice.invoiceNumber)) },
            text = {
                Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(saleTime(invoice.invoiceDateUtc))
                    sale.lines.forEach { line ->
                        Text(tr("{0} × {1} = {2}", line.productName, BigDecimal.valueOf(line.quantityMilli, 3).stripTrailingZeros().toPlainString(), Money(line.lineTotalMinor).format()))
                    }
                    HorizontalDivider()
                    Text(tr("الضريبة {0} • الإجمالي {1}", Money(invoice.taxTotalMinor).format(), Money(invoice.grandTotalMinor).format()), style = MaterialTheme.typography.titleSmall)
                    sale.payments.forEach { Text(tr("{0}: {1}", it.method, Money(it.amountMinor).format())) }
                    // The deferred amount is shown only when it is positive.
                    if (invoice.dueTotalMinor > 0) Text(tr("آجل: {0}", Money(invoice.dueTotalMinor).format()))
                    if (invoice.refundedAtUtc != null) Text(tr("تم استرجاع الفاتورة"), color = MaterialTheme.colorScheme.error)
                    SettingsActions {
                        if (viewModel.hasPermission(AppPermission.REPRINT)) TextButton({ viewModel.reprintInvoice(invoice.id) }) { Text(tr("إعادة الطباعة")) }
                        if (viewModel.hasPermission(AppPermission.PRINT_ENGLISH)) TextButton({ viewModel.reprintInvoiceEnglish(invoice.id) }) { Text(tr("نسخة إنجليزية")) }
                        // Both return actions need the REFUND permission and are hidden once the
                        // invoice is refunded.
                        if (viewModel.hasPermission(AppPermission.REFUND) && invoice.refundedAtUtc == null) {
                            TextButton({ returning = invoice.id }) { Text(tr("إرجاع أصناف")) }
                            // A full refund is offered only while no partial return exists for
                            // this invoice.
                            if (returns.isEmpty()) TextButton({ refunding = true }) { Text(tr("استرجاع الفاتورة كاملة"), color = MaterialTheme.colorScheme.error) }
                        }
                    }
                    returns.forEach { entry ->
                        Text(tr("مرتجع {0} • {1}", entry.number, Money(entry.grossMinor).format()))
                        if (viewModel.hasPermission(AppPermission.REPRINT)) TextButton({ viewModel.reprintSalesReturn(entry.id) }) { Text(tr("طباعة المرتجع")) }
                    }
                }
            },
        )
        // The confirmation is drawn over the details dialog. Confirming calls refundInvoice and
        // closes only the confirmation, leaving the details open.
        if (refunding) ScreenAlertDialog(
            onDismissRequest = { refunding = false },
            confirmButton = { TextButton({ viewModel.refundInvoice(invoice.id); refunding = false }) { Text(tr("تأكيد الاسترجاع")) } },
            dismissButton = { TextButton({ refunding = false }) { Text(tr("إلغاء")) } },
            title = { Text(tr("استرجاع الفاتورة كاملة؟")) },
            text = { Text(tr("يعاد المخزون ويسجل المرتجع بكامل قيمة الفاتورة {0}.", invoice.invoiceNumber)) },
        )
    }
    // isCash is true when every payment's method is "CASH". It is also true when there are no
    // payments, since all() holds on an empty list, and when details is null, through the elvis.
    // Closing the return dialog clears returning, which brings the details dialog back.
    returning?.let { id ->
        SalesReturnDialog(id, sale?.payments?.all { it.method == "CASH" } ?: true, viewModel::returnableSale, viewModel::reviewSalesReturn, viewModel::saveSalesReturn) { returning = null }
    }
}
