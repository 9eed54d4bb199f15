/*
 * Keeps ready-made Text composables for the dining pane, each showing an Arabic literal passed
 * through tr; as object vals they are built once and shared.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

/**
 * Shared composable content used by the dining pane: the hint, button and title texts.
 */
internal object `ComposableSingletons$DiningPaneKt` {
  /**
   * Sample input in Arabic: table 1, then a family room on a separate line.
   */
  internal val `lambda$1400934870`: @Composable () -> Unit = { ->
    Text(
      text = tr(
        "مثال: طاولة 1، وفي سطر آخر غرفة العائلة",
      ),
    )
  }

  internal val `lambda$_2034885132`: @Composable RowScope.() -> Unit = {
    Text(
      text = tr(
        "حفظ",
      ),
    )
  }

  internal val `lambda$782551746`: @Composable RowScope.() -> Unit = {
    Text(
      text = tr(
        "إغلاق",
      ),
    )
  }

  internal val `lambda$_1407582501`: @Composable () -> Unit = { ->
    Text(
      text = tr(
        "اختيار الطاولة أو الغرفة",
      ),
    )
  }

  /**
   * The RowScope receiver suits button content; the label reads "no selection".
   */
  internal val `lambda$1859653479`: @Composable RowScope.() -> Unit = {
    Text(
      text = tr(
        "بدون تحديد",
      ),
    )
  }
}
