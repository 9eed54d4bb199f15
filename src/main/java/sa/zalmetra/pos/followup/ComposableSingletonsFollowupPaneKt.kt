/*
 * Holds the fixed Compose labels and button contents for the follow-up pane as lambdas stored once
 * in a singleton object, so each call site reuses one instance across recompositions. Every string
 * passes through tr before it reaches Text. RowScope-receiver values suit row slots such as
 * Material 3 button content, and receiver-less values suit plain slots. The groups cover device
 * linking, refreshing reports, confirming an unlink, and choosing a protected link file with its
 * password fields.
 */
package sa.zalmetra.pos.followup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import sa.zalmetra.shared.tr

/**
 * Composable singletons لنصوص أزرار ونوافذ لوحة المتابعة.
 */
object ComposableSingletonsFollowupPaneKt {

    /**
     * Places an icon before the label inside the button's row: a 20 dp QR icon with a null content
     * description, so accessibility services read only the text, then a 6 dp gap.
     */
    internal val linkDeviceButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.QrCode2, null, Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(tr("ربط جهاز إدارة"))
    }

    internal val refreshReportsLabel: @Composable RowScope.() -> Unit = { Text(tr("تحديث التقارير")) }

    internal val copyLinkLabel: @Composable RowScope.() -> Unit = { Text(tr("نسخ رابط الربط")) }

    internal val hideCodeLabel: @Composable RowScope.() -> Unit = { Text(tr("إخفاء الرمز")) }

    internal val openFollowupLabel: @Composable RowScope.() -> Unit = { Text(tr("فتح المتابعة")) }

    internal val unlinkDevicesLabel: @Composable RowScope.() -> Unit = { Text(tr("فصل أجهزة الإدارة")) }

    internal val saveLinkFileLabel: @Composable RowScope.() -> Unit = { Text(tr("حفظ ملف الربط")) }

    internal val restoreLinkFileLabel: @Composable RowScope.() -> Unit = { Text(tr("استعادة ملف الربط")) }

    internal val approveAndCreateCodeLabel: @Composable RowScope.() -> Unit = { Text(tr("موافقة وإنشاء الرمز")) }

    internal val cancelCodeLabel: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

    internal val linkDeviceText: @Composable () -> Unit = { Text(tr("ربط جهاز إدارة")) }

    /**
     * Explains that linking syncs reports, invoices and stock to the follow-up service for
     * authorized devices, and that the cashier must stay connected until sign-in finishes.
     */
    internal val linkDeviceDescriptionText: @Composable () -> Unit = {
        Text(tr("سيزامن الكاشير تقارير المنشأة وفواتيرها ومخزونها مع خدمة SMCO متابعة لعرضها على الأجهزة المصرح لها. تحقق من صلاحية حساب المدير، وأبقِ الكاشير متصلًا حتى يكتمل الدخول."))
    }

    internal val confirmUnlinkLabel: @Composable RowScope.() -> Unit = { Text(tr("تأكيد الفصل")) }

    internal val cancelUnlinkLabel: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

    internal val unlinkQuestionText: @Composable () -> Unit = { Text(tr("فصل أجهزة الإدارة؟")) }

    /**
     * Warns that unlinking ends the linked management sessions and stops report sync, and that
     * linking again is possible later.
     */
    internal val unlinkDescriptionText: @Composable () -> Unit = {
        Text(tr("ستنتهي جلسات الإدارة المرتبطة وتتوقف مزامنة التقارير. يمكنك الربط من جديد لاحقًا."))
    }

    internal val chooseFileLabel: @Composable RowScope.() -> Unit = { Text(tr("اختيار الملف")) }

    internal val cancelChooseFileLabel: @Composable RowScope.() -> Unit = { Text(tr("إلغاء")) }

    internal val filePasswordLabelText: @Composable () -> Unit = { Text(tr("كلمة مرور الملف")) }

    internal val confirmPasswordText: @Composable () -> Unit = { Text(tr("تأكيد كلمة المرور")) }
}
