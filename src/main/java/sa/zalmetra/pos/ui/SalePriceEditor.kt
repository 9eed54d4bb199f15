/*
 * Shows a cart line's content as a tappable area and, when tapped, opens a dialog for overriding
 * that line's unit price on this invoice only. Tapping sets a local editing flag, and the dialog
 * exists only while that flag is set and a callback is supplied. The typed text is parsed into
 * minor units on every recomposition and gates the save button. The caller is told through
 * onEditingChange when the dialog opens and closes, and through onPrice when a price is saved or
 * reset.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import java.math.BigDecimal
import java.math.RoundingMode

import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

/**
 * A null onPrice makes the line read-only. Prices travel as Long minor units with two implied
 * decimals, and null means "clear the override".
 */
@Composable
fun SalePriceEditor(
    item: CartItem,
    onPrice: ((Long?) -> Unit)?,
    modifier: Modifier = Modifier,
    onEditingChange: (Boolean) -> Unit = {},
    content: @Composable () -> Unit
) {
    // Keyed by item.key, so a different cart line starts with the dialog closed.
    val editing = remember(item.key) { mutableStateOf(false) }
    val editable = onPrice != null
    val label = tr("تعديل سعر الوحدة لهذه الفاتورة")
    Box(
        modifier = modifier
            .clickable(enabled = editable, onClickLabel = label) { editing.value = true }
            .testTag("sale-price-${item.key}")
    ) { content() }
    // Lets the effect call the newest callback without restarting when only the lambda changes.
    val notify = rememberUpdatedState(onEditingChange)
    val activeEditing = editing.value && editable
    // Open and close reports stay paired. If onPrice turns null while the dialog is open, the
    // effect restarts and reports false.
    DisposableEffect(editing.value, editable) {
        if (activeEditing) notify.value(true)
        onDispose { if (activeEditing) notify.value(false) }
    }
    if (editing.value && onPrice != null) {
        // For example, a unitPriceMinor of 1250 gives "12.50".
        val initial = BigDecimal.valueOf(item.unitPriceMinor, 2).toPlainString()
        // Unkeyed, but this branch leaves composition when the dialog closes, so each opening
        // starts from the item price. The whole text is selected, so typing replaces it.
        val price = remember { mutableStateOf(TextFieldValue(initial, TextRange(0, initial.length))) }
        // Accepts the Arabic decimal separator and at most two fraction digits.
        val minor = runCatching {
            // For example, "12٫5" becomes 1250. "12.345" fails under UNNECESSARY, and blank or
            // non-numeric text throws, so both give null.
            price.value.text.replace('٫', '.')
                .toBigDecimal().setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact()
        }.getOrNull()
        // Zero, negative and out-of-range values are rejected, which disables saving.
        val valid = minor != null && minor in 1L..999_999_999L
        val focus = remember { FocusRequester() }
        val keyboard = LocalSoftwareKeyboardController.current
        // Runs once per dialog opening, because the effect leaves composition with the branch.
        LaunchedEffect(Unit) { focus.requestFocus(); keyboard?.show() }
        // Dismissing or cancelling closes the dialog without calling onPrice.
        ScreenAlertDialog(
            onDismissRequest = { editing.value = false },
            confirmButton = {
                Button(
                    onClick = { if (valid) { onPrice(minor); editing.value = false } },
                    enabled = valid,
                    modifier = Modifier.testTag("sale-price-save")
                ) { Text(tr("حفظ السعر")) }
            },
            dismissButton = { TextButton(onClick = { editing.value = false }) { Text(tr("إلغاء")) } },
            title = { Text(tr("سعر الوحدة • {0}", item.product.nameAr)) },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr("لهذه الفاتورة فقط؛ لا يتغير سعر الصنف المسجل. السعر يشمل الخيارات المحددة إن وجدت."),
                        style = MaterialTheme.typography.bodySmall
                    )
                    OutlinedTextField(
                        value = price.value,
                        onValueChange = { price.value = it },
                        label = {},
                        isError = !valid,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus)
                            .testTag("sale-price-input")
                    )
                    if (!valid) Text(tr("أدخل سعرًا أكبر من صفر بمنزلتين عشريتين كحد أقصى"), color = MaterialTheme.colorScheme.error)
                    // Reset is offered only when an override exists, and it sends null.
                    if (item.saleUnitPriceMinor != null) TextButton(onClick = {
                        onPrice(null)
                        editing.value = false
                    }, modifier = Modifier.testTag("sale-price-reset")) { Text(tr("استعادة سعر الصنف")) }
                }
            }
        )
    }
}
