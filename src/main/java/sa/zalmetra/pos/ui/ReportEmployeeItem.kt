/*
 * Draws one selectable chip for the employee at index. The chip counts as selected when the stored
 * employee id equals the first value of the pair. Its test tag is built from that same id.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun LazyItemScope.ReportEmployeeItem(
    index: Int,
    items: List<Pair<Int, String>>,
    employeeId: MutableState<Int?>,
) {
    val employee = items[index]
    val chipModifier = Modifier.testTag("report-employee-${employee.first}")
    // The click lambda is remembered per employee pair and rebuilt only when the pair at this
    // index changes.
    val select = remember(employee) { { employeeId.onSelectEmployee(employee) } }
    SettingsChoiceChip(
        selected = employeeId.value == employee.first,
        onClick = select,
        modifier = chipModifier,
    ) { EmployeeChipLabel(employee) }
}
