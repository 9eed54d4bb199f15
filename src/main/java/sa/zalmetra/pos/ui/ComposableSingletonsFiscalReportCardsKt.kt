/*
 * Holds fixed composable lambdas, each rendering one Text whose label goes through tr on every
 * composition. Each val is built once, when the object initializes, and every caller gets that
 * same instance. Lambdas with a RowScope receiver fit row-shaped content slots such as Material3
 * button content. The ones without a receiver fit plain composable slots such as titles.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

// Shared button and title contents used by the fiscal report cards.
internal object `ComposableSingletons$FiscalReportCardsKt` {
    /**
     * The RowScope receiver is unused in the body; it only lets this lambda match a RowScope
     * content parameter.
     */
    val `lambda$_968382811`: @Composable RowScope.() -> Unit = {
        Text(tr("تفعيل إشعارات الجهاز للتنبيهات الضريبية"))
    }

    val `lambda$_135264385`: @Composable RowScope.() -> Unit = {
        Text(tr("توقيع وإرسال المعلّق الآن"))
    }

    val `lambda$_1216125799`: @Composable RowScope.() -> Unit = {
        Text(tr("إغلاق"))
    }

    val `lambda$825989196`: @Composable RowScope.() -> Unit = {
        Text(tr("اعتماد إعادة الإرسال بعد المراجعة"))
    }

    val `lambda$249896806`: @Composable RowScope.() -> Unit = {
        Text(tr("اعتماد متابعة المحاولات بنفس المستند"))
    }

    val `lambda$1334366344`: @Composable RowScope.() -> Unit = {
        Text(tr("السابق"))
    }

    val `lambda$1483839537`: @Composable RowScope.() -> Unit = {
        Text(tr("التالي"))
    }

    val `lambda$780497873`: @Composable RowScope.() -> Unit = {
        Text(tr("تصدير تقرير الفوترة للدعم"))
    }

    /**
     * Has no receiver, so it fits a plain composable slot but not a RowScope one.
     */
    val `lambda$1414074254`: @Composable () -> Unit = {
        Text(tr("نتيجة المراجعة"))
    }

    val `lambda$_1528874314`: @Composable () -> Unit = {
        Text(tr("ما راجعته وما تم إصلاحه"))
    }

    /**
     * Same label as the earlier receiverless title, but a separate instance.
     */
    val `lambda$_492955020`: @Composable () -> Unit = {
        Text(tr("نتيجة المراجعة"))
    }

    val `lambda$_1536654836`: @Composable RowScope.() -> Unit = {
        Text(tr("إعدادات الفوترة"))
    }

    val `lambda$_239365309`: @Composable RowScope.() -> Unit = {
        Text(tr("مراجعة المرفوضات"))
    }

    val `lambda$_1447703017`: @Composable RowScope.() -> Unit = {
        Text(tr("إصدار مستند بديل"))
    }

    val `lambda$72294778`: @Composable RowScope.() -> Unit = {
        Text(tr("المستندات المرفوضة: مراجعة وتصحيح"))
    }

    val `lambda$56819058`: @Composable RowScope.() -> Unit = {
        Text(tr("مراجعة الرفض وتصحيحه"))
    }

    val `lambda$123246033`: @Composable RowScope.() -> Unit = {
        Text(tr("إرسال الآن"))
    }
}
