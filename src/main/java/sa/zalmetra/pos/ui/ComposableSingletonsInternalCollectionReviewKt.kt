/*
 * Holds fixed composable lambdas with Arabic labels for reviewing a collected amount: a heading
 * row, a confirm-and-approve row, a back row and a confirmation question. Every label passes
 * through tr.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

object ComposableSingletonsInternalCollectionReviewKt {
    internal val `lambda$-1888535005`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("مراجعة التحصيل وإصدار الفاتورة"),
        )
    }

    internal val `lambda$683999838`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("تأكدت من التحصيل • اعتماد"),
        )
    }

    internal val `lambda$-161513439`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("رجوع"),
        )
    }

    /**
     * Unlike the three lambdas above, this one takes no RowScope receiver, so it can fill any
     * composable slot.
     */
    internal val `lambda$-1145965914`: @Composable () -> Unit = {
        Text(
            text = tr("اعتماد المبلغ المحصل؟"),
        )
    }
}
