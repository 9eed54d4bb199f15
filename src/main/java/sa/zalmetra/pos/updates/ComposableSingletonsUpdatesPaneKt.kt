/*
 * Holds the fixed labels of the updates pane as composable lambdas that are created once and
 * reused on every recomposition. The six RowScope lambdas fit button content slots and label these
 * actions: check now, download and prepare, install with consent, view, later, and don't remind
 * me. The two plain lambdas give a notice title and body text.
 */
package sa.zalmetra.pos.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import sa.zalmetra.shared.tr

internal object ComposableSingletonsUpdatesPaneKt {
  internal val lambda1: @Composable (RowScope.() -> Unit) = {
      Text(tr("البحث عن تحديث الآن"))
  }

  internal val lambda2: @Composable (RowScope.() -> Unit) = {
      Text(tr("تنزيل وفحص وتجهيز النسخة"))
  }

  internal val lambda3: @Composable (RowScope.() -> Unit) = {
      Text(tr("بدء التثبيت بموافقتك"))
  }

  internal val lambda4: @Composable (RowScope.() -> Unit) = {
      Text(tr("عرض التحديث"))
  }

  internal val lambda5: @Composable (RowScope.() -> Unit) = {
      Text(tr("لاحقًا"))
  }

  internal val lambda6: @Composable (RowScope.() -> Unit) = {
      Text(tr("عدم تنبيهي مستقبلاً"))
  }

  internal val lambda7: @Composable () -> Unit = {
      Text(tr("تحديث جديد متاح"))
  }

  /**
   * The body text tells the user that the update can be installed after finishing work and will
   * not install automatically.
   */
  internal val lambda8: @Composable () -> Unit = {
      Text(tr("يمكنك مراجعة التحديث وتثبيته بعد إكمال عملك. لن يُثبت تلقائيًا."))
  }
}
