/*
 * Supplies a text button's label as a RowScope composable lambda that displays tr of Arabic text.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

internal val appearanceTextButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("استعادة الحجم الافتراضي")) }
