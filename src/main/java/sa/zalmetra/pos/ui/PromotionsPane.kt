/*
 * Lists the store's promotions with a status filter and lets staff add, edit, switch on or off and
 * delete them, editing through a modal dialog. PromotionsPane keeps three pieces of local state:
 * the chosen filter, the promotion being edited and the promotion awaiting delete confirmation. It
 * hands changes back through the save, enable and delete callbacks and shows whatever
 * ManagementUiState holds. PromotionDialog edits a private draft copy that reaches save only on
 * confirm. chooseTime chains a date picker and a time picker to produce epoch milliseconds.
 */
package sa.zalmetra.pos.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sa.zalmetra.pos.data.PromotionEntity
import sa.zalmetra.pos.data.displayName
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.OfferPricing
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.SelectionChip
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Formats epoch milliseconds in the device's default time zone; Locale.US keeps the digits and
 * separators fixed whatever the device language.
 */
private fun offerTime(value: Long): String =
    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(Date(value))

@Composable
fun PromotionsPane(
    state: ManagementUiState,
    save: (PromotionEntity) -> Unit,
    enable: (String, Boolean) -> Unit,
    delete: (String) -> Unit = {}
) {
    // A non-null value opens the edit dialog below; null closes it.
    val editing = remember { mutableStateOf<PromotionEntity?>(null) }
    // A non-null value opens the delete confirmation.
    val deleting = remember { mutableStateOf<PromotionEntity?>(null) }
    val filter = remember { mutableStateOf("ALL") }
    // Read on each recomposition, so a promotion changes filter group only when the pane
    // recomposes, not when a time boundary passes.
    val now = System.currentTimeMillis()
    // The window is half-open: with startsAt=100 and endsAt=200, now=200 is INACTIVE, not ACTIVE.
    // ALL, and any unknown filter key, keeps everything.
    val visible = state.promotions.filter { offer ->
        when (filter.value) {
            "ACTIVE" -> offer.enabled && now in offer.startsAt until offer.endsAt
            "SCHEDULED" -> offer.enabled && now < offer.startsAt
            "INACTIVE" -> !offer.enabled || now >= offer.endsAt
            else -> true
        }
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The first string of each pair is the key matched by the filter above; the second
                // is only the label.
                items(listOf(
                    "ALL" to sa.zalmetra.shared.tr("الكل"),
                    "ACTIVE" to sa.zalmetra.shared.tr("فعالة"),
                    "SCHEDULED" to sa.zalmetra.shared.tr("مجدولة"),
                    "INACTIVE" to sa.zalmetra.shared.tr("منتهية أو موقوفة"))) { (value, name) ->
                    SelectionChip(filter.value==value, { filter.value=value }, { Text(name) })
                }
            }
        }
        item {
            ScreenButton({
                val start = System.currentTimeMillis()
                // Starts a new draft with a random UUID id, blank text fields and a window of
                // 86_400_000 ms, one day, from now. Nothing is saved until the dialog confirms.
                editing.value = PromotionEntity(UUID.randomUUID().toString(),"",start,start+86_400_000,"PERCENT",1_000,"PRODUCT","")
            }) { Text(sa.zalmetra.shared.tr("عرض جديد")) }
            Text(sa.zalmetra.shared.tr("يُطبق الخصم الأنسب للصنف؛ لا تتراكم العروض ولا يتغير السعر الأصلي."))
        }
        // Shown when the current filter leaves no promotions, including when the list itself is
        // empty.
        if (visible.isEmpty()) item { Text(sa.zalmetra.shared.tr("لا توجد عروض")) }
        // Keyed by id, so rows keep their identity when the filter or list changes.
        items(visible, key = { it.id }) { promotion ->
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface, shadowElevation=1.dp) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(promotion.name, fontSize=17.sp, fontWeight=FontWeight.SemiBold)
                    // value is stored in hundredths. A PERCENT value of 1250 shows as 12.50 with a
                    // percent sign; other kinds go through Money.
                    Text(
                        listOf(
                            if (promotion.targetType=="PRODUCT") "صنف" else "صنف رئيسي",
                            if (promotion.kind=="PERCENT") "${BigDecimal.valueOf(promotion.value,2).toPlainString()}٪" else Money(promotion.value).format(),
                            "${offerTime(promotion.startsAt)} - ${offerTime(promotion.endsAt)}"
                        ).joinToString(" - ")
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.weight(1f))
                        // Toggling calls enable at once, outside the dialog. The switch position
                        // follows promotion.enabled from state, so it moves only after the caller
                        // updates state.
                        Switch(promotion.enabled, { enable(promotion.id,it) })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.weight(1f))
                        // Opens the dialog on the stored promotion itself; edits stay in the
                        // dialog's draft until saved.
                        FilledTonalButton({ editing.value=promotion }) { Text(sa.zalmetra.shared.tr("تعديل")) }
                        TextButton({ deleting.value=promotion }) { Text(sa.zalmetra.shared.tr("حذف")) }
                    }
                }
            }
        }
    }
    // Save forwards the edited entity and then clears editing, which removes the dialog; cancel
    // only clears it.
    editing.value?.let { initial ->
        PromotionDialog(initial, state, { editing.value = null }, { save(it); editing.value = null })
    }
    // Confirming deletes by id and closes; dismissing or cancelling only closes.
    deleting.value?.let { offer ->
        ScreenAlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = { ScreenButton({ delete(offer.id); deleting.value=null }) { Text(sa.zalmetra.shared.tr("حذف")) } },
            dismissButton = { TextButton({ deleting.value=null }) { Text(sa.zalmetra.shared.tr("إلغاء")) } },
            title = { Text(sa.zalmetra.shared.tr("حذف العرض")) },
            text = { Text(sa.zalmetra.shared.tr("حذف {0}؟ لا تتغير الفواتير السابقة.", offer.name)) },
        )
    }
}

