/*
 * Checks that LicenseFileBackup copies the stored licence into a folder the user picked, only
 * after a folder is configured, and never overwrites a copy that differs. FolderDocuments maps the
 * LicenseDocuments calls onto plain files in one directory, so the copy can be read back and
 * altered directly. The test then changes that copy, expects the next save to refuse, and expects
 * restorePreview to throw because no copy in the folder verifies.
 */
package sa.zalmetra.pos.licensing

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The folder the user picks, as plain files: a document's Uri is its file's. */
private class FolderDocuments(private val dir: File) : LicenseDocuments {
    /**
     * Ignores the folder Uri and lists every file in dir, naming each by its file name.
     */
    override fun list(folder: Uri) = dir.listFiles()!!.map { LicenseDocument(Uri.fromFile(it), it.name) }
    /**
     * The document is created empty at once. write, read and delete then map the Uri back to the
     * same file through its path.
     */
    override fun create(folder: Uri, name: String): Uri = Uri.fromFile(File(dir, name).apply { createNewFile() })
    override fun write(uri: Uri, bytes: ByteArray) = File(uri.path!!).writeBytes(bytes)
    override fun read(uri: Uri) = File(uri.path!!).readBytes()
    override fun delete(uri: Uri) { File(uri.path!!).delete() }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseFileBackupTest {
    @Test
    fun storedLicenceIsCopiedToTheChosenFolderAndNeverReplaced() {
        val app = device()
        val dir = File(app.filesDir, "picked").apply { mkdirs() }
        File(app.noBackupFilesDir, "smco-lifetime.license").writeText("SMCO2." + "A".repeat(100))
        val manager = ActivationManager(app)
        val backup = LicenseFileBackup(app, manager, FolderDocuments(dir))
        // Returns false because no folder has been configured yet, and nothing is written.
        assertFalse(backup.saveIfConfigured())
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Licence")
        backup.configure(tree)
        assertTrue(backup.saveIfConfigured())
        // A second save still reports true but must not add a file, which single() below enforces.
        assertTrue(backup.saveIfConfigured())
        val copy = dir.listFiles()!!.single()
        // The expected name is the request, "-R0-", 16 lowercase hex digits and ".smcolicense".
        // The request is escaped so that any regex characters in it match literally.
        assertTrue(copy.name.matches(Regex("${Regex.escape(manager.request)}-R0-[0-9a-f]{16}\\.smcolicense")))
        assertArrayEquals(manager.export(), copy.readBytes())
        // Once the copy no longer matches the export, the next save throws and leaves the folder
        // as it is.
        copy.writeText("changed")
        assertEquals("النسخة الموجودة مختلفة؛ لم يُستبدل أي ملف", assertThrows(IllegalArgumentException::class.java) { backup.saveIfConfigured() }.message)
        // No copy in the folder verifies, so there is nothing to restore.
        assertThrows(IllegalStateException::class.java) { backup.restorePreview(tree) }
    }
}
