/*
 * Holds fixed composable contents for the categories pane as vals of one internal object, so each
 * lambda is built once and the same instance reaches every call site instead of a fresh lambda on
 * each recomposition. The receiver type of each val decides where it fits: RowScope ones match a
 * Material3 Button's content slot, the LazyItemScope one matches an item in a lazy list, and those
 * without a receiver fit plain slots. None reads or keeps state, so the vals share no data and
 * need no call order.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

// Shared static composable contents used by the categories pane.
internal object ComposableSingletonsCategoriesPane {
  /**
   * Takes no receiver, so it fits a slot typed () -> Unit rather than a Button's row content.
   */
  val noSectionLabel: @Composable () -> Unit = {
    Text(tr("\u0628\u062f\u0648\u0646 \u0642\u0633\u0645"))
  }

  val addSectionButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("\u0625\u0636\u0627\u0641\u0629 \u0642\u0633\u0645"))
  }

  /**
   * The bodySmall style is read from MaterialTheme at composition, so it follows whatever theme is
   * in effect where the item is placed.
   */
  val sectionsHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        tr("\u0627\u0633\u062a\u062e\u062f\u0645 \u0627\u0644\u0623\u0633\u0647\u0645 \u0644\u062a\u0631\u062a\u064a\u0628 \u0627\u0644\u0623\u0642\u0633\u0627\u0645 \u0641\u064a \u0627\u0644\u0643\u0627\u0634\u064a\u0631 \u0648\u0627\u0644\u0645\u0646\u064a\u0648"),
        style = MaterialTheme.typography.bodySmall,
    )
  }

  /**
   * The arrow glyphs go to Text directly without tr, unlike the other labels.
   */
  val moveUpLabel: @Composable RowScope.() -> Unit = {
    Text("\u2191")
  }

  val moveDownLabel: @Composable RowScope.() -> Unit = {
    Text("\u2193")
  }

  val editLabel: @Composable RowScope.() -> Unit = {
    Text(tr("\u062a\u0639\u062f\u064a\u0644"))
  }

  /**
   * Shares its text with deleteButtonLabel and differs only in colour, which comes from the
   * current colorScheme.error so it tracks the theme.
   */
  val deleteLabelError: @Composable RowScope.() -> Unit = {
    Text(tr("\u062d\u0630\u0641"), color = MaterialTheme.colorScheme.error)
  }

  val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("\u062d\u0630\u0641"))
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(tr("\u0625\u0644\u063a\u0627\u0621"))
  }

  val deleteSectionQuestion: @Composable () -> Unit = {
    Text(tr("\u062d\u0630\u0641 \u0627\u0644\u0642\u0633\u0645\u061f"))
  }

  val deleteSectionWarning: @Composable () -> Unit = {
    Text(
        tr("\u0633\u062a\u0628\u0642\u0649 \u0627\u0644\u0623\u0635\u0646\u0627\u0641 \u0628\u062f\u0648\u0646 \u0642\u0633\u0645\u060c \u0648\u062a\u064f\u0632\u0627\u0644 \u062a\u0648\u062c\u064a\u0647\u0627\u062a \u0637\u0628\u0627\u0639\u0629 \u0627\u0644\u0642\u0633\u0645. \u0631\u0627\u062c\u0639 \u062a\u0648\u062c\u064a\u0647 \u0627\u0644\u0623\u0635\u0646\u0627\u0641 \u0644\u0644\u0637\u0627\u0628\u0639\u0627\u062a \u0628\u0639\u062f \u0627\u0644\u062d\u0630\u0641.")
    )
  }

  val saveSectionLabel: @Composable RowScope.() -> Unit = {
    Text(tr("\u062d\u0641\u0638 \u0627\u0644\u0642\u0633\u0645"))
  }

  /**
   * Same text as cancelLabel, but kept as a separate instance.
   */
  val cancelSaveLabel: @Composable RowScope.() -> Unit = {
    Text(tr("\u0625\u0644\u063a\u0627\u0621"))
  }

  val sectionDataHeader: @Composable () -> Unit = {
    Text(tr("\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0642\u0633\u0645 \u0648\u0645\u0638\u0647\u0631\u0647"))
  }

  val arabicNameLabel: @Composable () -> Unit = {
    Text(tr("\u0627\u0633\u0645 \u0627\u0644\u0642\u0633\u0645 \u0628\u0627\u0644\u0639\u0631\u0628\u064a\u0629"))
  }

  val englishNameLabel: @Composable () -> Unit = {
    Text(tr("\u0627\u0633\u0645 \u0627\u0644\u0642\u0633\u0645 \u0628\u0627\u0644\u0625\u0646\u062c\u0644\u064a\u0632\u064a\u0629"))
  }
}
