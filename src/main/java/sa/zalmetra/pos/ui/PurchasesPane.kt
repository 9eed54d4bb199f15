/*
 * Lists purchase invoices and purchase returns, shows one invoice's full details, and records a
 * new return against it through a two-step dialog. PurchasesPane holds the list and detail state
 * and loads an invoice through the suspend `load` callback when a card is tapped.
 * PurchaseReturnDialog collects quantities, optional price overrides, a refund, an account and
 * supplier credit data. It re-derives drafts, a quote and validity on every recomposition, then
 * hands them back through `save`. After a successful save the pane reloads the invoice so returned
 * quantities and the return list reflect the new record. The helpers below convert stored
 * thousandths and minor units to text and back.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import sa.zalmetra.pos.data.FinancialAccountEntity
import sa.zalmetra.pos.data.PurchaseDetails
import sa.zalmetra.pos.data.PurchaseReturnDraft
import sa.zalmetra.pos.data.PurchaseReturnEntity
import sa.zalmetra.pos.data.SupplierDocumentDates
import sa.zalmetra.pos.data.isFinancial
import sa.zalmetra.pos.data.purchaseReturnQuote
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

/**
 * Renders the invoices/returns tabs with a search box and opens an invoice dialog for the tapped
 * row. The `save` callback receives, in order, a request id, the invoice id, the return drafts,
 * the refund in minor units, the account id, the reason, the supplier credit number and the
 * supplier credit date, and returns the stored return entity.
 */
