/*
 * VAT settings: whether tax applies, its rate and whether prices include it, saved through
 * updateTaxConfig.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.data.TaxConfigEntity
import sa.zalmetra.shared.tr
import java.math.BigDecimal

/**
 * Keeps tax settings in local state seeded from config. The switches hold two flags and the rate
 * is typed as percent text. Save receives both flags and the rate in basis points, but only after
 * the text converts to an accepted value.
 */
@Composable
internal fun TaxesPane(config: TaxConfigEntity, save: (Boolean, Int, Boolean) -> Unit) {
    // Keyed on config, so a new config, such as one arriving after a save, drops unsaved edits in
    // all three fields and reloads them.
    var enabled by remember(config) { mutableStateOf(config.isEnabled) }
    var inclusive by remember(config) { mutableStateOf(config.pricesIncludeTax) }
    // Basis points become percent text at scale 2: 1500 gives 15.00, stripped to 15. toPlainString
    // turns 1000 into "10" rather than 1E+1.
    var rate by remember(config) { mutableStateOf(BigDecimal.valueOf(config.rateBasisPoints.toLong(), 2).stripTrailingZeros().toPlainString()) }
    // Null when minorOf returns null or its result lies outside 0..10_000, the range from 0 to 100
    // percent in basis points.
    val basisPoints = minorOf(rate)?.takeIf { it in 0..10_000 }?.toInt()
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { Text(tr("تطبيق ضريبة القيمة المضافة"), Modifier.weight(1f)); Switch(enabled, { enabled = it }) }
        OutlinedTextField(rate, { rate = moneyInput(it) }, label = { Text(tr("نسبة الضريبة %")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
        Row(verticalAlignment = Alignment.CenterVertically) { Text(tr("الأسعار شاملة الضريبة"), Modifier.weight(1f)); Switch(inclusive, { inclusive = it }) }
        // The button is enabled only while basisPoints is non-null, so the !! runs only with an
        // accepted rate.
        SettingsPrimaryButton({ save(enabled, basisPoints!!, inclusive) }, enabled = basisPoints != null) { Text(tr("حفظ إعداد الضريبة")) }
    }
}
