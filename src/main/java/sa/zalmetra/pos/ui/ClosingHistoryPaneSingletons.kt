/*
 * Holds fixed composable lambdas for the closing-history pane's titles, button labels and hints,
 * each rendering a Text whose string passes through tr. Because they are vals of an object, each
 * lambda is created once and the same reference is handed out on every recomposition.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

internal object ClosingHistoryPaneSingletons {
    /**
     * The LazyItemScope receiver lets this be passed straight as the content of a lazy list item;
     * titles use titleLarge.
     */
    val closingsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            tr("تقارير الإقفالات اليومية"),
            style = MaterialTheme.typography.titleLarge
        )
    }

    val noMatchingClosings: @Composable LazyItemScope.() -> Unit = {
        Text(tr("لا توجد إقفالات مطابقة"))
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    val detailsButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("التفاصيل"))
    }

    val reprintButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("إعادة الطباعة"))
    }

    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("إغلاق"))
    }

    val resendReportButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("إعادة إرسال التقرير"))
    }

    val documentsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            tr("السندات والمصروفات والتحويلات"),
            style = MaterialTheme.typography.titleLarge
        )
    }

    val searchHint: @Composable () -> Unit = {
        Text(tr("بحث بالبيان أو السند أو الحساب"))
    }

    val allFilter: @Composable () -> Unit = {
        Text(tr("الكل"))
    }

    val noMatchingDocuments: @Composable LazyItemScope.() -> Unit = {
        Text(tr("لا توجد سندات مطابقة"))
    }
}