@Composable
internal fun PurchasesPane(
    state: ManagementUiState,
    create: () -> Unit,
    load: suspend (String) -> PurchaseDetails,
    canReturn: Boolean,
    canReceive: Boolean,
    canEditPrice: Boolean = false,
    save: suspend (
        String,
        String,
        List<PurchaseReturnDraft>,
        Long,
        String,
        String,
        String,
        String,
    ) -> PurchaseReturnEntity,
) {
    // Holds either "invoices" or "returns". Any other value falls into the returns branch of the
    // list below.
    var tab by remember { mutableStateOf("invoices") }
    var search by remember { mutableStateOf("") }
    // A non-null value shows the invoice detail dialog. Setting it back to null closes that
    // dialog.
    var selected by remember { mutableStateOf<PurchaseDetails?>(null) }
    // Set while a load is running. It both shows the progress bar and blocks further taps from
    // starting a second load.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // While true, the return dialog replaces the detail dialog. `selected` stays set, so closing
    // the return dialog brings the detail dialog back.
    var returnOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Loads an invoice's details in the composition's coroutine scope and stores the result in
    // `selected`, which opens the detail dialog.
    fun open(id: String) {
        // Taps that arrive while a load is in flight are ignored rather than queued.
        if (busy) {
            return
        }
        busy = true
        scope.launch {
            try {
                // The error is cleared only after a successful load, so a previous failure message
                // stays visible until the next invoice opens.
                selected = load(id)
                error = ""
            } catch (exception: Exception) {
                // An exception without a message falls back to a fixed translated text. `busy` is
                // reset in `finally` on both paths.
                error = exception.message ?: tr("تعذر فتح الفاتورة")
            } finally {
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsActions {
            SettingsChoiceChip(tab == "invoices", { tab = "invoices" }) {
                Text(tr("فواتير المشتريات"))
            }
            SettingsChoiceChip(tab == "returns", { tab = "returns" }) {
                Text(tr("مرتجعات المشتريات"))
            }
            // Creating an invoice needs at least one supplier and one product in state. With
            // either list empty the button stays disabled.
            SettingsTonalButton(
                onClick = create,
                enabled = state.suppliers.isNotEmpty() && state.products.isNotEmpty(),
            ) {
                Text(tr("إنشاء فاتورة"))
            }
        }
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            label = { Text(tr("بحث في المشتريات")) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        if (error.isNotBlank()) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }

        // Indexes the loaded invoices by id so each return row can show its invoice number and
        // supplier name. A return whose invoice is not in `state.purchases` shows blanks.
        val map = state.purchases.associateBy { it.id }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (tab == "invoices") {
                // A blank search shows every invoice. Otherwise a row matches if the text appears,
                // ignoring case, in the invoice number, the supplier's invoice number, the stored
                // supplier name, or the name looked up from `state.suppliers`.
                val rows = state.purchases.filter { invoice ->
                    search.isBlank() ||
                        listOf(
                            invoice.invoiceNumber,
                            invoice.supplierInvoiceNumber.orEmpty(),
                            invoice.supplierName,
                            state.suppliers.firstOrNull { it.id == invoice.supplierId }?.name
                                .orEmpty(),
                        ).any { it.contains(search, true) }
                }
                // The placeholder is an extra item, and the following `items` call still runs with
                // an empty list.
                if (rows.isEmpty()) {
                    item { Text(tr("لا توجد فواتير مشتريات")) }
                }
                // Keying by invoice id lets the lazy list keep item state stable when the filtered
                // rows change.
                items(rows, key = { it.id }) { invoice ->
                    OutlinedCard(onClick = { open(invoice.id) }, modifier = Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(invoice.invoiceNumber)
                            Text(
                                invoice.supplierName.ifBlank {
                                    state.suppliers.firstOrNull { it.id == invoice.supplierId }?.name.orEmpty()
                                },
                            )
                            Text(purchaseDate(invoice.invoiceDateUtc))
                            Text(tr("الإجمالي: {0}", Money(invoice.grandTotalMinor).format()))
                            Text(
                                tr(
                                    "المسدد: {0} • الآجل: {1}",
                                    Money(invoice.paidTotalMinor).format(),
                                    Money(invoice.dueTotalMinor).format(),
                                ),
                            )
                        }
                    }
                }
            } else {
                // Return rows match the search on the return number, the supplier credit number,
                // or the linked invoice's number and supplier name. Case is ignored.
                val rows = state.purchaseReturns.filter { rv ->
                    search.isBlank() ||
                        listOf(
                            rv.number,
                            map[rv.invoiceId]?.invoiceNumber.orEmpty(),
                            map[rv.invoiceId]?.supplierName.orEmpty(),
                            rv.supplierCreditNumber,
                        ).any { it.contains(search, true) }
                }
                if (rows.isEmpty()) {
                    item { Text(tr("لا توجد مرتجعات مشتريات")) }
                }
                // Tapping a return opens its original invoice rather than the return itself,
                // because the detail dialog is built from invoice details.
                items(rows, key = { it.id }) { rv ->
                    OutlinedCard(onClick = { open(rv.invoiceId) }, modifier = Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text("${rv.number} • ${purchaseDate(rv.returnedAtUtc)}")
                            // Shows the linked invoice number from `map`. It is an empty line when
                            // the invoice is not in the loaded purchase list.
                            Text(map[rv.invoiceId]?.invoiceNumber.orEmpty())
                            Text(
                                tr(
                                    "الإجمالي: {0} • الضريبة: {1}",
                                    Money(rv.totalMinor).format(),
                                    Money(rv.taxMinor).format(),
                                ),
                            )
                            Text(rv.reason)
                        }
                    }
                }
            }
        }
    }

    // Both dialogs hang off the loaded details, so nothing is shown until `open` has filled
    // `selected`.
    selected?.let { details ->
        if (!returnOpen) {
            // Dismissing, or pressing the close button, clears `selected`. The dialog does not fit
            // the system windows, so the safe-drawing and IME paddings keep content clear of bars
            // and the keyboard.
            ScreenAlertDialog(
                onDismissRequest = {
                    selected = null
                },
                confirmButton = {
                    TextButton(onClick = { selected = null }) {
                        Text(tr("إغلاق"))
                    }
                },
                modifier = Modifier.safeDrawingPadding().imePadding(),
                title = {
                    Text(tr("فاتورة مشتريات {0}", details.invoice.invoiceNumber))
                },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            details.invoice.supplierName.ifBlank {
                                state.suppliers.firstOrNull { it.id == details.invoice.supplierId }?.name ?: ""
                            },
                        )
                        Text(purchaseDate(details.invoice.invoiceDateUtc))
                        Text(
                            tr(
                                "تاريخ فاتورة المورد: {0}",
                                details.invoice.supplierDocumentDate ?: tr("غير مسجل"),
                            ),
                        )
                        details.invoice.supplierInvoiceNumber?.let {
                            Text(tr("رقم فاتورة المورد: {0}", it))
                        }

                        // For each line, the quantity already returned is the sum of
                        // `quantityMilli` over returned lines whose `originalLineId` points at it.
                        // The sum is in thousandths, like the line quantity.
                        for (line in details.lines) {
                            val returned = details.returnedLines.filter { it.originalLineId == line.id }.sumOf { it.quantityMilli }
                            OutlinedCard(Modifier.fillMaxWidth()) {
                                Column(Modifier.padding(10.dp)) {
                                    Text(line.productName)
                                    Text(
                                        "${purchaseQuantity(line.quantityMilli)} × " +
                                            "${Money(line.unitPriceMinor).format()} • " +
                                            "${tr("الإجمالي")} ${Money(line.lineTotalMinor).format()}",
                                    )
                                    Text(tr("ضريبة: {0}", Money(line.taxMinor).format()))
                                    // A returned quantity appears only when something has been
                                    // returned from this line.
                                    if (returned > 0L) {
                                        Text(tr("الكمية المرتجعة: {0}", purchaseQuantity(returned)))
                                    }
                                }
                            }
                        }

                        HorizontalDivider()
                        Text(tr("إجمالي الفاتورة: {0}", Money(details.invoice.grandTotalMinor).format()))
                        Text(tr("الضريبة: {0}", Money(details.invoice.taxTotalMinor).format()))
                        Text(tr("المدفوع عند الشراء: {0}", Money(details.invoice.paidTotalMinor).format()))
                        Text(tr("الآجل عند الشراء: {0}", Money(details.invoice.dueTotalMinor).format()))

                        // Each earlier return shows its totals, its refund to an account, any
                        // retained price difference and its supplier balance reduction.
                        if (details.returns.isNotEmpty()) {
                            Text(
                                tr("مرتجعات هذه الفاتورة"),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            for (rv in details.returns) {
                                OutlinedCard(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(10.dp)) {
                                        Text("${rv.number} • ${purchaseDate(rv.returnedAtUtc)}")
                                        Text(
                                            tr(
                                                "الإجمالي: {0} • الضريبة: {1}",
                                                Money(rv.totalMinor).format(),
                                                Money(rv.taxMinor).format(),
                                            ),
                                        )
                                        Text(tr("المسترد للحساب: {0}", Money(rv.refundedMinor).format()))
                                        // A retained price difference shows only when it is
                                        // positive.
                                        if (rv.retainedPriceMinor > 0L) {
                                            Text(tr("فرق السعر غير المسترد: {0}", Money(rv.retainedPriceMinor).format()))
                                        }
                                        Text(tr("تخفيض رصيد المورد: {0}", Money(rv.supplierReductionMinor).format()))
                                        if (rv.supplierCreditNumber.isNotBlank()) {
                                            Text(tr("إشعار المورد: {0}", rv.supplierCreditNumber))
                                        }
                                        Text(tr("تاريخ إشعار المورد: {0}", rv.supplierCreditDate ?: tr("غير مسجل")))
                                        Text(rv.reason)
                                    }
                                }
                            }
                        }

                        // Offer a return only while some line still has quantity left to return.
                        if (canReturn &&
                            details.lines.any { line ->
                                details.returnedLines.filter { it.originalLineId == line.id }
                                    .sumOf { it.quantityMilli } < line.quantityMilli
                            }
                        ) {
                            // Switches to the return dialog. The detail dialog hides itself on the
                            // next composition because `returnOpen` is now true.
                            SettingsTonalButton(onClick = { returnOpen = true }) {
                                Text(tr("إرجاع"))
                            }
                        }
                    }
                },
                properties = DialogProperties(decorFitsSystemWindows = false),
            )
        }
        // Only active financial accounts are offered for a refund.
        if (returnOpen) {
            PurchaseReturnDialog(
                details,
                state.accounts.filter { it.isActive && it.isFinancial() },
                canReceive,
                canEditPrice,
                { returnOpen = false },
            ) { requestId, lines, refund, account, reason, creditNumber, creditDate ->
                save(requestId, details.invoice.id, lines, refund, account, reason, creditNumber, creditDate)
                // Runs only if `save` returned normally. The invoice is reloaded so returned
                // quantities and the returns list include the new record. If `save` throws, the
                // exception reaches the dialog's catch block, `returnOpen` stays true and the form
                // remains open with the error.
                selected = load(details.invoice.id)
                returnOpen = false
            }
        }
    }
}

