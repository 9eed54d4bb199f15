/*
 * Supplies the shift-close dialog's title, notes label and button labels as shared top-level
 * composable lambdas, each rendering one literal passed through tr.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

internal val shiftCloseTitle: @Composable() () -> Unit = @Composable {
    Text(tr("مطابقة وإقفال المناوبة"))
}

/**
 * Unlike the other labels here, which use Text's default style, this one uses the theme's
 * bodySmall style.
 */
internal val shiftCloseNotesLabel: @Composable() () -> Unit = @Composable {
    Text(
        text = tr("ملاحظات وفروقات الإقفال"),
        style = MaterialTheme.typography.bodySmall
    )
}

internal val shiftCloseConfirmLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(tr("تأكيد الإقفال"))
}

internal val shiftCloseCancelLabel: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(tr("إلغاء"))
}
