/*
 * Holds composable lambdas for a pane's folder-picker and save buttons, three row labels and a
 * close icon, each showing tr of Arabic text. Private visibility limits their use to code in this
 * file.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sa.zalmetra.shared.tr

/**
 * The RowScope receiver matches the content parameter of Material3 buttons, so these lambdas can
 * be passed there directly.
 */
private val folderPickerButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("اختيار مجلد النسخ")) }

private val saveButtonContent: @Composable RowScope.() -> Unit =
    { Text(tr("حفظ")) }

private val backupLabelContent: @Composable RowScope.() -> Unit =
    { Text(tr("النسخ الاحتياطي")) }

private val reminderLabelContent: @Composable RowScope.() -> Unit =
    { Text(tr("تذكيري بعد ٧ أيام")) }

private val noReminderLabelContent: @Composable RowScope.() -> Unit =
    { Text(tr("عدم التذكير لاحقًا")) }

/**
 * Takes no receiver; its tr text becomes the Close icon's content description.
 */
private val closeIconContent: @Composable () -> Unit =
    { Icon(Icons.Outlined.Close, tr("إغلاق")) }
