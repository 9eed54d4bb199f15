/*
 * Lets a user edit one printer's receipt language and layout, preview them, and save them.
 * PrinterAppearanceButton opens PrinterAppearanceDialog. The dialog keeps the language code and a
 * ReceiptLayout as local state, and chips, checkboxes and SizeSetting steppers change that state.
 * Saving passes the language and the layout's encoded string back to the caller. The printer's
 * templateId and role decide which controls appear. PrinterActualPreview draws the unsaved
 * settings onto the first sale in state.sales, and nothing is stored until save.
 */
package sa.zalmetra.pos.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.printing.ReceiptLayout
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

/**
 * Shows the settings button and opens the dialog on demand. On save, the dialog stays open until
 * the view model calls the completion lambda passed to savePrinterAppearance, which resets open.
 */
@Composable
fun PrinterAppearanceButton(
    printer: PrinterEntity,
    state: ManagementUiState,
    viewModel: PosViewModel
) {
    var open by remember { mutableStateOf(false) }
    SettingsOutlinedButton(
        onClick = { open = true }
    ) { Text(tr("اللغة وتنسيق الطباعة")) }
    if (open) PrinterAppearanceDialog(printer, state, { open = false }) { language, layout ->
        viewModel.savePrinterAppearance(printer.id, language, layout) { open = false }
    }
}

@Composable
fun PrinterAppearanceDialog(
    printer: PrinterEntity,
    state: ManagementUiState,
    close: () -> Unit,
    save: (String, String) -> Unit
) {
    // remember has no keys, so language, layout and preview are read from the printer only when
    // the dialog enters composition. Edits stay local until save or reset.
    var language by remember { mutableStateOf(printer.receiptLanguage) }
    var layout by remember { mutableStateOf(ReceiptLayout.decode(printer.layoutJson, printer.templateId)) }
    var preview by remember { mutableStateOf(false) }
    ScreenAlertDialog(
        onDismissRequest = close,
        confirmButton = { SettingsPrimaryButton(onClick = { save(language, layout.encode()) }) { Text(tr("حفظ")) } },
        dismissButton = { TextButton(onClick = close) { Text(tr("إلغاء")) } },
        title = { Text("${printer.name} • ${tr("اللغة وتنسيق الطباعة")}") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The two kitchen templates show no language chips. The current language value is
                // still passed to save.
                if (printer.templateId in setOf("KITCHEN_BILINGUAL", "KITCHEN_INLINE")) {
                    Text(tr("هذا النموذج يطبع أسماء الأصناف والإضافات بالعربية والإنجليزية معًا. الملاحظات تظهر كما كُتبت. السعر مخفي دائمًا."))
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        SettingsChoiceChip(selected = language == "AR", onClick = { language = "AR" }) { Text("العربية") }
                        SettingsChoiceChip(selected = language == "EN", onClick = { language = "EN" }) { Text("English") }
                    }
                }
                Text(tr("لغة هذه الطابعة مستقلة عن لغة الشاشة وبقية الطابعات. الاسم غير المترجم يظهر بالعربية."))
                // The settings below apply only to CASHIER printers. Other roles get only bold,
                // item size and spacing.
                if (printer.role == "CASHIER") {
                    if (printer.templateId == "CAFE_DAILY") {
                        Text(tr("موضع الرقم اليومي ومحاذاة البيانات ثابتان في هذا النموذج."), style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text(tr("شكل رقم الطلب اليومي"))
                        // Each chip replaces orderNumberStyle with its key, so exactly one of PLAIN,
                        // BOX or LINES shows as selected when the current value matches one of
                        // them.
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(listOf("PLAIN" to "عادي", "BOX" to "داخل إطار", "LINES" to "بين خطين")) { (key, label) -> SettingsChoiceChip(selected = layout.orderNumberStyle == key, onClick = { layout = layout.copy(orderNumberStyle = key) }) { Text(label) } } }
                    }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Checkbox(checked = layout.bilingualItems, onCheckedChange = { layout = layout.copy(bilingualItems = it) })
                        Text(tr("عرض اسم الصنف بالعربية والإنجليزية"))
                    }
                    SizeSetting(tr("حجم عنوان المحل"), layout.titleSize, 20..44) { layout = layout.copy(titleSize = it) }
                    SizeSetting(tr("حجم الإجمالي"), layout.totalSize, 22..44) { layout = layout.copy(totalSize = it) }
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Checkbox(checked = layout.alternateRows, onCheckedChange = { layout = layout.copy(alternateRows = it) })
                        Text(tr("تظليل متناوب للأصناف"))
                    }
                    if (printer.templateId != "CAFE_DAILY") {
                        Text(tr("محاذاة البيانات الاختيارية"))
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            listOf("RIGHT" to "يمين", "CENTER" to "وسط", "LEFT" to "يسار").forEach { (key, label) ->
                                SettingsChoiceChip(selected = layout.optionalAlign == key, onClick = { layout = layout.copy(optionalAlign = key) }) { Text(tr(label)) }
                            }
                        }
                    }
                    Text(tr("البيانات الظاهرة على الفاتورة"))
                    // fields is recomputed on every recomposition after layout changes, so
                    // setField always builds on the current set.
                    val fields = layout.effectiveFields()
                    // Stores the field set as a comma-separated list with the key added or removed
                    fun setField(key: String, enabled: Boolean) {
                        layout = layout.copy(fields = (if (enabled) fields + key else fields - key).joinToString(","))
                    }
                    // setField is called with key !in fields from both the row click and the
                    // checkbox, so a key is only added when it is absent and only removed when it
                    // is present. Repeated taps therefore never duplicate a key.
                    listOf("LOGO" to "الشعار", "BRANCH" to "الفرع", "CR" to "السجل التجاري", "ADDRESS" to "العنوان", "PHONE" to "الهاتف", "TAX" to "الضريبة والرقم الضريبي عند تفعيل الضريبة", "PAYMENTS" to "طرق الدفع", "LOYALTY" to "النقاط", "LOYALTY_PROGRESS" to "تقدم الولاء والمتبقي للمكافأة", "FOOTER" to "عبارة الختام").forEach { (key, label) ->
                        Row(Modifier.fillMaxWidth().clickable { setField(key, key !in fields) }, verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = key in fields, onCheckedChange = { setField(key, it) })
                            Text(tr(label))
                        }
                    }
                    // HIDE_* keys are shown checked while they are absent from the field set
                    listOf("HIDE_COMPANY_NAME" to "اسم المتجر في الفاتورة", "HIDE_CUSTOMER" to "اسم العميل", "HIDE_ITEM_DETAILS" to "خيارات وإضافات الصنف والملاحظات", "HIDE_PROMOTIONS" to "اسم العرض والخصم الترويجي", "HIDE_SHIFT_ORDER" to "رقم الطلب اليومي").forEach { (key, label) ->
                        Row(Modifier.fillMaxWidth().clickable { setField(key, key !in fields) }, verticalAlignment = Alignment.CenterVertically) {
                            // These keys have inverted meaning. Checking the box removes the HIDE_
                            // key, so the item prints. Unchecking adds the key, so the item is
                            // hidden.
                            Checkbox(checked = key !in fields, onCheckedChange = { setField(key, !it) })
                            Text(tr(label))
                        }
                    }
                    Text(tr("الإخفاء يخص فاتورة العميل ولا يغير المبالغ. الفاتورة الضريبية تعرض دائمًا البيانات النظامية ورمز QR."), style = MaterialTheme.typography.bodySmall)
                }
                // Tapping anywhere on the row flips bold, the same as tapping the checkbox.
                Row(Modifier.fillMaxWidth().clickable { layout = layout.copy(bold = !layout.bold) }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = layout.bold, onCheckedChange = { layout = layout.copy(bold = it) })
                    Text(tr("خط عريض لطباعة أوضح"))
                }
                // itemSize and spacing apply to every role and template. Spacing moves in steps of
                // 10 within 80..140.
                SizeSetting(tr("حجم اسم الصنف"), layout.itemSize, 18..34) { layout = layout.copy(itemSize = it) }
                SizeSetting(tr("التباعد بين الأسطر %"), layout.spacingPercent, 80..140, step = 10) { layout = layout.copy(spacingPercent = it) }
                // Restores the template's default layout and sets the language to AR in local
                // state only. The printer keeps its stored values until the user presses save.
                TextButton(onClick = { layout = ReceiptLayout.defaults(printer.templateId); language = "AR" }) { Text(tr("استعادة الافتراضي")) }
                SettingsOutlinedButton(onClick = { preview = true }) { Text(tr("معاينة")) }
            }
        }
    )
    // The preview gets a copy of the printer that carries the unsaved language and encoded layout,
    // so it shows the current edits without storing them.
    if (preview) PrinterActualPreview(printer.copy(receiptLanguage = language, layoutJson = layout.encode()), state) { preview = false }
}

