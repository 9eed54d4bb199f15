package sa.zalmetra.pos.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.math.max
import sa.zalmetra.license.readBounded

/** استيراد شعار الشركة وتخزينه PNG داخلياً. */
object CompanyLogo {

    /**
     * يقرأ صورة من [source] (بحد أقصى 12 ميغابايت) ويخزّنها PNG داخلية، ويعيد file:// URI.
     * يُحجَّم تناسبياً إلى ≤1280 بكسل.
     */
    fun `import`(context: Context, source: Uri): String {
        val raw = requireNotNull(context.contentResolver.openInputStream(source)).use { it.readBounded(12 * 1024 * 1024) }
        val dir = File(context.filesDir, "company-logos")
        // Checking isDirectory again covers mkdirs returning false because the directory appeared
        // meanwhile.
        check(dir.isDirectory || dir.mkdirs() || dir.isDirectory)
        // اسم مشتق من محتوى الصورة (SHA-256): إعادة استيراد الصورة نفسها تعيد الملف نفسه
        val digest = MessageDigest.getInstance("SHA-256").digest(raw)
        val stableName = "${digest.joinToString("") { "%02x".format(it) }}.png"
        val out = File(dir, stableName)
        if (out.isFile) return Uri.fromFile(out).toString()
        // فحص الحدود أولاً ثم فكّ الترميز مع العينة
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) // ليست صورة
        val opts = BitmapFactory.Options().apply {
            inSampleSize = 1
            // Example: 5000×3000 gives 5000, 2500, then 1250 at inSampleSize 4, so it stops there.
            while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > 1280) inSampleSize *= 2
        }
        val bmp = requireNotNull(BitmapFactory.decodeByteArray(raw, 0, raw.size, opts))
        try {
            // كتابة ذرّية: الكتابة إلى ملف مؤقت ثم إعادة تسمية
            val tmp = File.createTempFile("import-", ".tmp", dir)
            try {
                FileOutputStream(tmp).use {
                    check(bmp.compress(Bitmap.CompressFormat.PNG, 100, it))
                    it.fd.sync()
                }
                // A failed rename is accepted if out already exists, since the same name means the
                // same source bytes.
                check(tmp.renameTo(out) || out.isFile)
            } finally {
                // After a successful rename tmp is gone, so this only clears leftovers from a
                // failure.
                tmp.delete()
            }
        } finally {
            bmp.recycle()
        }
        return Uri.fromFile(out).toString()
    }

}
