/*
 * Each value is a prebuilt composable lambda that emits one Text, with its string passed through
 * tr when it is composed rather than when the value is created. The receiver type matches the slot
 * the lambda fills: RowScope for button content, LazyItemScope for list items, and none for
 * titles, labels and tabs. Top-level vals are created once, so the same lambda instance is reused
 * on every recomposition.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

// Fixed text content shared by the shift variance pane's buttons, headers and empty list items.

internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("إغلاق"))
}

internal val varianceSettlementsTitle: @Composable () -> Unit = {
    Text(tr("تسويات فروق الإقفال"))
}

internal val pendingReviewTabText: @Composable () -> Unit = {
    Text(tr("بانتظار المراجعة"))
}

internal val historyTabText: @Composable () -> Unit = {
    Text(tr("السجل"))
}

/**
 * Its LazyItemScope receiver lets it be passed directly as the content of a LazyListScope item
 * call.
 */
internal val noPendingVariancesItem: @Composable LazyItemScope.() -> Unit = {
    Text(tr("لا توجد فروق معلّقة"))
}

internal val noApprovedSettlementsItem: @Composable LazyItemScope.() -> Unit = {
    Text(tr("لا توجد تسويات معتمدة"))
}

internal val reviewApprovalButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("مراجعة الاعتماد"))
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("إلغاء"))
}

internal val financeAccountUnavailableItem: @Composable LazyItemScope.() -> Unit = {
    Text(tr("الحساب المالي غير متاح؛ راجع الحسابات أولًا"))
}

internal val settlementReasonLabel: @Composable () -> Unit = {
    Text(tr("سبب التسوية ونتيجة المراجعة"))
}

internal val backButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("رجوع"))
}

internal val approveSettlementTitle: @Composable () -> Unit = {
    Text(tr("اعتماد سند التسوية"))
}
