/*
 * Holds the cashier barcode camera's fixed composable content as lambdas built once and exposed as
 * plain fields: a scanner icon, a continuous preview wrapper, button labels and quantity step
 * icons. Every visible or spoken string passes through tr before display.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.tr

internal object ComposableSingletonsCashierBarcodeCameraKt {
  /**
   * Same icon and description as the barcode controls' scanner icon, but a separate instance
   * belonging to this object.
   */
  @JvmField
  internal val scanBarcodeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.QrCodeScanner,
      contentDescription = tr("مسح باركود الصنف بالكاميرا"),
    )
  }

  @JvmField
  internal val continuousBarcodePreview: @Composable ((stopped: Boolean, result: (String) -> Unit) -> Unit) = { stopped, result ->
    ContinuousBarcodePreview(stopped, result)
  }

  @JvmField
  internal val backToSaleText: @Composable RowScope.() -> Unit = {
    Text(text = tr("رجوع إلى البيع"))
  }

  @JvmField
  internal val selectItemFromSaleListText: @Composable RowScope.() -> Unit = {
    Text(text = tr("اختيار الصنف من قائمة البيع"))
  }

  @JvmField
  internal val minusIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Remove,
      contentDescription = tr("إنقاص"),
      modifier = Modifier.size(20.dp),
    )
  }

  @JvmField
  internal val plusIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Add,
      contentDescription = tr("زيادة"),
      modifier = Modifier.size(20.dp),
    )
  }

  @JvmField
  internal val dismissCameraText: @Composable RowScope.() -> Unit = {
    Text(text = tr("السماح بالكاميرا"))
  }
}
