/*
 * Holds each fixed piece of content for the menu settings pane as one shared composable lambda in
 * an object, so every use gets the same instance instead of a new lambda. None of the lambdas read
 * outside state. Each one either calls SupportContact or shows one Arabic source string passed
 * through tr. The receiver type decides which slot a value fits: RowScope for row-shaped content
 * such as Material3 button bodies, LazyItemScope for lazy list items, and no receiver for plain
 * slots such as dialog titles and text.
 */
@file:Suppress("PackageNaming")

package sa.zalmetra.pos.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.pos.ui.SupportContact
import sa.zalmetra.shared.tr

// Shared, non-capturing composable contents used by the menu settings pane.
internal object ComposableSingletonsMenuSettingsPaneKt {
    /**
     * One of two LazyItemScope entries, it draws SupportContact as a whole lazy-list item instead
     * of a text label.
     */
    internal val `lambda$-1810808116`: @Composable LazyItemScope.() -> Unit =
        {
            SupportContact()
        }

    internal val `lambda$2106353465`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("تشغيل الاتصال"))
        }

    internal val `lambda$-925570718`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("إيقاف"))
        }

    /**
     * The label says the new pairing code is valid for two minutes, but nothing in this object
     * enforces that limit.
     */
    internal val `lambda$-587718139`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("رمز ربط جديد • صالح دقيقتين"))
        }

    internal val `lambda$235602049`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("نسخ رمز الربط"))
        }

    internal val `lambda$1449923516`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("فصل جميع أجهزة المنيو"))
        }

    internal val `lambda$-1774735786`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("تأكيد"))
        }

    /**
     * The same cancel text is repeated in four other vals, so editing one leaves the rest
     * unchanged.
     */
    internal val `lambda$1843383706`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("إلغاء"))
        }

    /**
     * This is a receiver-less copy of the disconnect-all text, paired with the next val's warning
     * that devices will need a new pairing code to reconnect.
     */
    internal val `lambda$-840040609`: @Composable () -> Unit =
        {
            Text(text = tr("فصل جميع أجهزة المنيو"))
        }

    internal val `lambda$-366062688`: @Composable () -> Unit =
        {
            Text(text = tr("ستحتاج الأجهزة إلى رمز ربط جديد للاتصال مجددًا."))
        }

    /**
     * This is the only entry that sets a style; titleMedium is read from the current
     * MaterialTheme, so it follows the theme's typography.
     */
    internal val `lambda$1359586602`: @Composable LazyItemScope.() -> Unit =
        {
            Text(text = tr("إعدادات الأصناف"), style = MaterialTheme.typography.titleMedium)
        }

    internal val `lambda$1001954213`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("اختيار النغمة"))
        }

    internal val `lambda$-465439460`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("تجربة الصوت"))
        }

    internal val `lambda$-292637758`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("حفظ"))
        }

    internal val `lambda$-1218639874`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("إلغاء"))
        }

    internal val `lambda$65886084`: @Composable () -> Unit =
        {
            Text(text = tr("الوصف والتفاصيل"))
        }

    internal val `lambda$1414716419`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("إضافة صور المنيو"))
        }

    internal val `lambda$-1999153958`: @Composable () -> Unit =
        {
            Text(text = tr("اسم الجهاز • مثل منيو الطاولة 1"))
        }

    internal val `lambda$2106803202`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("حفظ الاسم"))
        }

    /**
     * This is the only label coloured with colorScheme.error, which marks delete-and-unlink apart
     * from the neutral labels.
     */
    internal val `lambda$166989414`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = tr("حذف الجهاز وإلغاء ارتباطه"),
                color = MaterialTheme.colorScheme.error
            )
        }

    internal val `lambda$1398792812`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("تفريغ سلة المنيو • عميل جديد"))
        }

    /**
     * The confirm, cancel and receiver-less question for unlinking form one set, and the
     * cart-clearing vals after it repeat the same pattern.
     */
    internal val `lambda$1553193568`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("تأكيد إلغاء الارتباط"))
        }

    internal val `lambda$-268944740`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("إلغاء"))
        }

    internal val `lambda$-2113392073`: @Composable () -> Unit =
        {
            Text(text = tr("حذف الجهاز وإلغاء ارتباطه؟"))
        }

    internal val `lambda$1538943423`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("تأكيد التفريغ"))
        }

    internal val `lambda$-283194885`: @Composable RowScope.() -> Unit =
        {
            Text(text = tr("إلغاء"))
        }

    internal val `lambda$-2127642218`: @Composable () -> Unit =
        {
            Text(text = tr("تفريغ سلة هذا الجهاز؟"))
        }
}
