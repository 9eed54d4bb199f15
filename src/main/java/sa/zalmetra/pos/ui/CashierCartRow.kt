/*
 * Draws one cart line as a bordered card with a tools menu, the product name with its chosen
 * add-ons and note, a quantity stepper and the price block. CashierCartRow measures the space it
 * has and picks one of two layouts. Both layouts are built from the same private pieces and get
 * the same callbacks, so taps behave the same in either one. The only local state is the menu's
 * open flag, which the row owns and passes to ActionTools. Every change to the item goes back to
 * the caller through the callbacks.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import sa.zalmetra.pos.domain.CartItem
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.shared.ScreenDropdownMenu
import sa.zalmetra.shared.tr

@Composable
fun CashierCartRow(
    item: CartItem,
    increment: () -> Unit,
    decrement: () -> Unit,
    remove: () -> Unit,
    options: () -> Unit,
    note: () -> Unit,
    free: (() -> Unit)?,
    price: (Long) -> Unit,
    showNotes: Boolean = SalePreferences.showItemNotes,
) {
    // The open flag is keyed on item.key, so when this row is reused for a different item, the
    // menu starts closed instead of keeping the previous item's state.
    val menu = remember(item.key) { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("cart-row-${item.key}"),
        shape = MaterialTheme.shapes.small,
        color = colors.surface,
        border = BorderStroke(.7.dp, colors.outlineVariant),
    ) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 3.dp)) {
            // maxWidth inside this block is the width the row was actually given, so the layout
            // choice follows the real space rather than the screen size.
            InterfaceBoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Everything fits on one line only with enough width, normal font scale and a short total.
                val oneLine =
                    maxWidth >= 350.dp &&
                        LocalDensity.current.fontScale <= 1.15f &&
                        item.calculation.total.format().length <= 12
                // For example, a 320dp row fails the width test and gets two rows. A 400dp row
                // with font scale 1.3 also gets two rows. When the single-line layout is picked,
                // all three checks passed.
                if (oneLine) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The same menu state object is passed in both branches, so an open menu
                        // stays open if the layout switches on recomposition.
                        ActionTools(menu, item, colors, options, free, showNotes, note, remove)
                        ItemName(item, colors, Modifier.weight(1f))
                        Quantity(decrement, item, increment)
                        // On one line the price column is held between 60dp and 84dp so the name's
                        // weight gets the rest. In the two-row layout below, prices take all the
                        // width the stepper leaves.
                        CartPrices(item, Modifier.widthIn(min = 60.dp, max = 84.dp), price)
                    }
                } else {
                    Column(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ActionTools(menu, item, colors, options, free, showNotes, note, remove)
                            ItemName(item, colors, Modifier.weight(1f))
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Quantity(decrement, item, increment)
                            CartPrices(item, Modifier.weight(1f), price)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ActionTools(
    menu: MutableState<Boolean>,
    item: CartItem,
    colors: ColorScheme,
    options: () -> Unit,
    free: (() -> Unit)?,
    showNotes: Boolean,
    note: () -> Unit,
    remove: () -> Unit,
) {
    // The Box is the anchor for the dropdown, so the menu opens from the tools button rather than
    // from the row's edge.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { menu.value = true },
            modifier = Modifier.size(48.dp).testTag("cart-tools-${item.key}"),
        ) {
            Icon(Icons.Outlined.Tune, tr("خيارات الصنف"), Modifier.size(22.dp), colors.primary)
        }
        // The menu's test tag is fixed rather than per item. Only one row's menu is expected to be
        // open at a time.
        ScreenDropdownMenu(
            expanded = menu.value,
            onDismissRequest = { menu.value = false },
            modifier = Modifier.testTag("cart-tools-menu"),
            shape = MaterialTheme.shapes.medium,
            containerColor = colors.surfaceContainerLowest,
            border = BorderStroke(1.dp, colors.outlineVariant),
        ) {
            // This is a raw text comparison. Only the exact string "[]" hides the add-ons entry,
            // and any other value, including an empty string, shows it.
            if (item.product.optionsJson != "[]") {
                DropdownMenuItem(
                    modifier = Modifier.testTag("cart-option-${item.key}"),
                    leadingIcon = { Icon(Icons.Outlined.Tune, null) },
                    text = { Text(tr("تعديل الإضافات")) },
                    onClick = { menu.value = false; options() },
                )
            }
            // Passing null for free removes the gift entry completely. Otherwise its label
            // switches between the set and unset wording based on item.complimentary.
            free?.let {
                DropdownMenuItem(
                    modifier = Modifier.testTag("cart-gift-${item.key}"),
                    leadingIcon = { BadgePercent(null) },
                    text = { Text(tr(if (item.complimentary) "إلغاء المجاني" else "جعل الصنف مجانيًا")) },
                    onClick = { menu.value = false; it() },
                )
            }
            // Every menu entry sets the flag to false before it calls its callback, so the menu is
            // already closed if the callback opens a dialog.
            if (showNotes) {
                DropdownMenuItem(
                    modifier = Modifier.testTag("cart-note-${item.key}"),
                    leadingIcon = { EditNote(null) },
                    text = { Text(tr("ملاحظة")) },
                    onClick = { menu.value = false; note() },
                )
            }
            // Delete has no condition, so every row can always be removed from this menu.
            DropdownMenuItem(
                modifier = Modifier.testTag("cart-delete-${item.key}"),
                leadingIcon = { Icon(Icons.Outlined.DeleteOutline, null, Modifier.size(20.dp), colors.error) },
                text = { Text(tr("حذف"), color = colors.error) },
                onClick = { menu.value = false; remove() },
            )
        }
    }
}

@Composable
private fun ItemName(item: CartItem, colors: ColorScheme, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SaleProductName(item.product, color = colors.onSurface, fontWeight = FontWeight.SemiBold)
        if (item.choices.isNotEmpty()) {
            Text(
                item.choices.joinToString(" • ") { "${it.label} +${Money(it.price).format()}" },
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Null, empty or whitespace-only notes show nothing. Any other note is shown as it is.
        item.notes?.takeIf(String::isNotBlank)?.let {
            Text(it, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun Quantity(minus: () -> Unit, item: CartItem, plus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Both stepper buttons are 48dp so they stay easy to tap, and their tags use item.key so
        // each row's buttons can be found on their own.
        IconButton(minus, Modifier.size(48.dp).testTag("cart-minus-${item.key}"), content = { Minus(null) })
        // The quantity is stored in thousandths. For example, 1500 gives 1.500 and shows "1.5".
        // For 10000, stripTrailingZeros gives 1E+1, and toPlainString turns it back into "10".
        Text(BigDecimal.valueOf(item.quantityMilli, 3).stripTrailingZeros().toPlainString(), fontWeight = FontWeight.Bold)
        IconButton(plus, Modifier.size(48.dp).testTag("cart-plus-${item.key}"), content = { Plus(null) })
    }
}

/**
 * The line's price block: its total, above it the undiscounted amount struck through when a
 * discount or a free item lowers it. Tapping it opens [SalePriceEditor]; clearing the override
 * sends the catalog price, which the view model treats as no override.
 */
