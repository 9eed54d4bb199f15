/*
 * Draws one report row by index: the row is looked up in items and shown in a full-width card,
 * whose body comes from MenuSourceReportCardContent along with the shared kind state.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import sa.zalmetra.pos.reporting.MenuSourceReport

internal class MenuSourceReportsItemContent(
    private val items: List<MenuSourceReport.Row>,
    private val kind: MutableState<MenuSourceReport.Kind>,
) {
    /**
     * Composable operator, so an instance can be called with a scope and index like an item
     * content lambda.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Card(Modifier.fillMaxWidth()) {
            MenuSourceReportCardContent(row, kind)
        }
    }
}
