/*
 * Renders the buttons for one cash shift: a details button that writes the shift into the shared
 * selected state, and an optional print button.
 */
package sa.zalmetra.pos.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.runtime.Composable
import sa.zalmetra.pos.data.CashShiftEntity
import sa.zalmetra.shared.tr

@Composable
fun ClosingShiftActions(
    shift: CashShiftEntity,
    onPrint: ((CashShiftEntity) -> Unit)?,
    selected: MutableState<CashShiftEntity?>,
) {
    // The click lambda is remembered per shift, and the tag holds the shift id so each row's
    // button is distinct.
    SettingsOutlinedButton(
        onClick = remember(shift) { { selected.value = shift } },
        modifier = Modifier.testTag("closing-details-${shift.id}"),
    ) { Text(tr("عرض")) }
    // A null callback leaves printing out.
    if (onPrint != null) {
        SettingsTonalButton(
            onClick = remember(onPrint, shift) { { onPrint(shift) } },
        ) { Text(tr("Print")) }
    }
}
