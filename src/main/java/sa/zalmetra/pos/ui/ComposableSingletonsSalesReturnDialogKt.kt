/*
 * Holds the sales-return dialog's fixed text as top-level composable lambdas. Each one shows a
 * single literal passed through tr, so every caller reuses the same lambda instance rather than
 * building a new one on each composition.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

internal val returnItemsTitle: @Composable() () -> Unit = @Composable {
    Text(tr("إرجاع أصناف"))
}

internal val returnQuantityLabel: @Composable() () -> Unit = @Composable {
    Text(tr("كمية المرتجع"))
}

internal val returnUnitPriceLabel: @Composable() () -> Unit = @Composable {
    Text(tr("سعر الوحدة للمرتجع شامل الضريبة"))
}

internal val returnReasonLabel: @Composable() () -> Unit = @Composable {
    Text(tr("سبب المرتجع وتعديل السعر إن وُجد"))
}

internal val confirmReturnLabel: @Composable() () -> Unit = @Composable {
    Text(tr("تأكيد المرتجع"))
}

/**
 * The RowScope receiver lets these two lambdas fill slots typed RowScope.() -> Unit, such as
 * Material3 button content.
 */
internal val salesReturnBackLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(tr("رجوع"))
}

internal val salesReturnCancelLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(tr("إلغاء"))
}
