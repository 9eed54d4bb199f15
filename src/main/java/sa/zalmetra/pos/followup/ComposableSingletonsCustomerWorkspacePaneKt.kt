/*
 * Holds the fixed Compose labels for the customer workspace pane as lambdas built once in a
 * singleton object, so call sites reuse the same instance instead of creating a new lambda on each
 * recomposition. Values typed RowScope.() -> Unit fit row-receiver slots such as Material 3 button
 * content, and plain () -> Unit values fit slots without a receiver. Strings here go straight to
 * Text with no wrapping call.
 */
package sa.zalmetra.pos.followup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singletons لنصوص أزرار ونوافذ لوحة عمل العميل.
 */
object ComposableSingletonsCustomerWorkspacePaneKt {

    internal val checkIntegrationLabel: @Composable RowScope.() -> Unit = { Text("التحقق من اعتماد الربط") }

    internal val syncNowLabel: @Composable RowScope.() -> Unit = { Text("مزامنة الفرع الآن") }

    internal val importCashierItemsLabel: @Composable RowScope.() -> Unit = { Text("استيراد أصناف هذا الكاشير إلى الفرع") }

    internal val importItemsLabel: @Composable RowScope.() -> Unit = { Text("استيراد الأصناف") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

    internal val approveCashierText: @Composable () -> Unit = { Text("اعتماد هذا الكاشير مصدرًا للأصناف") }

    /**
     * Tells the user that an import moves each item's name, sale price and barcode to the linked
     * branch.
     */
    internal val transferDescriptionText: @Composable () -> Unit = {
        Text("سيُنقل اسم الصنف وسعر بيعه والباركود إلى الفرع المرتبط. اختر الكاشير الذي يحمل كتالوجك الأساسي.")
    }

    internal val continueToSiteLabel: @Composable RowScope.() -> Unit = { Text("متابعة إلى الموقع") }

    internal val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("إلغاء") }

    internal val linkCashierText: @Composable () -> Unit = { Text("ربط الكاشير بالفرع") }

    internal val linkDescriptionText: @Composable () -> Unit = {
        Text("سجّل الدخول في موقع سمكو واختر الفرع. بعد الاعتماد يرسل الكاشير مبيعاته ومرتجعاته الجديدة وحركات الأصناف المرتبطة، ويستقبل الأسعار ومستندات الفرع الموجهة له. نقل كتالوجك المحلي له زر مستقل.")
    }
}
