/*
 * Supplies the fiscal QR dialog's button labels as shared Text composables, each an Arabic literal
 * passed through tr; the RowScope receiver lets them fill a Material3 button's content slot.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

/**
 * Shared composable button texts used by the fiscal QR dialog.
 */
internal object `ComposableSingletons$FiscalQrDialogKt` {
  internal val `lambda$_1265567300`: @Composable RowScope.() -> Unit = {
    Text(
      text = tr(
        "عرض QR للعميل",
      ),
    )
  }

  /**
   * Label for showing the credit note's QR.
   */
  internal val `lambda$726353879`: @Composable RowScope.() -> Unit = {
    Text(
      text = tr(
        "QR الإشعار الدائن",
      ),
    )
  }

  internal val `lambda$349879051`: @Composable RowScope.() -> Unit = {
    Text(
      text = tr(
        "إغلاق",
      ),
    )
  }
}
