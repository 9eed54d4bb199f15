/*
 * Edits a product's option groups and their choices in a dialog and hands the result back as a
 * string. The dialog starts from a string decoded by ProductOptions.decode and returns one built
 * by ProductOptions.encode. All edits work on an immutable list of groups held in Compose state.
 * Each change builds a new list, which recomposes the dialog. Price and cost fields also keep
 * their raw text per choice, so half-typed amounts stay visible. Saving runs
 * ProductOptions.validate first; a thrown message is shown in place of saving.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.util.UUID
import sa.zalmetra.shared.ProductChoice
import sa.zalmetra.shared.ProductOptionGroup
import sa.zalmetra.shared.ProductOptions
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

/**
 * The initial string is read only on first composition. The caller gets data back only through
 * save, with the encoded groups, or close, with nothing.
 */
@Composable
fun ProductOptionsEditor(
    initial: String,
    close: () -> Unit,
    save: (String) -> Unit
) {
    // The remember call has no key, so a later change to initial does not reset the groups already
    // being edited.
    var groups by remember { mutableStateOf(ProductOptions.decode(initial)) }
    // An empty string means no error line is drawn; it is set only when validation fails.
    var error by remember { mutableStateOf("") }
    // Swaps in the group whose id matches; if no id matches, the list is left as it was. Callers
    // pass a copy of the group captured at composition, so every edit rebuilds from that snapshot.
    fun change(group: ProductOptionGroup) {
        groups = groups.map { if (it.id == group.id) group else it }
    }
    // Replaces the choice with the matching id inside the given group, then routes the rebuilt
    // group through change so the list update stays in one place.
    fun changeChoice(group: ProductOptionGroup, choice: ProductChoice) = change(group.copy(
        choices = group.choices.map { if (it.id == choice.id) choice else it }
    ))
    ScreenAlertDialog(
        onDismissRequest = close,
        modifier = Modifier.widthIn(max = 420.dp),
        title = { Text(tr("مجموعات الاختيار")) },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(tr("أضف مجموعات مثل الحجم أو الحليب. أسعار الخيارات تضاف إلى سعر الصنف وتتبع إعداد ضريبته."))
                // Keying by group id ties the remembered price and cost text to its group.
                // Deleting one group then does not move that text onto the next group.
                groups.forEach { group -> key(group.id) {
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Input is cut to its first 80 characters rather than rejected, so
                            // pasting longer text keeps only the start.
                            OutlinedTextField(
                                group.name,
                                { change(group.copy(name = it.take(80))) },
                                label = { Text(tr("اسم المجموعة بالعربية")) },
                                singleLine = true
                            )
                            OutlinedTextField(
                                group.nameEn,
                                { change(group.copy(nameEn = it.take(80))) },
                                label = { Text(tr("الاسم بالإنجليزية")) },
                                singleLine = true
                            )
                            // The two flags toggle on their own; nothing here stops both being on
                            // or both off.
                            Row {
                                SelectionChip(
                                    selected = group.required,
                                    onClick = { change(group.copy(required = !group.required)) },
                                    label = { Text(tr("مطلوب")) }
                                )
                                Spacer(Modifier.width(8.dp))
                                SelectionChip(
                                    selected = group.multiple,
                                    onClick = { change(group.copy(multiple = !group.multiple)) },
                                    label = { Text(tr("أكثر من خيار")) }
                                )
                            }
                            // Keying by choice id keeps each choice's price and cost text with
                            // that choice when choices are added or deleted.
                            group.choices.forEach { choice -> key(choice.id) {
                                // Halalas become text with two decimals, for example 250 gives
                                // "2.50". The text is remembered per choice, so a later outside
                                // change to choice.price would not refresh it.
                                var price by remember { mutableStateOf(BigDecimal.valueOf(choice.price, 2).toPlainString()) }
                                var cost by remember { mutableStateOf(BigDecimal.valueOf(choice.cost, 2).toPlainString()) }
                                OutlinedTextField(
                                    choice.name,
                                    { changeChoice(group, choice.copy(name = it.take(80))) },
                                    label = { Text(tr("الخيار بالعربية")) },
                                    singleLine = true
                                )
                                OutlinedTextField(
                                    choice.nameEn,
                                    { changeChoice(group, choice.copy(nameEn = it.take(80))) },
                                    label = { Text(tr("الخيار بالإنجليزية")) },
                                    singleLine = true
                                )
                                // The field shows the local text, not choice.price, so input such
                                // as "2." stays on screen while the model holds the parsed amount.
                                OutlinedTextField(
                                    price,
                                    {
                                        price = moneyInput(it)
                                        // Amount in halalas; -1 marks text that cannot be parsed
                                        val halala = runCatching {
                                            // Blank text counts as zero. "2.5" becomes 250.
                                            // "2.555" becomes 255.5, which longValueExact rejects,
                                            // so it turns into -1 like any text BigDecimal cannot
                                            // parse.
                                            BigDecimal(price.ifBlank { "0" }).movePointRight(2).longValueExact()
                                        }.getOrDefault(-1)
                                        changeChoice(group, choice.copy(price = halala))
                                    },
                                    label = { Text(tr("إضافة السعر")) },
                                    singleLine = true,
                                    keyboardOptions = decimalKeyboardOptions()
                                )
                                OutlinedTextField(
                                    cost,
                                    {
                                        // Cost follows the same text-then-halalas path as price,
                                        // with -1 for text that cannot be turned into whole
                                        // halalas.
                                        cost = moneyInput(it)
                                        val halala = runCatching {
                                            BigDecimal(cost.ifBlank { "0" }).movePointRight(2).longValueExact()
                                        }.getOrDefault(-1)
                                        changeChoice(group, choice.copy(cost = halala))
                                    },
                                    label = { Text(tr("تكلفة الخيار")) },
                                    singleLine = true,
                                    keyboardOptions = decimalKeyboardOptions()
                                )
                                // Removing by id can leave a group with no choices; nothing here
                                // blocks that before validation.
                                TextButton(
                                    onClick = {
                                        change(group.copy(choices = group.choices.filterNot { it.id == choice.id }))
                                    },
                                    content = { Text(tr("حذف الخيار")) }
                                )
                                HorizontalDivider()
                            } }
                            // At most 20 choices per group. Each new choice gets a random id so
                            // its key and remembered text never clash with existing ones.
                            TextButton(
                                enabled = group.choices.size < 20,
                                onClick = {
                                    change(group.copy(choices = group.choices + ProductChoice(UUID.randomUUID().toString(), "")))
                                },
                                content = { Text(tr("إضافة خيار")) }
                            )
                            // Removes the whole group, with its choices, by id.
                            TextButton(
                                onClick = { groups = groups.filterNot { it.id == group.id } },
                                content = { Text(tr("حذف المجموعة")) }
                            )
                        }
                    }
                } }
                // At most 12 groups. A new group starts with one empty choice under its own random
                // id.
                OutlinedButton(
                    enabled = groups.size < 12,
                    onClick = {
                        val choiceId = UUID.randomUUID().toString()
                        groups = groups + ProductOptionGroup(
                            id = UUID.randomUUID().toString(),
                            name = "",
                            choices = listOf(ProductChoice(choiceId, ""))
                        )
                    },
                    content = { Text(tr("إضافة مجموعة")) }
                )
                // Shows the message from the last failed validation. A blank message clears the
                // error line.
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            ScreenButton(onClick = {
                runCatching { ProductOptions.validate(groups) }
                    .fold(
                        onSuccess = { save(ProductOptions.encode(groups)) },
                        onFailure = { error = it.message.orEmpty() }
                    )
            }) { ScreenForegroundText(tr("حفظ")) }
        },
        dismissButton = { TextButton(close) { ScreenForegroundText(tr("إلغاء")) } }
    )
}

/** Button text in the content colour of the button it sits in. */
@Composable
private fun ScreenForegroundText(text: String) = Text(text)
