/*
 * Keeps the barcode controls' fixed composable content, a scanner icon and two text labels, as
 * lambdas created once and exposed as plain fields, so callers pass the same instances rather than
 * building new ones on each recomposition.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

internal object ComposableSingletonsBarcodeControlsKt {
  @JvmField
  internal val scanBarcodeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.QrCodeScanner,
      contentDescription = tr("مسح باركود الصنف بالكاميرا"),
    )
  }

  @JvmField
  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = tr("إغلاق"))
  }

  @JvmField
  internal val barcodeLabelText: @Composable () -> Unit = {
    Text(text = tr("باركود الصنف"))
  }
}