/**
 * A minus/plus stepper. Each press moves the value by step and clamps the result into range. For
 * example, with 22..44 and step 2, plus at 43 gives 45, which clamps to 44. Minus at 20 in 20..44
 * gives 18, which clamps to 20.
 */
@Composable
private fun SizeSetting(label: String, value: Int, range: IntRange, step: Int = 2, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        TextButton(onClick = { onChange((value - step).coerceIn(range)) }) { Text("-") }
        Text(value.toString())
        TextButton(onClick = { onChange((value + step).coerceIn(range)) }) { Text("+") }
    }
}

@Composable
private fun PrinterActualPreview(printer: PrinterEntity, state: ManagementUiState, close: () -> Unit) {
    val context = LocalContext.current
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var message by remember { mutableStateOf(tr("جارٍ تحميل الفاتورة")) }
    // The effect restarts whenever the printer argument changes, and it clears nothing before
    // re-rendering.
    LaunchedEffect(printer) {
        // With no sales there is nothing to draw. In that case, run sets the message and returns
        // Unit, which ends the effect early.
        val invoice = state.sales.firstOrNull() ?: return@LaunchedEffect run { message = tr("سجّل فاتورة لعرض معاينة ببيانات فعلية") }
        // Rendering runs on the IO dispatcher. Success stores the bitmap, and any failure leaves
        // the bitmap null and swaps the message.
        runCatching { withContext(Dispatchers.IO) { renderReceiptBitmap(context, invoice, printer.templateId, state, printer).getOrThrow() } }
            .onSuccess { bitmap = it }
            .onFailure { message = tr("تعذر عرض المعاينة") }
    }
    ScreenAlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text(tr("إغلاق")) } },
        title = { Text("${tr("معاينة")} • ${printer.paperWidthMm} mm") },
        text = {
            Column(modifier = Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Copying the delegated state into a local val lets the null check smart-cast the
                // bitmap.
                val image = bitmap
                if (image != null) {
                    // aspectRatio uses the bitmap's width over its height, so a 576 by 1152 image
                    // fills the width at half as wide as it is tall.
                    Image(bitmap = image.asImageBitmap(), contentDescription = tr("معاينة الفاتورة"), modifier = Modifier.fillMaxWidth().aspectRatio(image.width.toFloat() / image.height.toFloat()))
                } else {
                    Text(message)
                }
            }
        }
    )
}
