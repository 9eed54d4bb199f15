/*
 * Turns picked product photos into cropped, cached WebP files for the point-of-sale screens. A
 * crop rectangle from rectangle is written by draft into a WebP file in a cache drafts folder,
 * stored in the EXIF image description after a marker, and frame reads it back. thumbnail decodes
 * only that region into a cache folder keyed by a hash, and persist copies a draft into app files
 * storage. Only file-scheme URIs reach the disk steps; other URIs pass through unchanged or give
 * null.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ProductPhoto {
    private const val MAX_SIDE = 1_600
    // Marker stored in the EXIF image description, followed by the flattened crop rectangle.
    private const val PREFIX = "SMCO-POS-frame-v1:"
    private fun draftDir(context: Context) = File(context.cacheDir, "product-photo-drafts")

    /**
     * Content or network URIs give null here, so frame, thumbnail and persist skip them.
     */
    private fun file(uri: String): File? =
        Uri.parse(uri).takeIf { value -> value.scheme == "file" }
            ?.path?.let(::File)

    suspend fun load(context: Context, uri: String): Bitmap {
        val request = ImageRequest.Builder(context)
            .data(uri)
            .size(MAX_SIDE, MAX_SIDE)
            .allowHardware(false)
            .build()
        // Any failed request ends in an error, so callers get a bitmap or an exception, never
        // null.
        val image = SingletonImageLoader.get(context)
            .execute(request)
            .let { result -> if (result is SuccessResult) result.image else null }
            ?.toBitmap()
            ?: error("تعذر فتح صورة الصنف")
        // The requested size is only a target, so a larger result is scaled down here. For
        // example, 3200x2400 gives scale 0.5 and a 1600x1200 bitmap.
        val side = max(image.width, image.height)
        if (side <= MAX_SIDE) return image
        val scale = MAX_SIDE.toFloat() / side
        return Bitmap.createScaledBitmap(
            image,
            (image.width * scale).roundToInt().coerceAtLeast(1),
            (image.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
    }

    /**
     * Finds the largest box of the given width-to-height ratio inside w by h, shrinks it by zoom,
     * then places it using x and y as fractions of the free space. For example, w=1600, h=1200,
     * ratio=1, zoom=2 and x=y=0.5 give a 600x600 box at left 500 and top 300. A zoom below 1 is
     * capped by coerceIn at the full image.
     */
    fun rectangle(w: Int, h: Int, ratio: Float, zoom: Float, x: Float, y: Float): Rect {
        val fitW = (min(w.toFloat(), h * ratio) / zoom).roundToInt().coerceIn(1, w)
        val fitH = (min(h.toFloat(), w / ratio) / zoom).roundToInt().coerceIn(1, h)
        val left = ((w - fitW) * x.coerceIn(0f, 1f)).roundToInt()
        val top = ((h - fitH) * y.coerceIn(0f, 1f)).roundToInt()
        return Rect(left, top, left + fitW, top + fitH)
    }

    /**
     * Returns null when the description lacks the marker, cannot be parsed, is empty or starts at
     * a negative edge; runCatching also turns any exception from reading the file into null.
     */
    fun frame(uri: String) = file(uri)?.let { source ->
        runCatching {
            ExifInterface(source).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)
                ?.takeIf { value -> value.startsWith(PREFIX) }
                ?.removePrefix(PREFIX)
                ?.let(Rect::unflattenFromString)
                ?.takeUnless { value -> value.isEmpty || value.left < 0 || value.top < 0 }
        }.getOrNull()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun thumbnail(context: Context, uri: String): File? {
        val source = file(uri) ?: return null
        // Cache key derived from the file's path, size and modification time.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("${source.path}:${source.length()}:${source.lastModified()}"
                .toByteArray(Charsets.UTF_8))
            .let { value -> Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_WRAP) }
        val directory = File(context.cacheDir, "product-thumbnails").apply { mkdirs() }
        val cached = File(directory, "$key.webp")
        // A cache hit returns before the EXIF is read or any pixels are decoded.
        if (cached.isFile) return cached
        val saved = frame(uri) ?: return null

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        // outWidth and outHeight stay out of range when decoding fails, so unreadable files and
        // ones over 1600 pixels on a side are both rejected here.
        if (bounds.outWidth !in 1..MAX_SIDE || bounds.outHeight !in 1..MAX_SIDE) return null
        // intersect clips saved to the image bounds in place and returns false when they do not
        // overlap.
        if (!saved.intersect(0, 0, bounds.outWidth, bounds.outHeight)) return null

        var decoder: BitmapRegionDecoder? = null
        var bitmap: Bitmap? = null
        return try {
            decoder = BitmapRegionDecoder.newInstance(source.path, false)
            val side = max(saved.width(), saved.height())
            bitmap = decoder?.decodeRegion(saved, BitmapFactory.Options().apply {
                // Crops whose longer side is at least 1280 are decoded at half size, so a
                // 1400-pixel crop comes out about 700 pixels wide.
                inSampleSize = if (side >= MAX_SIDE * 4 / 5) 2 else 1
            }) ?: return null
            // Writing to a temporary file and renaming it means the cache name only ever points at
            // a finished image.
            val temp = File.createTempFile("preview-", ".tmp", directory)
            try {
                temp.outputStream().use { output ->
                    check(bitmap?.compress(Bitmap.CompressFormat.WEBP, 92, output) == true)
                }
                check(temp.renameTo(cached) || cached.isFile)
            } finally {
                // After a successful rename, this delete finds nothing left to remove.
                temp.delete()
                bitmap?.recycle()
            }
            cached
        } finally {
            decoder?.recycle()
        }
    }

    fun draft(
        context: Context,
        bitmap: Bitmap,
        rect: Rect,
        sourceUri: String? = null
    ): String {
        val dir = draftDir(context).apply { mkdirs() }
        val file = File.createTempFile("frame-", ".webp", dir)
        return try {
            val source = sourceUri?.let(::file)
            val sourceBounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            source?.let { BitmapFactory.decodeFile(it.path, sourceBounds) }
            // Reuse the source file as-is when it is already a framed WebP of the same size.
            val canReuse =
                sourceUri != null &&
                    source != null &&
                    sourceBounds.outWidth == bitmap.width &&
                    sourceBounds.outHeight == bitmap.height &&
                    sourceBounds.outMimeType == "image/webp" &&
                    frame(sourceUri) != null
            // Copying keeps the existing encoded pixels instead of compressing them a second time.
            if (canReuse) source!!.copyTo(file, overwrite = true) else {
                file.outputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.WEBP, 94, output))
                }
            }
            // The description is rewritten even on a copied file, so the stored rectangle is
            // always the one passed in.
            ExifInterface(file).apply {
                setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, PREFIX + rect.flattenToString())
                saveAttributes()
            }
            Uri.fromFile(file).toString()
        } catch (e: Exception) {
            // A half-written draft is removed before the error is rethrown.
            file.delete()
            throw e
        }
    }

    fun persist(context: Context, uri: String?): String? {
        if (uri == null) return uri
        val source = file(uri)
        // Only files directly inside the drafts folder are copied; every other URI is returned
        // unchanged.
        if (source == null || source.parentFile != draftDir(context)) return uri
        val dir = File(context.filesDir, "product-images").apply { mkdirs() }
        val destination = File(dir, source.name)
        // Draft names come from createTempFile, so a file that already exists under the same name
        // counts as already saved.
        if (!destination.isFile) {
            val temporary = File.createTempFile("saving-", ".tmp", dir)
            try {
                source.copyTo(temporary, overwrite = true)
                check(temporary.renameTo(destination) || destination.isFile)
            } finally {
                temporary.delete()
            }
        }
        return Uri.fromFile(destination).toString()
    }
}
