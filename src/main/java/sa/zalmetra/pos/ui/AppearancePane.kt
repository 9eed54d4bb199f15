/*
 * The appearance pane: colour theme and product grid (through the callbacks the app's host
 * persists), interface scale, the sale screen's header buttons and colour, item photo, caption and
 * cart settings, screen awake, barcode switches and the sale options kept in SalePreferences and
 * HeaderPreferences. Every choice is saved the moment it is made.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.ui.theme.PosThemeStyle
import sa.zalmetra.shared.tr

internal val appearanceTextButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("استعادة الحجم الافتراضي")) }

private val headerLabels = mapOf(
    "sale" to "البيع", "shift" to "المناوبة", "add" to "إضافة صنف", "search" to "بحث",
    "display" to "شاشة العميل", "orders" to "الطلبات", "clear" to "مسح",
)

private val headerColorLabels = mapOf(
    "THEME" to "لون الثيم", "CHARCOAL" to "فحمي", "WHITE" to "أبيض",
    "NAVY" to "كحلي", "EMERALD" to "زمردي", "MOCHA" to "موكا",
)

@Composable
internal fun AppearancePane(
    theme: String,
    gridColumns: Int,
    gridRows: Int,
    onThemeChange: (String) -> Unit,
    onLayoutChange: (Int, Int) -> Unit,
) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("الثيم"), style = MaterialTheme.typography.titleMedium)
        SettingsActions {
            PosThemeStyle.entries.forEach { style ->
                SettingsChoiceChip(
                    selected = theme == style.id,
                    onClick = { onThemeChange(style.id) },
                    modifier = Modifier.testTag("theme-${style.id}"),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(14.dp).clip(CircleShape).background(style.preview))
                        Text(style.title)
                    }
                }
            }
        }
        Text(tr("شبكة الأصناف: الأعمدة"), style = MaterialTheme.typography.titleMedium)
        SettingsActions {
            (2..6).forEach { columns ->
                SettingsChoiceChip(selected = gridColumns == columns, onClick = { onLayoutChange(columns, gridRows) }) { Text(columns.toString()) }
            }
        }
        Text(tr("شبكة الأصناف: الصفوف"), style = MaterialTheme.typography.titleMedium)
        SettingsActions {
            (2..6).forEach { rows ->
                SettingsChoiceChip(selected = gridRows == rows, onClick = { onLayoutChange(gridColumns, rows) }) { Text(rows.toString()) }
            }
        }
        Text(tr("حجم الواجهة"), style = MaterialTheme.typography.titleMedium)
        SettingsActions {
            AppInterfaceScale.Options.forEach { percent ->
                SettingsChoiceChip(selected = AppInterfaceScale.percent == percent, onClick = { AppInterfaceScale.save(context, percent) }) { Text("$percent%") }
            }
        }
        TextButton(onClick = { AppInterfaceScale.save(context, 100) }, content = appearanceTextButtonContent)
        Text(tr("أزرار الشريط العلوي"), style = MaterialTheme.typography.titleMedium)
        HeaderPreferences.keys.forEach { key ->
            SettingsSwitchRow(tr(headerLabels.getValue(key)), HeaderPreferences.shown(key), { HeaderPreferences.set(context, key, it) })
        }
        Text(tr("لون الشريط العلوي"), style = MaterialTheme.typography.titleMedium)
        SettingsActions {
            HeaderPreferences.colorOptions.forEach { key ->
                SettingsChoiceChip(selected = HeaderPreferences.colorKey == key, onClick = { HeaderPreferences.setColor(context, key) }) { Text(tr(headerColorLabels.getValue(key))) }
            }
        }
        CashierPhotoSettings(context)
        ProductCaptionOpacitySettings(context)
        CartVisibilitySettings(context)
        CashierScreenAwakeSettings(context)
        BarcodeFeatureSettings()
        Text(tr("خيارات البيع"), style = MaterialTheme.typography.titleMedium)
        SettingsSwitchRow(tr("عرض الأسماء بالعربية والإنجليزية"), SalePreferences.bilingualNames, { SalePreferences.setBilingualNames(context, it) })
        SettingsSwitchRow(tr("فتح الخيارات الاختيارية عند إضافة الصنف"), SalePreferences.openOptionalOptions, { SalePreferences.setOptionalOptions(context, it) })
        SettingsSwitchRow(tr("ملاحظات الأصناف"), SalePreferences.showItemNotes, { SalePreferences.setItemNotes(context, it) })
        SettingsSwitchRow(tr("زوايا حادة لبطاقات الأصناف"), SalePreferences.productSharpCorners, { SalePreferences.setProductSharpCorners(context, it) })
        SettingsSwitchRow(tr("البيع الآجل"), HeaderPreferences.creditSalesEnabled, { HeaderPreferences.setCreditSales(context, it) })
        SettingsSwitchRow(tr("منع بيع الأصناف النافدة"), HeaderPreferences.blockOutOfStock, { HeaderPreferences.setBlockOutOfStock(context, it) })
    }
}
