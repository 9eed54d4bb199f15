/*
 * Admits a framed product photo into managed storage (AppFiles): the source file is copied to a
 * staging file, the staged copy must decode as an image, and it is then renamed to its final name
 * and handed out as a managed URI. On any failure the staged file is removed and the error goes on.
 */
package sa.zalmetra.pos.ui

import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.io.OutputStream

class ProductPhotoAdmission(
    private val sourceUri: Uri,
    private val createStagingPath: () -> File,
    private val openReadable: (File) -> InputStream?,
    private val openForStaging: (File) -> OutputStream,
    private val rename: (File, String) -> File,
    private val observeCommitted: (File) -> Uri,
    private val cleanup: (File) -> Unit
) {
    fun admit(name: String): Uri {
        val staging = createStagingPath()
        try {
            // The editor's drafts are files, so the source is read from its path.
            File(requireNotNull(sourceUri.path)).inputStream().use { input ->
                openForStaging(staging).use { input.copyTo(it) }
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            requireNotNull(openReadable(staging)).use { BitmapFactory.decodeStream(it, null, bounds) }
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "not an image" }
            return observeCommitted(rename(staging, name))
        } catch (error: Exception) {
            cleanup(staging)
            throw error
        }
    }
}
