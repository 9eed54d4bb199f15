/*
 * Copies the current activation export into a user-chosen document tree and finds the newest
 * backup for this device there, keeping the chosen folder and last save time in private
 * preferences. configure must store a tree before saveIfConfigured does anything. All file access
 * goes through LicenseDocuments, and every new file is read back and compared before the save
 * counts.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.util.Locale

/**
 * Exports the activation file into a chosen document tree or restores one
 * from it. Backups are named by a SHA-256 prefix of their content and are
 * never silently replaced.
 */
class LicenseFileBackup(
  private val context: Context,
  private val manager: ActivationManager,
  private val documents: LicenseDocuments = SafLicenseDocuments(context),
) {
  /**
   * Holds the keys "folder", "last_hash" and "last_saved".
   */
  private val prefs = context.getSharedPreferences("license-file-backup", Context.MODE_PRIVATE)

  fun folder(): Uri? = prefs.getString("folder", null)?.let(Uri::parse)

  fun configure(folder: Uri) {
    // Only tree URIs are stored, because saves list and create children under the folder.
    require(DocumentsContract.isTreeUri(folder))
    prefs.edit().putString("folder", folder.toString()).commit()
  }

  fun lastSaved(): Long = prefs.getLong("last_saved", 0L)

  /**
   * Gives 64 lowercase hex characters; masking with 0xff turns byte -1 into "ff" rather than a
   * sign-extended value.
   */
  private fun hash(bytes: ByteArray): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
      .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }

  fun saveIfConfigured(): Boolean {
    val tree = folder() ?: return false
    val bytes = manager.export()
    require(bytes.size in 80..1024) { "ملف التفعيل الحالي غير صالح للنسخ" }
    val digest = hash(bytes)
    val info = manager.licenseInfo()
    val revision = info?.revision ?: 0L
    // For example, request ABC at revision 3 gives "ABC-R3-" plus the first 16 hex digits and the
    // suffix.
    val filename = "${manager.request}" +
      "-R$revision-${digest.take(16)}.smcolicense"
    val existing = documents.list(tree).filter { it.name == filename }
    // A file already holding this name counts as saved only if every copy matches byte for byte.
    // Otherwise it throws and leaves them untouched.
    if (existing.isNotEmpty()) {
      require(existing.all { documents.read(it.uri).contentEquals(bytes) }) {
        "النسخة الموجودة مختلفة؛ لم يُستبدل أي ملف"
      }
    } else {
      val target = documents.create(tree, filename)
      // If the write or the read-back fails, the new file is deleted on a best-effort basis and
      // the original exception is rethrown.
      try {
        documents.write(target, bytes)
        require(documents.read(target).contentEquals(bytes)) { "لم تكتمل كتابة ملف التفعيل" }
      } catch (failure: Exception) {
        runCatching { documents.delete(target) }
        throw failure
      }
    }
    // Reached only once a matching file exists.
    prefs.edit().putString("last_hash", digest).putLong("last_saved", System.currentTimeMillis()).commit()
    return true
  }

  fun restorePreview(folder: Uri): String {
    val candidates = documents.list(folder)
      .filter { it.name.startsWith("${manager.request}-") && it.name.endsWith(".smcolicense") }
    // Unreadable files are dropped. Content that preview rejects still counts, as revision 0.
    val parsed = candidates.mapNotNull { entry ->
      runCatching {
        val content = requireNotNull(documents.read(entry.uri)).toString(Charsets.UTF_8).trim()
        content to (manager.preview(content)?.revision ?: 0L)
      }.getOrNull()
    }
    val newest = parsed.maxOfOrNull { it.second }
      ?: error("لم يُعثر على تفعيل ساري لهذا الجهاز؛ اختر الملف مباشرة أو راجع المالك")
    // Identical copies at the top revision merge through distinct, so revisions 2, 5, 5 with equal
    // content return that content. Differing content at that revision throws.
    val newestContents = parsed
      .filter { it.second == newest }
      .map { it.first }
      .distinct()
    require(newestContents.size == 1) { "توجد نسخ مختلفة من الإصدار نفسه؛ اختر الملف المطلوب للمراجعة" }
    return newestContents.single()
  }
}
