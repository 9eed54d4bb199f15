/*
 * Holds prebuilt composable lambdas, each rendering one Text label for slots on the printer
 * appearance screen; as object fields, each lambda is created once and reused across
 * recompositions. Most labels pass through tr, while language names and symbols stay as written.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

/**
 * Shared composable slot lambdas for the printer appearance settings screen.
 */
internal object ComposableSingletonsPrinterAppearance {
    val printerLanguageAndFormat: @Composable RowScope.() -> Unit = {
        Text(tr("اللغة وتنسيق الطباعة"))
    }

    val saveButton: @Composable RowScope.() -> Unit = { Text(tr("حفظ")) }
    val cancelButton: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

    /**
     * Without a RowScope receiver, these fit slots typed as plain composables.
     */
    val arabicLabel: @Composable () -> Unit = { Text("العربية") }
    val englishLabel: @Composable () -> Unit = { Text("English") }

    val resetDefaultFormatButton: @Composable RowScope.() -> Unit =
        { Text(tr("إعادة ضبط التنسيق الافتراضي")) }

    val previewButton: @Composable RowScope.() -> Unit =
        { Text(tr("معاينة قبل الحفظ")) }

    /**
     * Uses the Unicode minus sign rather than a hyphen.
     */
    val minusButton: @Composable RowScope.() -> Unit = { Text("\u2212") }
    val plusButton: @Composable RowScope.() -> Unit = { Text("+") }

    val closeButton: @Composable RowScope.() -> Unit =
        { Text(tr("إغلاق")) }
}
