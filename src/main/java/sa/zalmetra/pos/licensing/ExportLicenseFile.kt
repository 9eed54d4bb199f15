/*
 * Saves the license file on the IO dispatcher and reports the outcome as a message.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportLicenseFile(
    context: Context, uri: Uri, manager: ActivationManager, message: MutableState<String>,
) {
    // runCatching turns any write error into the failure message rather than throwing.
    runCatching { withContext(Dispatchers.IO) { writeLicenseFile(context, uri, manager) } }
        .onSuccess { message.value = "تم حفظ ملف التفعيل؛ احتفظ به خارج تخزين التطبيق" }
        .onFailure { message.value = "تعذر حفظ الملف" }
}