/**
 * Formats an epoch-millisecond timestamp as date and minutes in Asia/Riyadh time, whatever the
 * device's zone.
 */
internal fun purchaseDate(value: Long): String = Instant.ofEpochMilli(value)
    .atZone(ZoneId.of("Asia/Riyadh"))
    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

/**
 * Quantities are stored in thousandths. For example, 1500 becomes 1.500 and prints "1.5". 20000
 * becomes 20.000, whose stripped form 2E+1 prints as "20" through toPlainString.
 */
internal fun purchaseQuantity(value: Long): String = BigDecimal
    .valueOf(value, 3)
    .stripTrailingZeros()
    .toPlainString()

/**
 * Parses decimal text into an integer scaled by 10^scale, and returns null on any failure. With
 * scale 3, "1.5" gives 1500 and blank text gives 0. "1.2345" gives 1234.5, which setScale with
 * UNNECESSARY rejects. Text that is not a number, or a value beyond Long, also yields null.
 */
private fun decimalMinor(value: String, scale: Int): Long? = runCatching {
    BigDecimal(value.trim().ifBlank { "0" })
        .movePointRight(scale)
        .setScale(0, RoundingMode.UNNECESSARY)
        .longValueExact()
}.getOrNull()

/**
 * Collects a return against `details`. The form dialog and the confirmation dialog are shown
 * alternately under `confirmOpen`. Drafts, quote, refund limit and validity are recomputed from
 * the text fields on every recomposition.
 */
