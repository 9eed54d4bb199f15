/*
 * Holds fixed composable lambdas that each render one Text label, passing an Arabic literal
 * through tr. The RowScope variants suit row-laid slots such as button content, while the unscoped
 * ones suit titles and field labels. None holds state or takes parameters, so each instance can be
 * reused unchanged on every recomposition.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

// Shared label content for the customer management list, its dialogs and action buttons.
internal object `ComposableSingletons$CustomerManagementListKt` {

    /**
     * Shows the same text as a later lambda, yet the two remain separate values.
     */
    val `lambda$-304046643`: @Composable RowScope.() -> Unit = {
        Text(tr("عميل جديد"))
    }

    val `lambda$1119263898`: @Composable RowScope.() -> Unit = {
        Text(tr("مورد جديد"))
    }

    val `lambda$-312082117`: @Composable RowScope.() -> Unit = {
        Text(tr("ولاء العملاء وكشف النقاط"))
    }

    val `lambda$-1166052858`: @Composable RowScope.() -> Unit = {
        Text(tr("عميل جديد"))
    }

    val `lambda$1225011667`: @Composable RowScope.() -> Unit = {
        Text(tr("مورد جديد"))
    }

    val `lambda$855331635`: @Composable RowScope.() -> Unit = {
        Text(tr("الولاء والنقاط"))
    }

    val `lambda$1067000601`: @Composable () -> Unit = {
        Text(tr("نشط"))
    }

    val `lambda$1513479426`: @Composable () -> Unit = {
        Text(tr("العملاء المؤرشفون"))
    }

    val `lambda$-1089119448`: @Composable RowScope.() -> Unit = {
        Text(tr("استعادة العميل"))
    }

    val `lambda$1474749873`: @Composable RowScope.() -> Unit = {
        Text(tr("تعديل"))
    }

    /**
     * This is the only label tinted with the theme's error colour, which sets the delete or
     * archive action apart.
     */
    val `lambda$-68554584`: @Composable RowScope.() -> Unit = {
        Text(tr("حذف / أرشفة"), color = MaterialTheme.colorScheme.error)
    }

    val `lambda$-1399457732`: @Composable RowScope.() -> Unit = {
        Text(tr("حفظ"))
    }

    val `lambda$-627484071`: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    val `lambda$-1996897036`: @Composable () -> Unit = {
        Text(tr("تعديل بيانات العميل"))
    }

    val `lambda$1133079811`: @Composable () -> Unit = {
        Text(tr("اسم العميل"))
    }

    val `lambda$-1699940244`: @Composable () -> Unit = {
        Text(tr("رقم الجوال"))
    }

    val `lambda$-914541019`: @Composable RowScope.() -> Unit = {
        Text(tr("أرشفة"))
    }

    val `lambda$-2077195006`: @Composable RowScope.() -> Unit = {
        Text(tr("إلغاء"))
    }

    val `lambda$471905501`: @Composable () -> Unit = {
        Text(tr("أرشفة العميل؟"))
    }

    /**
     * The text states that archiving hides the customer from sale selection but keeps their
     * invoices and points. It also states that a customer with an unsettled balance cannot be
     * archived.
     */
    val `lambda$-1185202756`: @Composable () -> Unit = {
        Text(tr("يختفي العميل من اختيار البيع مع الاحتفاظ بفواتيره ونقاطه. لا يمكن أرشفة عميل له رصيد مالي غير مسوى."))
    }
}
