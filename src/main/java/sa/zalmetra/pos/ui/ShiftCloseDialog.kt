/*
 * Builds the shift-closing dialog in Compose. Three text fields hold the counted cash, card and
 * transfer amounts as strings, and every recomposition parses them into hundredths in
 * parsedAmounts. That list drives both the per-channel difference lines and the confirm button,
 * which is enabled only while all three parse to non-negative values. On confirm, the chosen
 * callback receives cash, the note, card and transfer in that order. The channel cards are laid
 * out as a three-column row or a stacked column, depending on the available width and the font
 * scale.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.math.BigDecimal

import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.domain.expectedCard
import sa.zalmetra.pos.domain.expectedCash
import sa.zalmetra.pos.domain.expectedTransfer
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

/**
 * Shift closing dialog: the cashier enters the counted amount per channel (cash, card network,
 * transfer). Blank fields count as zero. When [showExpected] is true the fields are prefilled
 * with the expected amounts of the shift and the difference per channel is shown.
 *
 * On confirm the chosen callback is invoked and the dialog is dismissed.
 *
 * @param confirmAndPrint when non-null, a "print closing report" checkbox is shown that
 * defaults to checked; while it is checked this callback is used instead of [confirm].
 * [canChoosePrint] decides whether the checkbox can be changed.
 */
