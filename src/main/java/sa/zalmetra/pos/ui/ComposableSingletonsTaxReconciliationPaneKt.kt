/*
 * Holds fixed Arabic labels, date placeholders and calendar icons as object-level composable
 * values, so every use shares one lambda instance; none reads or changes state, so the order of
 * use does not matter.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, capture-free composable lambdas used by the tax reconciliation pane.
@Suppress("ktlint")
internal object `ComposableSingletons$TaxReconciliationPaneKt` {
    /**
     * The RowScope receiver fits row-shaped content slots such as Material 3 button content; this
     * label reads "Select".
     */
    internal val `lambda$_1113051848`: @Composable RowScope.() -> Unit = {
        Text("اختيار")
    }

    internal val `lambda$_1586287498`: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    /**
     * Placeholder text shows the expected year-month-day format for the start of the range.
     */
    internal val `lambda$1803748014`: @Composable () -> Unit = {
        Text("من YYYY-MM-DD")
    }

    /**
     * The content description lets screen readers announce the icon's purpose, here choosing the
     * start date.
     */
    internal val `lambda$_295839602`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.DateRange, contentDescription = "اختيار تاريخ البداية")
    }

    internal val `lambda$363923941`: @Composable () -> Unit = {
        Text("إلى YYYY-MM-DD")
    }

    internal val `lambda$1294854085`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.DateRange, contentDescription = "اختيار تاريخ النهاية")
    }

    internal val `lambda$_625968467`: @Composable RowScope.() -> Unit = {
        Text("اليوم")
    }

    internal val `lambda$_733681130`: @Composable RowScope.() -> Unit = {
        Text("هذا الشهر")
    }

    /**
     * Label for the recording-date option, paired with the supplier document date option below.
     */
    internal val `lambda$1710286421`: @Composable () -> Unit = {
        Text("تاريخ التسجيل")
    }

    internal val `lambda$_325802178`: @Composable () -> Unit = {
        Text("تاريخ مستند المورد")
    }

    internal val `lambda$1873214666`: @Composable () -> Unit = {
        Text("السنة للأرباع")
    }

    internal val `lambda$_930269116`: @Composable RowScope.() -> Unit = {
        Text("عرض المطابقة")
    }

    internal val `lambda$1736620134`: @Composable RowScope.() -> Unit = {
        Text("تصدير PDF")
    }

    internal val `lambda$1303966095`: @Composable RowScope.() -> Unit = {
        Text("تصدير Excel")
    }

    /**
     * The LazyItemScope receiver means this renders as a list item; the note says the export
     * covers sales, purchases, their returns and tax document reconciliation, and does not file a
     * return.
     */
    internal val `lambda$300216954`: @Composable LazyItemScope.() -> Unit = {
        Text("التصدير يشمل سجل المبيعات ومرتجعاتها والمشتريات ومرتجعاتها ومطابقة المستندات الضريبية. ضريبة المشتريات المسجلة تحتاج مراجعة أهلية الخصم ومستندات المورد؛ التقرير لا يقدّم الإقرار للهيئة.")
    }
}
