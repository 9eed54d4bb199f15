/*
 * Draws one category's card inside a column and reports what the user wants through callbacks and
 * shared state, without changing any data itself. The header shows the optional icon, the name in
 * the category's own colour and a usage label. The action row passes the category id and a
 * direction to move, and puts the category into the editing or deleting holder so the enclosing
 * screen can react.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.CategoryEntity
import sa.zalmetra.pos.data.displayName
import sa.zalmetra.shared.CategoryIcons
import sa.zalmetra.shared.tr

// Card content for one category: name/usage header, then move, edit and delete actions.
@Composable
internal fun ColumnScope.CategoryCard(category: CategoryEntity, move: (String, Int) -> Unit, categories: List<CategoryEntity>, editing: MutableState<CategoryEntity?>, deleting: MutableState<CategoryEntity?>) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Without an image, both the icon and its spacer are skipped.
            val icon = CategoryIcons.find(category.iconKey).image
            if (icon != null) { Icon(icon, null, Modifier.size(26.dp)); Spacer(Modifier.width(8.dp)) }
            // weight(1f) lets the name take the spare width, so the usage label sits at the row's
            // end.
            Text(category.displayName, color = Color(category.colorArgb), modifier = Modifier.weight(1f))
            // Any usage other than "SALE" gets the second label.
            if (category.usage != "BOTH") Text(if (category.usage == "SALE") tr("البيع فقط") else tr("المشتريات فقط"), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
        }
        // ▲ sends -1 and ▼ sends +1. Each is disabled when the category is first or last in
        // categories by id. With an empty list both stay enabled.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End) { TextButton({ move(category.id, -1) }, enabled = categories.firstOrNull()?.id != category.id) { Text("▲") }; TextButton({ move(category.id, 1) }, enabled = categories.lastOrNull()?.id != category.id) { Text("▼") }; TextButton({ editing.value = category }) { Text(tr("تعديل")) }; TextButton({ deleting.value = category }) { Text(tr("حذف")) } }
    }
}
