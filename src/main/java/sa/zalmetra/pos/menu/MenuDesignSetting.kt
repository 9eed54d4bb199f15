/*
 * Settings section for picking the menu screen design, with one selection chip per MenuDesign
 * entry in a wrapping row. The choice is read from and written to the "menu_design" preference
 * key. A Compose state holds the current selection, so the chips redraw as soon as one is clicked.
 */
package sa.zalmetra.pos.menu

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.MenuDesign
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

@Composable
internal fun MenuDesignSetting(prefs: SharedPreferences) {
    // Keyed on prefs, so the stored value is read again only when a different SharedPreferences is
    // passed. A missing key hands the SYSTEM code to MenuDesign.read.
    val current = remember(prefs) {
        mutableStateOf(MenuDesign.read(prefs.getString("menu_design", "SYSTEM")))
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("نموذج شاشة المنيو"), style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A click updates the state first, then saves the design's code with apply, which
            // writes asynchronously.
            MenuDesign.entries.forEach { design ->
                SelectionChip(
                    selected = current.value == design,
                    onClick = {
                        current.value = design
                        prefs.edit().putString("menu_design", design.code).apply()
                    },
                    label = { Text(design.label) },
                    modifier = Modifier.testTag("menu-design-${design.code}")
                )
            }
        }
        Text(
            tr("نماذج المنيو مستقلة عن ثيم الكاشير؛ يشمل الطابع سلة العميل وسلة الكاشير المعروضة، مع شعار المنشأة واسمها دون تذييل سفلي."),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
