/*
 * Managed storage for product photos: files in filesDir/product-images, handed out as content
 * URIs of the app's FileProvider (authority sa.zalmetra.pos.files, path product-images). A photo is
 * first written to a staging file in the same folder and renamed to its final name once complete,
 * so a managed name only ever points at a finished file.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

object AppFiles {
    private const val Authority = "sa.zalmetra.pos.files"
    private const val PhotoFolder = "product-images"

    private fun photos(context: Context) = File(context.filesDir, PhotoFolder).apply { mkdirs() }

    /** The managed URI that uri names, or null when uri is not a photo of this storage. */
    fun canonicalManagedUri(uri: Uri): Uri? {
        val segments = uri.pathSegments
        if (uri.scheme != "content" || uri.authority != Authority || segments.size != 2) return null
        // Staging files start with a dot and are not photos yet.
        if (segments[0] != PhotoFolder || segments[1].startsWith(".")) return null
        return Uri.Builder().scheme("content").authority(Authority).appendPath(PhotoFolder).appendPath(segments[1]).build()
    }

    fun createProductPhotoStagingPath(context: Context): File = File(photos(context), ".staging-${UUID.randomUUID()}")

    fun openForStaging(context: Context, path: File): OutputStream = path.outputStream()

    /** Opens a staged file for reading without checking its content; null when it is missing. */
    fun openReadableProductPhotoUncheckedOrNull(context: Context, path: File): InputStream? =
        path.takeIf(File::isFile)?.inputStream()

    /** Renames a staged file to name in the same folder and returns the committed file. */
    fun renameStaging(path: File, name: String): File {
        val target = File(path.parentFile, name)
        if (!path.renameTo(target)) throw IOException("cannot commit $name")
        return target
    }

    fun observeManagedPhotoUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, Authority, file)

    fun cleanupStagedPhoto(context: Context, path: File) {
        path.delete()
    }
}

/** The path of a photo that an earlier version kept in a folder below product-images, or null. */
fun Uri.legacyPhotoAttachmentPathOrNull(): String? =
    path.takeIf { scheme == "content" && authority == "sa.zalmetra.pos.files" && pathSegments.size > 2 && pathSegments[0] == "product-images" }
