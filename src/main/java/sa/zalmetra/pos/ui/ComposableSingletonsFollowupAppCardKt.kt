/*
 * Holds fixed composable lambdas that draw the parts of a follow-up service information card. The
 * parts are a row with an info icon and label, two single-label rows, a plain title, and a
 * scrollable body of three paragraphs. Each part is a stateless val, so the same instance is
 * reused on every recomposition. Texts go through companionText with the Arabic string first and
 * its English counterpart second.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.companionText

object ComposableSingletonsFollowupAppCardKt {
    /**
     * The 18dp icon passes null as its content description, so only the label after it names it,
     * and the 6dp spacer keeps icon and label apart.
     */
    internal val `lambda$-1386592376`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Info,
            null,
            Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = companionText("عن الخدمة", "About the service"),
        )
    }

    internal val `lambda$-1604990390`: @Composable RowScope.() -> Unit = {
        Text(
            text = companionText("إعداد المتابعة", "Set up follow-up"),
        )
    }

    internal val `lambda$2014216662`: @Composable RowScope.() -> Unit = {
        Text(
            text = companionText("حسنًا", "OK"),
        )
    }

    /**
     * This title is a plain literal that is not passed through companionText, so the Arabic and
     * English pairing used elsewhere does not apply to it.
     */
    internal val `lambda$1445025903`: @Composable () -> Unit = {
        Text(
            text = "Acme متابعة",
        )
    }

    /**
     * rememberScrollState keeps the scroll offset across recompositions, and verticalScroll lets
     * the three paragraphs grow taller than the available space, with spacedBy putting 12dp
     * between them.
     */
    internal val `lambda$1152640078`: @Composable () -> Unit = {
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier.verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = companionText(
                    "أضف الخدمة إلى ترخيص جهازك، ثم امنح الحساب صلاحية المتابعة وأنشئ رمز الربط من الكاشير. امسحه بالجوال وأدخل حسابك المصرح له.",
                    "Add the service to your device license, grant your account follow-up access, then create the pairing code on the cashier. Scan it on your phone and sign in with your authorized account.",
                ),
            )
            Text(
                text = companionText(
                    "تعرض التقارير المحفوظة بحسب الصلاحيات. مجمل الربح قبل المصروفات، وقراءة المخزون لا تغير كمياته.",
                    "Saved reports follow your permissions. Gross profit is before expenses, and viewing stock does not change quantities.",
                ),
            )
            // Only this paragraph sets a style, bodySmall, which sets it apart as a smaller note
            // under the two main paragraphs.
            Text(
                text = companionText(
                    "صور العرض توضيحية ببيانات مصممة. المتابعة منفصلة عن أجهزة المنيو وشاشة الطلبات.",
                    "Preview images use illustrative data. Follow-up is separate from menu and order-display devices.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
