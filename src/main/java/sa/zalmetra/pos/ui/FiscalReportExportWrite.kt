/*
 * Writes fiscal report bytes to a content URI through the ContentResolver.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.Uri

/**
 * A null stream throws IllegalArgumentException; use closes the stream even if the write fails.
 */
internal suspend fun writeFiscalReportToUri(context: Context, uri: Uri, bytes: ByteArray) {
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { stream -> stream.write(bytes) }
}
