/*
 * Reads a recovery file from a content Uri on the IO dispatcher and passes it to the service
 * import. It then zeroes both the bytes and the password, and nested finally blocks run the
 * password wipe even when reading or import throws.
 */
package sa.zalmetra.pos.followup

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * استيراد ملف استعادة الربط: يقرأ البايتات خارج الـmain-thread، يمرّرها إلى FollowupService.importRecovery،
 * ويمسح البايتات وكلمة المرور دائماً ولو فشل الاستيراد.
 */
suspend fun importRecoveryFile(
    service: FollowupService,
    actor: String,
    password: CharArray,
    context: Context,
    uri: Uri,
) {
    try {
        val sourceBytes = withContext(Dispatchers.IO) {
            // openInputStream may return null, and the later !! then throws, but the outer finally
            // still clears the password.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }
        try {
            service.importRecovery(actor, sourceBytes!!, password)
        } finally {
            sourceBytes!!.fill(0)
        }
    } finally {
        password.fill('\u0000')
    }
}
