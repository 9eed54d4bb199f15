/*
 * Renders the cart visibility setting as a title, two selection chips tied to the Boolean
 * SalePreferences.alwaysShowCart, and a hint line below them. Tapping a chip passes its Boolean
 * and the given context to SalePreferences.setAlwaysShowCart.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

/**
 * "Cart panel visibility": "When an item is added" vs "Always". Immediate-save.
 */
@Composable
fun CartVisibilitySettings(context: Context) {
    Text(tr("ظهور سلة الكاشير"), style = MaterialTheme.typography.titleMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(false to "عند إضافة صنف", true to "دائمًا").forEach { (value, label) ->
            val selected = SalePreferences.alwaysShowCart == value
            // The label lambda is the third argument, passed by position after the named ones.
            SelectionChip(
                selected = selected,
                onClick = { SalePreferences.setAlwaysShowCart(context, value) },
                { Text(tr(label)) },
            )
        }
    }
    Text(
        tr("يُحفظ مباشرة. على التابلت تظهر السلة بجانب الأصناف، وعلى الهاتف يبقى زر السلة متاحًا حتى وهي فارغة."),
        style = MaterialTheme.typography.bodySmall,
    )
}
