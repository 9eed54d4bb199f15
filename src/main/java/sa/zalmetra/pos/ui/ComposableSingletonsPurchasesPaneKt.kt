/*
 * Holds fixed composable lambdas, each drawing a single Text whose string goes through tr before
 * display, for the labels, buttons and list messages of a purchases pane. The receiver type
 * decides where each fits: plain lambdas suit label or title slots, RowScope ones suit button
 * content, and LazyItemScope ones suit items of a lazy list. They keep no state and need no call
 * order.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

internal object ComposableSingletonsPurchasesPaneKt {
    /**
     * Each val is set once when the object is first accessed, so every caller shares the same
     * lambda instance.
     */
    val lambda1: @Composable () -> Unit = { Text(tr("فواتير المشتريات")) }

    val lambda2: @Composable () -> Unit = { Text(tr("مرتجعات المشتريات")) }

    val lambda3: @Composable RowScope.() -> Unit = { Text(tr("فاتورة مشتريات جديدة")) }

    val lambda4: @Composable () -> Unit = { Text(tr("بحث برقم الفاتورة أو المرتجع أو المورد")) }

    /**
     * LazyItemScope lets this be emitted as a lazy-list item; it and the next lambda are
     * single-text items.
     */
    val lambda5: @Composable LazyItemScope.() -> Unit = { Text(tr("لا توجد فواتير مشتريات مطابقة")) }

    val lambda6: @Composable LazyItemScope.() -> Unit = { Text(tr("لا توجد مرتجعات مشتريات مطابقة")) }

    val lambda7: @Composable RowScope.() -> Unit = { Text(tr("إغلاق")) }

    val lambda8: @Composable RowScope.() -> Unit = { Text(tr("إنشاء مرتجع مشتريات")) }

    val lambda9: @Composable RowScope.() -> Unit = { Text(tr("مراجعة المرتجع")) }

    val lambda10: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

    val lambda11: @Composable () -> Unit = { Text(tr("كمية المرتجع")) }

    val lambda12: @Composable () -> Unit = { Text(tr("سعر الوحدة للمرتجع شامل الضريبة")) }

    val lambda13: @Composable () -> Unit = { Text(tr("رقم إشعار المورد الدائن")) }

    val lambda14: @Composable () -> Unit = { Text(tr("سبب المرتجع")) }

    val lambda15: @Composable () -> Unit = { Text(tr("مبلغ استلمته من المورد الآن")) }

    val lambda16: @Composable RowScope.() -> Unit = { Text(tr("رجوع")) }

    val lambda17: @Composable () -> Unit = { Text(tr("تأكيد مرتجع المشتريات")) }
}
