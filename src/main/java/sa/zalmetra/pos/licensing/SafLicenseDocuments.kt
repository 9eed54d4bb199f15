/*
 * Stores license documents through the Storage Access Framework, working from a folder tree Uri.
 * list enumerates the direct children of the tree's root, and create adds a binary file under that
 * root. read, write and delete act on document Uris such as those returned by list or create.
 */
package sa.zalmetra.pos.licensing

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileNotFoundException
import sa.zalmetra.license.readBounded

internal class SafLicenseDocuments(private val context: Context) : LicenseDocuments {
    private val resolver get() = context.contentResolver

    /**
     * Builds the document Uri of the tree's top directory, which createDocument needs as its
     * parent.
     */
    private fun root(folder: Uri) =
        DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))

    override fun list(folder: Uri): List<LicenseDocument> {
        val children =
            DocumentsContract.buildChildDocumentsUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
        val result = mutableListOf<LicenseDocument>()
        // A null cursor means the provider could not be queried. It becomes an
        // IllegalStateException rather than an empty list.
        resolver.query(children, arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        ), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Throws IllegalArgumentException when a 20001st entry appears, so huge folders
                // are rejected instead of listed.
                require(result.size < 20000) { "المجلد كبير جدًا؛ اختر ملف التفعيل مباشرة" }
                val uri = DocumentsContract.buildDocumentUriUsingTree(folder, cursor.getString(0))
                // A missing display name is stored as an empty string.
                result += LicenseDocument(
                    uri,
                    cursor.getString(1).orEmpty(),
                )
            }
        } ?: throw IllegalStateException("تعذر قراءة مجلد حفظ التفعيل")
        return result
    }

    override fun read(uri: Uri): ByteArray =
        requireNotNull(resolver.openInputStream(uri)).use { it.readBounded(8192) }

    override fun create(folder: Uri, name: String): Uri =
        requireNotNull(DocumentsContract.createDocument(resolver, root(folder), "application/octet-stream", name)) {
            "تعذر إنشاء نسخة التفعيل"
        }

    override fun write(uri: Uri, bytes: ByteArray) {
        // Mode "w" opens the document for writing, and a null stream throws.
        requireNotNull(resolver.openOutputStream(uri, "w")).use { stream -> stream.write(bytes) }
    }

    @Throws(FileNotFoundException::class)
    override fun delete(uri: Uri) {
        DocumentsContract.deleteDocument(resolver, uri)
    }
}
