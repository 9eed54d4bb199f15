/*
 * Exports an encrypted recovery file and writes it to a chosen document URI. It clears both the
 * password and the exported bytes afterwards, even on failure.
 */
package sa.zalmetra.pos.followup

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sa.zalmetra.shared.tr

internal suspend fun exportRecoveryFile(
    service: FollowupService,
    actor: String,
    password: CharArray,
    context: Context,
    uri: Uri,
    feedbackState: MutableState<String?>,
) {
    try {
        val bytes = service.exportRecovery(actor, password)
        try {
            withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher. A null stream from the resolver throws, so feedback
                // is never set.
                requireNotNull(context.contentResolver.openOutputStream(uri, "w")).use { it.write(bytes) }
            }
            feedbackState.value =
                tr("حُفظ ملف الربط المشفر. احتفظ به وبكلمة مروره مع نسخة بيانات المنشأة.")
        } finally {
            // Wipe the exported secret material from memory.
            bytes.fill(0)
        }
    } finally {
        // The outer finally clears the password even if exportRecovery itself throws.
        password.fill('\u0000')
    }
}
