/*
 * Draws the cashier's cart header as one row of three tappable tiles: a service-type picker, a
 * customer tile and a discount tile. The caller owns all data. It passes in the selected service
 * id, the customer text and the discount label, and it gets taps back through choose, openCustomer
 * and openDiscount. The only state kept here is whether the service dropdown is open. Choosing a
 * service closes the menu and then calls choose, so the new selection shows only after the caller
 * updates selected and this recomposes.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Percent
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.RoomService
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.ScreenDropdownMenu
import sa.zalmetra.shared.ServiceTypes

@Composable
fun CashierCartControls(
    choices: List<ServiceTypes.Choice>,
    selected: String,
    choose: (String) -> Unit,
    customer: String,
    openCustomer: () -> Unit,
    discountLabel: String,
    discountActive: Boolean,
    openDiscount: () -> Unit,
) {
    // This flag is remembered for as long as the composable stays in composition. Tapping the tile
    // sets it, and either a dismiss or choosing an item clears it.
    var expanded by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // When selected matches no id, such as an empty string or an id dropped from choices, this is
    // null and the tile shows empty text. When ids repeat, the first match wins.
    val selectedChoice = choices.firstOrNull { it.id == selected }

    Row(
        modifier = Modifier.fillMaxWidth().testTag("cashier-cart-controls"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box holds both the tile and its menu so the menu opens against this tile. The
        // weights 1, 1.25 and 0.85 add up to 3.1. After the two 6dp gaps, the tiles therefore get
        // about 32%, 40% and 27% of the row width.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Surface(
                onClick = { expanded = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("cashier-service-type"),
                shape = MaterialTheme.shapes.small,
                color = colors.surfaceVariant,
                border = BorderStroke(0.7.dp, colors.outlineVariant),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each icon has a null description because the text beside it carries the
                    // meaning.
                    Icon(Icons.Outlined.RoomService, null, Modifier.size(18.dp), tint = colors.primary)
                    // The weight gives the label all leftover space in the tile, so a long label
                    // is cut with an ellipsis and the arrow stays at the right edge.
                    Text(
                        text = selectedChoice?.label.orEmpty(),
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Icon(Icons.Outlined.ArrowDropDown, null, Modifier.size(16.dp))
                }
            }
            // The menu shows while expanded is true, and its dismiss callback sets the flag back
            // to false. Items appear in the same order as the choices list.
            ScreenDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                shape = MaterialTheme.shapes.medium,
                containerColor = colors.surfaceContainerLowest,
            ) {
                // Disabled choices are only listed when they are the current selection.
                choices.filter { it.enabled || it.id == selected }.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text(choice.label) },
                        onClick = {
                            expanded = false
                            choose(choice.id)
                        },
                        modifier = Modifier.testTag("service-type-${choice.id}"),
                        trailingIcon = {
                            if (choice.id == selected) {
                                // Only the selected item shows the check. A selected choice that
                                // is disabled still shows the check, but its item is disabled, so
                                // tapping it cannot call choose again.
                                Icon(Icons.Outlined.Check, null, Modifier.size(20.dp))
                            }
                        },
                        enabled = choice.enabled,
                    )
                }
            }
        }

        // The full customer text is set as the content description, so it still reaches
        // accessibility services when the visible text is cut short.
        Surface(
            onClick = openCustomer,
            modifier = Modifier
                .weight(1.25f)
                .heightIn(min = 48.dp)
                .testTag("cashier-customer")
                .semantics { contentDescription = customer },
            shape = MaterialTheme.shapes.small,
            color = colors.surfaceVariant,
            border = BorderStroke(0.7.dp, colors.outlineVariant),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Outlined.PersonOutline, null, Modifier.size(18.dp), tint = colors.primary)
                // This label has no weight, unlike the service label. It takes the width it needs
                // up to the tile's bound and is cut to one line.
                Text(
                    text = customer,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // Only the container colour reflects discountActive: primaryContainer when active,
        // surfaceVariant otherwise. The border, icon tint and label styling stay the same either
        // way.
        Surface(
            onClick = openDiscount,
            modifier = Modifier
                .weight(0.85f)
                .heightIn(min = 48.dp)
                .testTag("cashier-discount"),
            shape = MaterialTheme.shapes.small,
            color = if (discountActive) colors.primaryContainer else colors.surfaceVariant,
            border = BorderStroke(0.7.dp, colors.outlineVariant),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Outlined.Percent, null, Modifier.size(18.dp), tint = colors.primary)
                Text(
                    text = discountLabel,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
