/*
 * Validates and stores category background images. import reads a picked image, downsamples it,
 * re-encodes it as JPEG under the app's category-backgrounds folder and returns a file URI. valid
 * and ownedFile accept only an empty value, a preset, or such a file URI pointing to an app-owned
 * file within the size cap, including files left by a restore. copyImage streams an image while
 * enforcing the same cap.
 */
package sa.zalmetra.pos.menu

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import sa.zalmetra.shared.MenuCategoryArt
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

object CategoryBackgrounds {
    private const val MAX_BYTES = 2 * 1024 * 1024
    /**
     * Raw input may be up to six times the stored cap (12 MiB) because it is downsampled and
     * re-encoded before the 2 MiB check on the saved file.
     */
    private const val MAX_SOURCE_BYTES = MAX_BYTES * 6
    private const val MAX_DECODE_EDGE = 1_600

    @Throws(IOException::class)
    fun copyImage(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(8 * 1024)
        var written = 0
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            written += count
            // Checked before each write, so a source over 2 MiB throws IllegalArgumentException
            // after earlier chunks were already written to output.
            require(written <= MAX_BYTES)
            output.write(buffer, 0, count)
        }
    }

    fun valid(context: Context, value: String): Boolean =
        value.isEmpty() || value in MenuCategoryArt.presets || ownedFile(context, value) != null

    fun ownedFile(context: Context, value: String): File? = runCatching {
        if (!value.startsWith("file://")) return@runCatching null
        // Canonical paths resolve .. segments and links, so the parent comparisons below see the
        // real location.
        val target = File(requireNotNull(Uri.parse(value).path)).canonicalFile
        val root = context.filesDir.canonicalFile
        val parent = target.parentFile ?: return@runCatching null
        val direct = parent == File(root, "category-backgrounds")
        // Restored files must sit in a restored-images- folder directly under filesDir and be
        // named category-*.bg.
        val restore = parent.parentFile == root &&
            parent.name.startsWith("restored-images-") &&
            target.name.startsWith("category-") &&
            target.extension == "bg"
        if ((direct || restore) && target.isFile &&
            target.length() in 1..MAX_BYTES.toLong()) target else null
    }.getOrNull()

    fun `import`(context: Context, uri: Uri): String {
        val encoded = requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                require(output.size() + count <= MAX_SOURCE_BYTES)
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
        // A bounds-only decode of unreadable data leaves the dimensions non-positive, which fails
        // here.
        require(bounds.outWidth in 1..30_000 && bounds.outHeight in 1..30_000)
        var sample = 1
        // The sample doubles until both edges fit within 1600, e.g. 4000x3000 gives 4, decoding to
        // 1000x750.
        while (bounds.outWidth / sample > MAX_DECODE_EDGE || bounds.outHeight / sample > MAX_DECODE_EDGE) {
            sample *= 2
        }
        val bitmap = BitmapFactory.decodeByteArray(
            encoded,
            0,
            encoded.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
        requireNotNull(bitmap)
        val directory = File(context.filesDir, "category-backgrounds")
        check(directory.mkdirs() || directory.isDirectory)
        val target = File(directory, "${UUID.randomUUID()}.jpg")
        try {
            FileOutputStream(target).use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output))
            }
            check(target.length() <= MAX_BYTES)
        } catch (error: Exception) {
            // Deletes a partial or oversized file before rethrowing, while the bitmap is recycled
            // either way.
            target.delete()
            throw error
        } finally {
            bitmap.recycle()
        }
        return Uri.fromFile(target).toString()
    }
}