@Composable
private fun PurchaseReturnDialog(
    details: PurchaseDetails,
    accounts: List<FinancialAccountEntity>,
    canReceive: Boolean,
    canEditPrice: Boolean,
    close: () -> Unit,
    save: suspend (String, List<PurchaseReturnDraft>, Long, String, String, String, String) -> Unit,
) {
    // The invoice id keys the remembered price maps, so a different invoice starts from its own
    // original prices.
    val id = details.invoice.id
    // Original unit price per line, derived from the line total and quantity.
    val map = remember(id) {
        // Price per unit in minor units is lineTotalMinor × 1000 / quantityMilli, rounded half-up
        // and shown with two decimals. For example, 1150 over 2000 gives 575, shown as "5.75".
        // 1000 over 3000 gives 333.33, which rounds to 333 and shows as "3.33".
        details.lines.associate { l ->
            l.id to BigDecimal.valueOf(l.lineTotalMinor).multiply(BigDecimal.valueOf(1000)).divide(BigDecimal.valueOf(l.quantityMilli), 0, RoundingMode.HALF_UP).movePointLeft(2).toPlainString()
        }
    }

    // Editable price texts start as copies of the original strings. A line counts as overridden
    // only when its text no longer equals the original string exactly.
    var prices by remember(id) { mutableStateOf(map) }
    // Defaults to today's date in the supplier-document zone as ISO text. The confirm button stays
    // disabled until `SupplierDocumentDates.normalize` accepts it.
    var supplierDate by remember {
        mutableStateOf(
            LocalDate.now(SupplierDocumentDates.getZone()).toString(),
        )
    }
    // Created once per dialog instance, so every save attempt from this dialog, including retries
    // after an error, sends the same request id.
    val requestId = remember { UUID.randomUUID().toString() }
    // Raw quantity text keyed by line id. Lines the user never touched have no entry.
    var quantities by remember { mutableStateOf(emptyMap<String, String>()) }
    // The refund starts at zero. Without the receive permission its field is hidden, so the refund
    // stays zero.
    var refundText by remember { mutableStateOf("0") }
    // Preselects the first offered account. It is null when no financial account is active.
    var accountId by remember { mutableStateOf(accounts.firstOrNull()?.id) }
    var reasonText by remember { mutableStateOf("") }
    var supplierNote by remember { mutableStateOf("") }
    var confirmOpen by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Builds one draft per line whose quantity text parses to more than zero. Blank, zero or
    // unparsable quantities simply drop out here. The validity check below rejects unparsable ones
    // separately.
    val drafts = details.lines.mapNotNull { line ->
        decimalMinor(quantities[line.id] ?: "", 3)?.takeIf { it > 0L }?.let { quantity ->
            PurchaseReturnDraft(
                line.id,
                quantity,
                if (canEditPrice && prices[line.id] != map[line.id]) {
                    // The override is the parsed edited price, in minor units. A null here means
                    // the price was unparsable, and `pricesValid` then blocks saving.
                    decimalMinor(prices[line.id] ?: "", 2)
                } else {
                    null
                },
            )
        }
    }
    // Null when the refund text is not a valid amount with at most two decimals. That null makes
    // the form invalid.
    val refund = decimalMinor(refundText, 2)
    // Quoting may throw for the current drafts. The failure is kept so its message can be shown,
    // and it leaves `gross` null, which also makes the form invalid.
    val quoteResult = runCatching { purchaseReturnQuote(details, drafts) }
    val gross = quoteResult.getOrNull()?.grossMinor
    // Every line's price must be either untouched or parse to a non-negative amount. This check
    // covers all lines, not only those being returned.
    val pricesValid = details.lines.all { line ->
        prices[line.id] == map[line.id] ||
            (decimalMinor(prices[line.id] ?: "", 2)?.let { it >= 0L } ?: false)
    }
    // Only what exceeds the remaining due amount can be refunded, capped at this return's total.
    val maxRefund = gross?.let { value ->
        (details.returns.sumOf { it.totalMinor } + value - details.invoice.dueTotalMinor - details.returns.sumOf { it.refundedMinor })
            .coerceAtLeast(0L)
            .coerceAtMost(value)
    } ?: 0L
    // The refund must lie in 0..maxRefund. For example, with no earlier returns, a gross of 30000
    // and 20000 still due, the limit is 10000. With 50000 due the limit would be 0. A non-zero
    // refund also needs the receive permission and a chosen account.
    val valid = pricesValid &&
        gross != null &&
        drafts.isNotEmpty() &&
        supplierNote.isNotBlank() &&
        refund != null &&
        refund in 0L..maxRefund &&
        (refund == 0L || canReceive && accountId != null) &&
        quantities.all { (lineId, value) ->
            val line = details.lines.first { it.id == lineId }
            // The quantity still returnable on this line is its original quantity minus everything
            // already returned from it.
            val remaining = line.quantityMilli -
                details.returnedLines.filter { it.originalLineId == lineId }.sumOf { it.quantityMilli }
            // Each entered quantity, including blank text read as 0, must parse and fit within the
            // remaining quantity. Oversized entries disable the button instead of being clipped.
            decimalMinor(value, 3)?.let { it in 0L..remaining } ?: false
        }

    // The form stays visible until Continue is pressed. Continue needs `valid`, no save in
    // progress, and a supplier date that normalizes without throwing.
    if (!confirmOpen) {
        // Dismissal is ignored while a save runs, so the callback's coroutine is not orphaned
        // behind a closed dialog.
        ScreenAlertDialog(
            onDismissRequest = {
                if (!confirming) {
                    close()
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { confirmOpen = true },
                    enabled = valid && !confirming &&
                        runCatching { SupplierDocumentDates.normalize(supplierDate) }.getOrNull() != null,
                ) {
                    Text(tr("متابعة"))
                }
            },
            modifier = Modifier.safeDrawingPadding().imePadding(),
            dismissButton = {
                TextButton(onClick = close, enabled = !confirming) {
                    Text(tr("إلغاء"))
                }
            },
            title = { Text(tr("مرتجع {0}", details.invoice.invoiceNumber)) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(tr("حدد الكمية المراد إرجاعها. يُحفظ المرتجع مستقلًا عن أصل الفاتورة."))
                    // Lines with nothing left to return get no fields, but still count in `drafts`
                    // and `pricesValid` through their untouched defaults.
                    for (line in details.lines) {
                        val returned = details.returnedLines.filter { it.originalLineId == line.id }.sumOf { it.quantityMilli }
                        val remaining =
                            line.quantityMilli - returned
                        if (remaining > 0L) {
                            Text("${line.productName} • ${tr("المتبقي")} ${purchaseQuantity(remaining)}")
                            val current = quantities[line.id] ?: ""
                            // Each edit replaces the map with a copy holding the new text, so the
                            // state change triggers recomposition.
                            OutlinedTextField(
                                value = current,
                                onValueChange = {
                                    quantities = quantities + (line.id to it)
                                },
                                label = { Text(tr("كمية الإرجاع")) },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            )
                            // The price field is read-only without the edit permission. Its hint
                            // shows the original price parsed back from the derived string.
                            OutlinedTextField(
                                value = prices[line.id] ?: "",
                                onValueChange = {
                                    prices = prices + (line.id to it)
                                },
                                enabled = canEditPrice,
                                label = { Text(tr("سعر الوحدة")) },
                                supportingText = {
                                    Text(
                                        tr(
                                            "السعر الأصلي: {0}",
                                            Money(decimalMinor(map[line.id] ?: "", 2) ?: 0L).format(),
                                        ),
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            )
                        }
                    }
                    // A quote failure is reported only once some quantity has been entered. The
                    // exception message is used when there is one.
                    if (drafts.isNotEmpty() && quoteResult.isFailure) {
                        Text(
                            quoteResult.exceptionOrNull()?.message ?: tr("راجع السعر والكمية"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Tax and any retained price difference come from the successful quote.
                    // Nothing is shown while the quote fails.
                    quoteResult.getOrNull()?.let { quote ->
                        Text(tr("ضريبة المرتجع: {0}", Money(quote.taxMinor).format()))
                        if (quote.retainedPriceMinor > 0L) {
                            Text(tr("فرق السعر غير المسترد: {0}", Money(quote.retainedPriceMinor).format()))
                        }
                    }
                    // Without a valid quote, the total line asks the user to review the quantities
                    // instead of showing an amount.
                    Text(tr("إجمالي المرتجع: {0}", gross?.let { Money(it).format() } ?: tr("راجع الكميات")))
                    // The reason is cut to 100 characters as it is typed. It is optional for
                    // validity.
                    OutlinedTextField(
                        value = reasonText,
                        onValueChange = { reasonText = it.take(100) },
                        label = { Text(tr("سبب المرتجع")) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The notice about the supplier's credit note appears only on invoices that
                    // carried tax.
                    if (details.invoice.taxTotalMinor > 0L) {
                        Text(
                            tr(
                                "للمرتجع الضريبي يلزم إشعار المورد؛ هذا المستند الداخلي لا يصدر إشعارًا ضريبيًا نيابة عنه.",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    SupplierDocumentDateField(
                        supplierDate,
                        { supplierDate = it },
                        tr("تاريخ إشعار المورد الدائن"),
                    )
                    // The supplier credit number is required for validity and is limited to 500
                    // characters.
                    OutlinedTextField(
                        value = supplierNote,
                        onValueChange = { supplierNote = it.take(500) },
                        label = { Text(tr("رقم إشعار المورد")) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Shows the computed refund ceiling, which is 0 while the quote is invalid.
                    Text(tr("استرداد مسموح بعد تسوية الآجل: {0}", Money(maxRefund).format()))
                    // Without the receive permission, neither the refund field nor the account
                    // choice is shown.
                    if (canReceive) {
                        OutlinedTextField(
                            value = refundText,
                            onValueChange = { refundText = it },
                            label = { Text(tr("المبلغ المسترد")) },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                        // One chip per offered account. Selecting a chip replaces `accountId`.
                        SettingsActions {
                            for (account in accounts) {
                                SettingsChoiceChip(accountId == account.id, { accountId = account.id }) {
                                    Text(account.name)
                                }
                            }
                        }
                    }
                    Text(
                        tr("المبلغ غير المسترد يخفض دين المورد أو يصبح رصيدًا لك لديه."),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (error.isNotBlank()) {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            properties = DialogProperties(decorFitsSystemWindows = false),
        )
    }
    // Summarizes the invoice, total and refund before saving. Its values come from the same
    // recomputed `gross` and `refund` as the form.
    if (confirmOpen) {
        // As with the form, dismissal is ignored while a save is running.
        ScreenAlertDialog(
            onDismissRequest = {
                if (!confirming) {
                    confirmOpen = false
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = true
                        scope.launch {
                            // On success the caller's callback reloads the invoice and closes the
                            // return dialog, so nothing else is reset here.
                            try {
                                save(
                                    requestId,
                                    drafts,
                                    refund ?: 0L,
                                    accountId.orEmpty(),
                                    reasonText,
                                    supplierNote,
                                    supplierDate,
                                )
                            } catch (exception: Exception) {
                                // A failed save returns to the form with the message, keeping
                                // every entered value for a retry with the same request id.
                                error = exception.message ?: exception.toString()
                                confirmOpen = false
                            } finally {
                                // Runs on both paths, so the buttons enable again after a failure.
                                confirming = false
                            }
                        }
                    },
                    enabled = !confirming,
                ) {
                    // The label switches to a saving text while the save coroutine runs.
                    Text(
                        if (confirming) {
                            tr("جارٍ الحفظ…")
                        } else {
                            tr("تأكيد المرتجع")
                        },
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        confirmOpen = false
                    },
                    enabled = !confirming,
                ) {
                    Text(tr("تراجع"))
                }
            },
            title = { Text(tr("تأكيد المرتجع")) },
            text = {
                Text(
                    "${details.invoice.invoiceNumber}\n" +
                        "${tr("الإجمالي")}: ${Money(gross ?: 0L).format()}\n" +
                        "${tr("المسترد")}: ${Money(refund ?: 0L).format()}\n" +
                        tr("ستتغير الكمية ورصيد المورد والحساب المختار بعد التأكيد."),
                )
            },
        )
    }
}
