/*
 * Shows a card with a slider that sets the caption background opacity, reading the current alpha
 * from SalePreferences and writing whole percents back. Drag steps are written with persist =
 * false, and one more write happens when the drag ends.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.ui.theme.LocalCashierDesign
import sa.zalmetra.shared.LocalScreenStyle
import sa.zalmetra.shared.tr

@Composable
fun ProductCaptionOpacitySettings(context: Context, modern: Boolean = LocalCashierDesign.current.modern) {
    val ds = LocalScreenStyle.current == "android15"
    // The modern design reads its own alpha; otherwise the value depends on whether the screen
    // style is "android15".
    val alpha = if (modern) SalePreferences.modernCaptionAlpha() else SalePreferences.captionAlpha(ds)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text(text = tr("تظليل خلفية اسم الصنف والسعر"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // toInt truncates, so an alpha of 0.456 shows as 45%.
                Text(text = "${(alpha * 100).toInt()}%")
            }
            // Each drag step turns the 0–1 slider value into a percent, so 0.7 is written as 70.
            val onValChange = remember(context) { { v: Float -> SalePreferences.setCaptionOpacity(context, (v * 100).toInt(), persist = false) } }
            // Also keyed on alpha, so the fallback below uses the alpha from the latest
            // composition.
            val onValChangeFin = remember(context, alpha) {
                {
                    // Leaves persist at its default, using productCaptionOpacity if set and the
                    // shown alpha otherwise.
                    SalePreferences.setCaptionOpacity(
                        context,
                        SalePreferences.productCaptionOpacity ?: (alpha * 100).toInt()
                    )
                }
            }
            Slider(value = alpha, onValueChange = onValChange, onValueChangeFinished = onValChangeFin)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(text = tr("شفافة"), style = MaterialTheme.typography.bodySmall)
                Text(text = tr("معتمة"), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
