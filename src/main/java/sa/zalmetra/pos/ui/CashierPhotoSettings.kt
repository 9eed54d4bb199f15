/*
 * Renders a choice between two item-photo display modes. The current mode is read from
 * SalePreferences.productPhotoFull, and a new choice is written through
 * SalePreferences.setProductPhotoFull. Both the chip highlight and the explanation underneath read
 * that same preference value. Every visible string passes through tr.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.SelectionChip
import sa.zalmetra.shared.tr

/**
 * Item photo display setting: chooses whether a photo fills its frame
 * or is shown whole, with a short explanation of the current choice.
 */
@Composable
internal fun CashierPhotoSettings(context: Context) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(tr("عرض صور الأصناف"), style = MaterialTheme.typography.titleSmall)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair maps the stored flag to its label. False is the fill-the-frame mode and
            // true is the whole-photo mode, and list order fixes which chip comes first.
            listOf(false to "ملء الإطار", true to "الصورة كاملة").forEach { (full, label) ->
                val sel = SalePreferences.productPhotoFull == full
                // Keying remember on context and full keeps one click lambda per chip across
                // recompositions, rebuilt only when either key changes. The test tags tell the two
                // chips apart.
                SelectionChip(
                    selected = sel,
                    onClick = remember(context, full) {
                        { SalePreferences.setProductPhotoFull(context, full) }
                    },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag(if (full) "cashier-photo-full" else "cashier-photo-fill"),
                    label = { Text(tr(label)) },
                )
            }
        }
        // This text branches on the same flag that selects the chip, so it always describes the
        // highlighted mode.
        Text(
            tr(
                if (SalePreferences.productPhotoFull)
                    "تظهر الصورة كاملة مع الحفاظ على نسبتها؛ قد يظهر فراغ حولها."
                else
                    "تملأ الصورة الإطار دون تمديد؛ تُقص الزوائد عند اختلاف الأبعاد."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
