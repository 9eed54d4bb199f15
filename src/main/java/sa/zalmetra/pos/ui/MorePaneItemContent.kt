/*
 * Draws one grid cell by reading the triple at an index and passing its three parts, in order, to
 * ModuleCard.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

private class MorePaneItemContent(private val items: List<Triple<String, String, ImageVector>>) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        val t = items[index]
        ModuleCard(t.first, t.second, t.third)
    }
}