@Composable
private fun CartPrices(item: CartItem, modifier: Modifier, price: (Long) -> Unit) {
    val calculation = item.calculation
    SalePriceEditor(item, { price(it ?: item.catalogUnitPriceMinor) }, modifier) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
            if (calculation.discount.minor > 0) {
                Text(
                    calculation.gross.format(),
                    style = MaterialTheme.typography.bodySmall,
                    textDecoration = TextDecoration.LineThrough,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
            Text(calculation.total.format(), fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.testTag("cart-total-${item.key}"))
        }
    }
}

// Icons of the row's menu and stepper; a null tint keeps the content colour.
@Composable
private fun BadgePercent(tint: Color?) = Icon(Icons.Outlined.CardGiftcard, null, Modifier.size(20.dp), tint ?: LocalContentColor.current)

@Composable
private fun EditNote(tint: Color?) = Icon(Icons.Outlined.EditNote, null, Modifier.size(20.dp), tint ?: LocalContentColor.current)

@Composable
private fun Minus(tint: Color?) = Icon(Icons.Outlined.Remove, tr("إنقاص"), Modifier.size(20.dp), tint ?: LocalContentColor.current)

@Composable
private fun Plus(tint: Color?) = Icon(Icons.Outlined.Add, tr("زيادة"), Modifier.size(20.dp), tint ?: LocalContentColor.current)
