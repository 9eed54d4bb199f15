/*
 * Renders a settings section that reads and writes menu-display preferences in the given
 * SharedPreferences. The two switches write their boolean keys as soon as they change. The three
 * text labels stay in local state until the save button is pressed. Saving trims the fields,
 * commits them on the IO dispatcher inside a coroutine tied to this composition, then sets the
 * saved flag or the error text.
 */
package sa.zalmetra.pos.menu

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

@Composable
fun MenuNoticeSettings(prefs: SharedPreferences) {
    val scope = rememberCoroutineScope()
    // An empty string means no error is shown; each save clears it before starting.
    var errorMessage by remember { mutableStateOf("") }
    var isSaving by remember { mutableStateOf(false) }

    Text(
        text = tr("إشعار حالة الطلب للعميل"),
        style = MaterialTheme.typography.titleMedium
    )
    // The preference is read only on first composition. Because every toggle is written back at
    // once, a re-read after recreation returns the latest value.
    var keepScreenOn by remember {
        mutableStateOf(prefs.getBoolean("menu_keep_screen_on", false))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(
            checked = keepScreenOn,
            onCheckedChange = {
                keepScreenOn = it
                prefs.edit().putBoolean("menu_keep_screen_on", it).apply()
            }
        )
        Text(text = tr("عدم إطفاء شاشة المنيو"))
    }
    var menuNoticeEnabled by remember {
        mutableStateOf(prefs.getBoolean("menu_notice_enabled", true))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(
            checked = menuNoticeEnabled,
            onCheckedChange = {
                menuNoticeEnabled = it
                prefs.edit().putBoolean("menu_notice_enabled", it).apply()
            }
        )
        Text(text = tr("إظهار إشعار حالة الطلب على المنيو"))
    }
    // rememberSaveable keeps unsaved edits across configuration changes. A null from getString
    // becomes an empty string.
    var received by rememberSaveable {
        mutableStateOf(prefs.getString("menu_label_received", "") ?: "")
    }
    var preparing by rememberSaveable {
        mutableStateOf(prefs.getString("menu_label_preparing", "") ?: "")
    }
    var ready by rememberSaveable {
        mutableStateOf(prefs.getString("menu_label_ready", "") ?: "")
    }
    // Any edit resets this to false, so the confirmation disappears as soon as a field changes
    // after a save.
    var labelSaved by remember { mutableStateOf(false) }

    // take(60) caps the label: pasting 80 characters keeps only the first 60.
    OutlinedTextField(
        value = received,
        onValueChange = {
            received = it.take(60)
            labelSaved = false
        },
        label = { Text(tr("عند فتح الكاشير للطلب")) },
        placeholder = { Text(tr("قيد الانتظار")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = preparing,
        onValueChange = {
            preparing = it.take(60)
            labelSaved = false
        },
        label = { Text(tr("عند تحويل الطلب للسلة")) },
        placeholder = { Text(tr("قيد التحضير")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = ready,
        onValueChange = {
            ready = it.take(60)
            labelSaved = false
        },
        label = { Text(tr("بعد تحصيل الفاتورة")) },
        placeholder = { Text(tr("الطلب جاهز")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // The trimmed values are captured before launching, so the commit writes exactly what was
    // shown at click time.
    val onSaveClick: () -> Unit = {
        val values = listOf(received.trim(), preparing.trim(), ready.trim())
        isSaving = true
        errorMessage = ""
        scope.launch {
            try {
                // commit() blocks and returns whether the write succeeded, which is why it runs on
                // Dispatchers.IO and not with apply().
                val saved = withContext(Dispatchers.IO) {
                    prefs.edit()
                        .putString("menu_label_received", values[0])
                        .putString("menu_label_preparing", values[1])
                        .putString("menu_label_ready", values[2])
                        .commit()
                }
                // Only mark as saved if the fields were not edited while saving.
                labelSaved = saved && values == listOf(
                    received.trim(), preparing.trim(), ready.trim()
                )
                // On failure the in-memory labels are kept, so pressing save again retries with
                // the same text.
                if (!saved) {
                    errorMessage = tr("تعذر حفظ العبارات؛ حاول مجددًا")
                }
            } finally {
                // The finally block runs even if the coroutine is cancelled or throws, so the
                // button is always re-enabled.
                isSaving = false
            }
        }
    }
    // Disabling the button while isSaving is true stops a second click from starting an
    // overlapping save.
    ScreenButton(
        onClick = onSaveClick,
        enabled = !isSaving,
    ) {
        Text(tr("حفظ العبارات"))
    }
    // This shows only after a successful commit with no edits since the click.
    if (labelSaved) {
        Text(tr("تم حفظ العبارات؛ تصل للأجهزة المتصلة تلقائيًا"))
    }
    Text(
        text = tr("تظهر للعميل على شاشة المنيو: الأولى عند فتح الكاشير للطلب، والثانية عند تحويله للسلة. اتركها فارغة للعبارة الافتراضية."),
        style = MaterialTheme.typography.bodySmall
    )
    Text(
        text = tr("احفظ العبارات بعد تعديلها؛ تصل بقية الخيارات تلقائيًا عند الاتصال."),
        style = MaterialTheme.typography.bodySmall
    )
    // A blank message hides this line, so the error shows only after a failed commit.
    if (errorMessage.isNotBlank()) {
        Text(text = errorMessage, color = MaterialTheme.colorScheme.error)
    }
}
