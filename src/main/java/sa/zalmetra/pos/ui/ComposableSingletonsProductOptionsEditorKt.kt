/*
 * Holds one shared instance of each fixed text slot for the product options editor, so every use
 * of a slot gets the same lambda object instead of a new one on each composition. Each entry wraps
 * a single Text, and its source string goes through tr when it composes, so the text shown is
 * whatever tr returns. Entries that take a RowScope fit row-scoped content slots such as button
 * content. The others fit plain composable slots such as titles and field labels.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import sa.zalmetra.shared.tr

/**
 * Shared text lambdas used by the product options editor.
 */
internal object ComposableSingletonsProductOptionsEditorKt {
  /**
   * The first argument is the key that composableLambdaInstance stores for this lambda, and false
   * leaves it untracked. Every entry below follows the same pattern with its own key.
   */
  internal val saveOptionsLabel: ComposableLambda = composableLambdaInstance(-1722752600, false, @Composable { _: RowScope ->
    Text(text = tr("حفظ الخيارات"))
  })

  internal val cancelLabel: ComposableLambda = composableLambdaInstance(2091730283, false, @Composable { _: RowScope ->
    Text(text = tr("إلغاء"))
  })

  /**
   * This entry takes no parameter, unlike the button labels, so it matches a slot typed as a plain
   * composable with no receiver.
   */
  internal val optionsAndAddonsTitle: ComposableLambda = composableLambdaInstance(-1720229392, false, @Composable {
    Text(text = tr("خيارات وإضافات الصنف"))
  })

  internal val groupNameArabicLabel: ComposableLambda = composableLambdaInstance(1323805938, false, @Composable {
    Text(text = tr("اسم المجموعة بالعربية"))
  })

  internal val groupNameEnglishLabel: ComposableLambda = composableLambdaInstance(-1620175959, false, @Composable {
    Text(text = tr("اسم المجموعة بالإنجليزية"))
  })

  internal val requiredLabel: ComposableLambda = composableLambdaInstance(-73566137, false, @Composable {
    Text(text = tr("مطلوب"))
  })

  internal val multipleChoiceLabel: ComposableLambda = composableLambdaInstance(-340271490, false, @Composable {
    Text(text = tr("اختيار متعدد"))
  })

  internal val optionNameArabicLabel: ComposableLambda = composableLambdaInstance(-731996406, false, @Composable {
    Text(text = tr("اسم الخيار بالعربية"))
  })

  internal val optionNameEnglishLabel: ComposableLambda = composableLambdaInstance(1372124659, false, @Composable {
    Text(text = tr("اسم الخيار بالإنجليزية"))
  })

  internal val extraPriceLabel: ComposableLambda = composableLambdaInstance(1396360466, false, @Composable {
    Text(text = tr("السعر الإضافي • صفر للمجاني"))
  })

  internal val extraCostLabel: ComposableLambda = composableLambdaInstance(1420596273, false, @Composable {
    Text(text = tr("التكلفة الإضافية"))
  })

  internal val deleteOptionLabel: ComposableLambda = composableLambdaInstance(-379933177, false, @Composable { _: RowScope ->
    Text(text = tr("حذف الخيار"))
  })

  internal val addOptionLabel: ComposableLambda = composableLambdaInstance(-852076523, false, @Composable { _: RowScope ->
    Text(text = tr("إضافة خيار"))
  })

  /**
   * This is the only label that sets a color. It reads the theme's error color at composition
   * time, so group deletion stands out and follows any theme change.
   */
  internal val deleteGroupLabel: ComposableLambda = composableLambdaInstance(-994147828, false, @Composable { _: RowScope ->
    Text(text = tr("حذف المجموعة"), color = MaterialTheme.colorScheme.error)
  })

  /**
   * The RowScope argument is ignored here as in the other row entries. Only its presence matters,
   * because it lets the lambda match a row-scoped slot.
   */
  internal val addOptionGroupLabel: ComposableLambda = composableLambdaInstance(564290521, false, @Composable { _: RowScope ->
    Text(text = tr("إضافة مجموعة خيارات"))
  })
}
