/*
 * Renders a scrollable pane offering two permanent data resets, each behind a typed-confirmation
 * dialog. One nullable Boolean state both shows the dialog and records the chosen mode. The
 * confirm button passes that mode to the caller's reset callback and then clears the state, so
 * each confirmation triggers one reset call.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

/** لوحة تهيئة بيانات التجربة مع تأكيد صريح قبل الحذف. */
@Composable
internal fun ResetDemoPane(reset: (Boolean) -> Unit) {
    // Null keeps the dialog closed. False means clear transactions and keep the catalog. True
    // means delete products and categories.
    var dialog by remember { mutableStateOf<Boolean?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(tr("تهيئة بيانات التجربة"), style = MaterialTheme.typography.titleLarge)
        Text(tr("أنشئ نسخة احتياطية أولًا من صفحة النسخ الاحتياطي. الحذف نهائي ولا يمكن التراجع عنه إلا باسترجاع نسخة."), color = MaterialTheme.colorScheme.error)
        Text(tr("تصفير الحركات يحذف المبيعات والمرتجعات والمشتريات والسندات والمصروفات والمناوبات والإقفالات وسجل الطباعة، ويصفر المخزون والأرصدة والنقاط. التقارير تتحدث وفق البيانات المتبقية."))
        // Opens the dialog in transaction mode, so reset later receives false.
        ScreenButton({ dialog = false }) { Text(tr("تصفير الحركات وإبقاء الأصناف")) }
        Text(tr("حذف الأصناف والأقسام متاح بعد حذف الفواتير المرتبطة بها. يحذف أيضًا توجيه هذه الأصناف والأقسام للطابعات."))
        // Opens the dialog in catalog mode, so reset later receives true.
        ScreenButton({ dialog = true }) { Text(if (AppLanguage.english) "Permanently delete products and categories" else "حذف الأصناف والأقسام نهائيًا") }
        Text(tr("تبقى حسابات الدخول والصلاحيات، وبيانات المنشأة والطابعات وإعداداتها، وأسماء العملاء والموردين والحسابات. يسجل النظام عملية التهيئة في سجل التدقيق."))
    }
    // The typed text is remembered per mode, so a newly opened dialog starts empty. Closing the
    // dialog sets the state to null, which drops the block and its text together.
    dialog?.let { deleteCatalog ->
        var confirmText by remember(deleteCatalog) { mutableStateOf("") }
        ScreenAlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                val expected = if (AppLanguage.english) "DELETE" else "حذف"
                ScreenButton({ reset(deleteCatalog); dialog = null }, enabled = confirmText.trim() == expected) { Text(tr("تنفيذ التهيئة")) }
            },
            dismissButton = { TextButton({ dialog = null }) { Text(tr("إلغاء")) } },
            title = { Text(if (deleteCatalog) tr("حذف الأصناف والأقسام نهائيًا؟") else tr("تصفير جميع الحركات نهائيًا؟")) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(if (deleteCatalog) tr("ستُحذف جميع الأصناف والأقسام وتوجيهها للطابعات.") else tr("ستُحذف الفواتير والسندات والإقفالات والحركات ويُصفّر المخزون والأرصدة والنقاط."))
                Text(tr("للتأكيد اكتب كلمة حذف"))
                // Confirm is enabled only when the trimmed input equals the expected word: DELETE
                // in English, the Arabic word otherwise. For example " DELETE " passes, but
                // "delete" fails because the comparison is case-sensitive.
                OutlinedTextField(confirmText, { confirmText = it }, label = { Text(tr("التأكيد")) }, singleLine = true)
            } },
        )
    }
}
