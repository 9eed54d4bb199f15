/*
 * The short shift dialog: opening a shift asks for the opening cash; closing asks for the counted
 * cash and a note. onConfirm gets the amount in hundredths and the note (null when opening).
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

@Composable
internal fun QuickShiftDialog(closing: Boolean, dismiss: () -> Unit, onConfirm: (Long, String?) -> Unit) {
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val minor = minorOf(amount)
    ScreenAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            SettingsPrimaryButton({ onConfirm(minor!!, if (closing) note.trim().ifBlank { null } else null) }, enabled = minor != null && minor >= 0) {
                Text(if (closing) tr("إغلاق المناوبة") else tr("فتح المناوبة"))
            }
        },
        dismissButton = { TextButton(dismiss) { Text(tr("إلغاء")) } },
        title = { Text(if (closing) tr("إغلاق المناوبة") else tr("فتح مناوبة جديدة")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(amount, { amount = moneyInput(it) }, label = { Text(if (closing) tr("النقد المعدود في الدرج") else tr("النقد الافتتاحي")) }, singleLine = true, keyboardOptions = decimalKeyboardOptions())
                if (closing) OutlinedTextField(note, { note = it.take(300) }, label = { Text(tr("ملاحظات")) })
            }
        },
    )
}
