/*
 * Supplies fixed labels for the menu-source reports pane, each a composable lambda that shows one
 * string passed through tr, so the pane can pass the same lambda instances into its components on
 * every recomposition. The receiver type of each value decides which kind of slot it can fill.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

// Static text content reused by the menu-source reports pane.
internal object `ComposableSingletons$MenuSourceReportsPaneKt` {
    internal val `lambda$1807769085`: @Composable () -> Unit = {
        Text(tr("طلبات الموظفين"))
    }

    internal val `lambda$-1182354316`: @Composable () -> Unit = {
        Text(tr("طلبات المنيو"))
    }

    internal val `lambda$-18969112`: @Composable () -> Unit = {
        Text(tr("اسم الموظف أو الجهاز أو الكاشير أو رقم الفاتورة"))
    }

    /**
     * The RowScope receiver lets this value and the later RowScope ones fill Row-based content
     * slots, such as button contents.
     */
    internal val `lambda$1277027367`: @Composable RowScope.() -> Unit = {
        Text(tr("اليوم"))
    }

    internal val `lambda$1142989918`: @Composable RowScope.() -> Unit = {
        Text(tr("7 أيام"))
    }

    internal val `lambda$232110175`: @Composable RowScope.() -> Unit = {
        Text(tr("هذا الشهر"))
    }

    internal val `lambda$-1020384365`: @Composable RowScope.() -> Unit = {
        Text(tr("تصدير Excel"))
    }

    /**
     * The LazyItemScope receiver means this message can only be emitted as an item inside a lazy
     * list.
     */
    internal val `lambda$-686909005`: @Composable LazyItemScope.() -> Unit = {
        Text(tr("لا توجد طلبات معتمدة ضمن الفترة والفلاتر"))
    }

    internal val `lambda$65033675`: @Composable RowScope.() -> Unit = {
        Text(tr("السابق"))
    }

    internal val `lambda$794704578`: @Composable RowScope.() -> Unit = {
        Text(tr("التالي"))
    }
}