/**
 * Edits a copy of initial. The dialog leaves composition whenever editing is cleared, so its
 * remembered draft, value text and search start fresh on each opening.
 */
@Composable
private fun PromotionDialog(
    initial: PromotionEntity,
    state: ManagementUiState,
    close: () -> Unit,
    save: (PromotionEntity) -> Unit
) {
    var draft by remember { mutableStateOf(initial) }
    // The value is edited as decimal text, so 1000 hundredths appears as 10.00.
    var valueInput by remember { mutableStateOf(BigDecimal.valueOf(initial.value, 2).toPlainString()) }
    var targetSearch by remember { mutableStateOf("") }
    // targetIds is a comma-joined id list; blanks are dropped, so an empty string gives an empty
    // set.
    val targets = draft.targetIds.split(',').filter { it.isNotBlank() }.toSet()
    val context = LocalContext.current
    // Despite its name, this holds the parsed value in hundredths, or null. "12.5" becomes 1250;
    // "12.345" gives 1234.5, longValueExact throws, and the result is null, as it is for empty or
    // non-numeric text.
    val error = try { BigDecimal(valueInput).movePointRight(2).longValueExact() } catch (_: Throwable) { null }
    // Save needs a name, an end after the start, at least one target, and a value above zero
    // within the cap. The cap is 10_000 (100.00) for PERCENT and 100_000_000 hundredths otherwise.
    val valid = draft.name.isNotBlank() && draft.endsAt>draft.startsAt &&
        targets.isNotEmpty() && error!=null && error>0 &&
        error <= (if(draft.kind=="PERCENT") 10_000 else 100_000_000)
    // Pairs of id and display name from whichever list matches the current target type.
    val names = if (draft.targetType=="CATEGORY") state.categories.map { it.id to it.displayName } else state.products.map { it.id to it.displayName }
    ScreenAlertDialog(
        onDismissRequest = close,
        confirmButton = { ScreenButton({ save(draft.copy(value=error!!)) }, enabled=valid) { Text(sa.zalmetra.shared.tr("حفظ")) } },
        dismissButton = { TextButton(close) { Text(sa.zalmetra.shared.tr("إلغاء")) } },
        title = { Text(sa.zalmetra.shared.tr("العرض")) },
        text = {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 520.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Names are cut to 100 characters as typed.
                        OutlinedTextField(draft.name,{ draft=draft.copy(name=it.take(100)) },singleLine=true,label={Text(sa.zalmetra.shared.tr("اسم العرض"))})
                        // The draft changes only after both the date and the time pickers have
                        // been confirmed.
                        OutlinedButton(
                            onClick = { chooseTime(context, draft.startsAt) { draft=draft.copy(startsAt=it) } },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(sa.zalmetra.shared.tr("من: {0}", offerTime(draft.startsAt))) }
                        OutlinedButton(
                            onClick = { chooseTime(context, draft.endsAt) { draft=draft.copy(endsAt=it) } },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(sa.zalmetra.shared.tr("إلى: {0}", offerTime(draft.endsAt))) }
                        Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) {
                            SelectionChip(draft.kind=="PERCENT",{ draft=draft.copy(kind="PERCENT") },{ Text(sa.zalmetra.shared.tr("نسبة مئوية")) })
                            SelectionChip(draft.kind=="AMOUNT",{ draft=draft.copy(kind="AMOUNT") },{ Text(sa.zalmetra.shared.tr("مبلغ ثابت")) })
                        }
                        // Text passes through moneyInput before it is stored; whether it parses is
                        // decided by the try above.
                        OutlinedTextField(valueInput,{ valueInput=moneyInput(it) },singleLine=true,label={Text(sa.zalmetra.shared.tr("القيمة"))},keyboardOptions=decimalKeyboardOptions())
                        Text(sa.zalmetra.shared.tr("أيام تكرار العرض • بدون تحديد يعمل يوميًا خلال الفترة"))
                        LazyRow(horizontalArrangement=Arrangement.spacedBy(6.dp)) {
                            // Indexes run 0 to 6 in the listed order, starting with Sunday.
                            items(listOf("الأحد","الاثنين","الثلاثاء","الأربعاء","الخميس","الجمعة","السبت").withIndex().toList()) { (index, label) ->
                                // One bit per weekday in weekdaysMask
                                val bit = 1 shl index
                                // xor toggles just this day's bit. With weekdaysMask=5 (bits 0 and
                                // 2), tapping index 2 gives 1.
                                SelectionChip((draft.weekdaysMask and bit) != 0,{ draft=draft.copy(weekdaysMask=draft.weekdaysMask xor bit) },{ Text(label) })
                            }
                        }
                        Row {
                            Checkbox(draft.includeExtras,{ draft=draft.copy(includeExtras=it) })
                            Text(sa.zalmetra.shared.tr("يشمل أسعار الإضافات"))
                        }
                        Row {
                            Checkbox(draft.printName,{ draft=draft.copy(printName=it) })
                            Text(sa.zalmetra.shared.tr("طباعة اسم العرض بالفاتورة"))
                        }
                        Row(horizontalArrangement=Arrangement.spacedBy(8.dp)) {
                            // Switching target type clears the chosen ids, since products and
                            // categories draw from different lists.
                            SelectionChip(draft.targetType=="PRODUCT",{ draft=draft.copy(targetType="PRODUCT",targetIds="") },{ Text(sa.zalmetra.shared.tr("أصناف")) })
                            SelectionChip(draft.targetType=="CATEGORY",{ draft=draft.copy(targetType="CATEGORY",targetIds="") },{ Text(sa.zalmetra.shared.tr("أصناف رئيسية")) })
                        }
                        OutlinedTextField(targetSearch,{targetSearch=it},singleLine=true,label={Text(sa.zalmetra.shared.tr("بحث بالاسم"))})
                    }
                }
                // The match is case-insensitive; an empty search lists every name.
                val matching = names.filter { it.second.contains(targetSearch, true) }
                items(matching,key={it.first}) { (id,name)->
                    Row(Modifier.fillMaxWidth().selectable(id in targets,onClick={draft=draft.copy(targetIds=(if(id in targets)targets-id else targets+id).joinToString(","))},role=Role.Checkbox),verticalAlignment=Alignment.CenterVertically) {
                        // The checkbox has no handler of its own; the whole row's selectable
                        // modifier handles the tap.
                        Checkbox(id in targets,null); Column(Modifier.weight(1f)){Text(name,fontWeight=FontWeight.SemiBold)}
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(sa.zalmetra.shared.tr("المحدد: {0}", targets.size))
                        // The preview appears only when the typed value parses to more than zero.
                        if (error != null && error > 0) {
                            state.products.firstOrNull { draft.matches(it) }?.let { product ->
                                // Preview the offer on the first matching product at the offer's start time
                                val quote = OfferPricing.best(listOf(draft.copy(value = error).offer()), product.salePriceMinor, 0L, draft.startsAt)
                                if (quote != null) {
                                    Text(sa.zalmetra.shared.tr("معاينة {0}: {1} ← {2}",
                                        product.displayName,
                                        Money(product.salePriceMinor).format(),
                                        Money(product.salePriceMinor - quote.discountPerUnit).format()))
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Shows a date picker opened at current and, after a date is chosen, a 24-hour time picker. target
 * is called only when both are confirmed; cancelling either returns nothing.
 */
private fun chooseTime(context: Context, current: Long, target: (Long) -> Unit) {
    // One calendar carries the initial values for both pickers and receives the final result.
    val calendar = Calendar.getInstance().apply { timeInMillis = current }
    DatePickerDialog(context, { _, year, month, day ->
        TimePickerDialog(context, { _, hour, minute ->
            calendar.set(year, month, day, hour, minute, 0)
            // Seconds and milliseconds are zeroed by the set above and this line, so results fall
            // exactly on a minute.
            calendar.set(Calendar.MILLISECOND, 0)
            // The date and time are read in the device's default time zone, the same one offerTime
            // displays in.
            target(calendar.timeInMillis)
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
}