@Composable
fun ShiftCloseDialog(
    shift: CashShiftEntity,
    dismiss: () -> Unit,
    confirm: (cash: Long, note: String?, card: Long, transfer: Long) -> Unit,
    confirmAndPrint: ((cash: Long, note: String?, card: Long, transfer: Long) -> Unit)? = null,
    showExpected: Boolean = true,
    canChoosePrint: Boolean = true,
    employee: String = "",
) {
    // Formats an amount held in hundredths as a plain decimal string for prefilling a field, so
    // 12345 becomes 123.45. A zero or negative amount, or any amount when showExpected is false,
    // gives an empty field, which parse later reads as zero.
    fun expected(amount: Long): String {
        return if (showExpected && amount > 0L) {
            BigDecimal.valueOf(amount, 2).toPlainString()
        } else {
            ""
        }
    }

    // Blank input counts as zero; unparsable input or more than two decimals yields null.
    fun parse(input: String): Long? {
        if (input.isBlank()) return 0L
        // Moving the decimal point two places turns the text into hundredths, so 12.5 gives 1250.
        // For 1.234 the result is 123.4, so longValueExact throws and runCatching maps that to
        // null. A leading minus parses to a negative value, which the confirm check then rejects.
        return runCatching { BigDecimal(input).movePointRight(2).longValueExact() }.getOrNull()
    }

    // Starts checked. When confirmAndPrint is supplied and canChoosePrint is false, the box cannot
    // be cleared, so confirming always takes the print path. Without confirmAndPrint this flag is
    // ignored.
    var printChosen by remember { mutableStateOf(true) }
    // Prefilled with the expected amount per channel when expected amounts are shown.
    var cash by remember { mutableStateOf(expected(shift.expectedCash)) }
    // remember has no keys, so these initial values are computed once. A later change to shift or
    // showExpected while the dialog stays composed does not refill the fields.
    var card by remember { mutableStateOf(expected(shift.expectedCard)) }
    var transfer by remember { mutableStateOf(expected(shift.expectedTransfer)) }
    // The note starts empty and is passed on as null unless it contains non-blank text.
    var note by remember { mutableStateOf("") }
    // Recomputed on every recomposition from the current field texts. Positions 0, 1 and 2 are
    // cash, card and transfer, the same indexing used by the channel cards and the confirm call.
    val parsedAmounts = listOf(parse(cash), parse(card), parse(transfer))
    // The confirm button is enabled only while every parsed amount is non-null and at least zero,
    // which the non-null assertions in its click handler rely on. The click takes confirmAndPrint
    // only when the box is checked and that callback exists, then calls dismiss itself after the
    // callback returns.
    ScreenAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            val ok = parsedAmounts.all { it != null && it >= 0L }
            ScreenButton(
                onClick = {
                    val chosenAction = if (printChosen && confirmAndPrint != null) confirmAndPrint else confirm
                    chosenAction(
                        parsedAmounts[0]!!,
                        note.takeIf { it.isNotBlank() },
                        parsedAmounts[1]!!,
                        parsedAmounts[2]!!,
                    )
                    dismiss()
                },
                enabled = ok,
            ) {
                Text(tr("تأكيد"))
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                // Cancelling only calls dismiss, so no callback receives the entered amounts.
                Text(tr("إلغاء"))
            }
        },
        title = {
            Text(tr("إقفال المناوبة"))
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).testTag("closing-content"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Employee closing the shift.
                if (employee.isNotBlank()) {
                    Text(
                        tr("الموظف: {0}", employee),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Both branches use the error colour; only the instruction text depends on
                // showExpected.
                if (showExpected) {
                    Text(
                        tr("المبالغ معبأة بالمتوقع من حركات المناوبة. عُدّ الصندوق وراجع تقرير جهاز الشبكة والتحويلات، وعدّل الخانة فقط إذا اختلف العد."),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                } else {
                    Text(
                        tr("عُدّ الصندوق وراجع تقرير جهاز الشبكة والتحويلات، ثم أدخل المبالغ الفعلية كما هي. المطابقة يراجعها المدير."),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Text(
                    tr("الخانة الفارغة تُحسب صفرًا. المتوقع من حركات هذه المناوبة وليس رصيد البنك الكامل."),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The three channel cards sit side by side when the width allows it and the
                // font scale is not enlarged too much; otherwise they are stacked.
                InterfaceBoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Renders one channel card by picking every per-channel value from a
                    // three-element list. The index must therefore be 0, 1 or 2, which both
                    // layouts guarantee by calling it through repeat(3).
                    @Composable
                    fun count(index: Int, modifier: Modifier) {
                        val title = listOf("الكاش", "الشبكة", "التحويل")[index]
                        val actualLabel = listOf("الكاش الفعلي", "الشبكة الفعلية", "التحويل الفعلي")[index]
                        val expectedLabel = listOf("الكاش المتوقع: {0}", "الشبكة المتوقعة: {0}", "التحويل المتوقع: {0}")[index]
                        val diffLabel = listOf("فرق الكاش: {0}", "فرق الشبكة: {0}", "فرق التحويل: {0}")[index]
                        // Still used for the expected label and the difference even when the field
                        // was prefilled blank because this amount was not positive.
                        val expectedAmount = listOf(shift.expectedCash, shift.expectedCard, shift.expectedTransfer)[index]
                        OutlinedCard(
                            modifier = modifier.testTag("closing-channel-$index"),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                        ) {
                            Column(
                                modifier = Modifier.padding(8.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(tr(title), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                                if (showExpected) {
                                    Text(
                                        tr(expectedLabel, Money(expectedAmount).format()),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // Reads its text from the matching state variable and writes the
                                // moneyInput result back through the when on index: 0 updates
                                // cash, 1 updates card and anything else updates transfer. parse
                                // still validates whatever text ends up stored.
                                OutlinedTextField(
                                    value = listOf(cash, card, transfer)[index],
                                    onValueChange = {
                                        val filtered = moneyInput(it)
                                        when (index) {
                                            0 -> cash = filtered
                                            1 -> card = filtered
                                            else -> transfer = filtered
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().testTag("closing-actual-$index"),
                                    label = { Text(tr(actualLabel), style = MaterialTheme.typography.labelSmall) },
                                    keyboardOptions = decimalKeyboardOptions(),
                                    singleLine = true,
                                    textStyle = MaterialTheme.typography.bodyMedium,
                                )
                                // The difference is the counted amount minus the expected one, in
                                // hundredths, and is hidden while the field fails to parse. A
                                // counted 100.00 against an expected 125.00 gives -2500, and a
                                // blank field shows the negative of the expected amount.
                                if (showExpected) {
                                    (parsedAmounts[index])?.let { actual ->
                                        val diff = actual - expectedAmount
                                        Text(
                                            tr(diffLabel, Money(diff).format()),
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Both conditions must hold. At 500 dp wide with font scale 1.2 the cards
                    // share a row; the same width at scale 1.5, or any width under 480 dp, stacks
                    // them.
                    val wideChannels = maxWidth >= 480.dp && LocalDensity.current.fontScale <= 1.3f
                    if (wideChannels) {
                        Row(
                            modifier = Modifier.fillMaxWidth().testTag("closing-three-columns"),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // weight(1f) on each card splits the row width equally among the
                            // three.
                            repeat(3) { index ->
                                count(index, Modifier.weight(1f))
                            }
                        }
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            repeat(3) { index ->
                                count(index, Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
                // Only offered when a print-capable confirm callback is supplied.
                if (confirmAndPrint != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // canChoosePrint only locks the box in its current state; printChosen
                        // still decides which callback confirm uses.
                        Checkbox(
                            checked = printChosen,
                            onCheckedChange = { printChosen = it },
                            enabled = canChoosePrint,
                        )
                        Text(
                            tr("طباعة تقرير الإقفال على طابعة الكاشير"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // maxLines limits the field to two visible lines but not the length of the note,
                // which is stored as typed.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    label = { Text(tr("ملاحظة")) },
                    maxLines = 2,
                )
            }
        },
    )
}
