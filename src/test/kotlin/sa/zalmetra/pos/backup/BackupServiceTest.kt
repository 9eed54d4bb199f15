/*
 * Exercises the backup service end to end under Robolectric: exporting and staging a restore that
 * the next start applies, starting in recovery after a half-done swap, scheduled copies into a
 * document tree served by FolderDocumentsProvider, sharing through the file provider, and refusing
 * a products copy as a backup. The tests use the application's own container c, so they touch the
 * database AppContainer opened; the restore test closes it and builds a new AppContainer to play a
 * fresh start.
 */
package sa.zalmetra.pos.backup

import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sa.zalmetra.pos.AppContainer
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.Screen
import sa.zalmetra.pos.data.ProductEntity
import sa.zalmetra.pos.data.UserEntity
import java.util.zip.ZipInputStream
import sa.zalmetra.pos.licensing.CommercialMode

/** The folder the user picks in the document tree: a documents provider over one plain directory. */
class FolderDocumentsProvider : DocumentsProvider() {
    /**
     * Recomputed on each read and created if absent, so every document id maps to a plain file of
     * that name in the cache folder.
     */
    val dir get() = File(context!!.cacheDir, "picked").apply { mkdirs() }
    override fun onCreate() = true
    /**
     * These cursors carry one column and no rows; only the create, delete and open calls below
     * reach real files.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID))
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor = queryDocument(parentDocumentId, projection)
    override fun isChildDocument(parentDocumentId: String, documentId: String) = true
    /**
     * The display name becomes the document id, so the names the backup writes appear unchanged in
     * dir.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String =
        displayName.also { File(dir, it).createNewFile() }
    /**
     * check throws IllegalStateException when the file was not deleted, so removing a copy that is
     * not there fails loudly.
     */
    override fun deleteDocument(documentId: String) { check(File(dir, documentId).delete()) }
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, documentId), ParcelFileDescriptor.parseMode(mode))
}

@RunWith(RobolectricTestRunner::class)
class BackupServiceTest {
    private val app = ApplicationProvider.getApplicationContext<SmcoPosApplication>()
    private val c = app.container
    /**
     * Runs a suspend call on the IO dispatcher and blocks the test thread until it returns.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun aStagedRestoreReplacesTheDataAtTheNextStart() {
        // The start's seeding has run (the access status leaves LOADING once the database answers).
        io { withTimeout(20_000) { c.commercialAccess.status.first { it.mode != CommercialMode.LOADING } } }
        val file = Uri.fromFile(File(app.cacheDir, "backup.zip"))
        io { c.backupService.export(file) }
        // Added after the export, this product must be gone once the staged copy is applied.
        io { c.database.catalogDao().upsertProducts(listOf(ProductEntity(id = "late", productNumber = "77", nameAr = "شاي", salePriceMinor = 300))) }
        io { c.backupService.stageRestore(file) }
        // The process ends; the next start applies the staged copy before it builds the container.
        c.database.close()
        // Called with the database closed, as on a fresh start before any container exists.
        BackupService.applyPendingRestore(app)
        assertFalse(BackupService.recoveryRequired)
        assertNull(BackupService.restoreBlockedReason)
        val next = AppContainer(app)
        // The product late is absent and the staged file is consumed, so the exported state
        // replaced the later write.
        assertEquals(null, io { next.database.catalogDao().getAllProducts().find { it.id == "late" } })
        assertFalse(File(app.filesDir, "pending-restore.db").exists())
        next.database.close()
    }

    @Test
    fun anInterruptedRestoreWithoutItsRollbackCopyStartsInRecovery() {
        // The journal of a swap that stopped half way, whose rollback copy is gone.
        File(app.filesDir, "restore-transaction").apply { mkdirs() }.resolve("journal").writeText("PREPARED\n0=true")
        // With only this journal present, applyPendingRestore sets recoveryRequired, and the
        // launched app shows the review message.
        BackupService.applyPendingRestore(app)
        assertTrue(BackupService.recoveryRequired)
        Screen.launch().text("الاستعادة تحتاج مراجعة")
    }

    @Test
    fun theScheduledBackupWritesDailyCopiesToThePickedFolderAndKeepsThree() {
        val authority = "test.documents"
        // Registers the provider under its authority with the documents permissions, so the
        // content resolver routes the tree URIs to it.
        val provider = Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
            this.authority = authority; exported = true; grantUriPermissions = true
            readPermission = "android.permission.MANAGE_DOCUMENTS"; writePermission = readPermission
        }).get()
        // As BackupSchedulePane keeps the tree the user picked.
        val tree = DocumentsContract.buildTreeDocumentUri(authority, "root")
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // configure and runNow below are called with this user's id.
        io { c.database.securityDao().upsertUser(UserEntity("admin", "admin", displayName = "Admin", passwordHash = "h", passwordSalt = "s", role = "ADMIN", permissionsCsv = "*")) }
        io { c.scheduledBackup.configure("admin", 1, tree.toString(), reminder = false) }
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single { it.service.className == BackupJob::class.java.name }
        // An interval of 1 yields a periodic job of 86,400,000 ms, which is one day.
        assertEquals(24L * 60 * 60 * 1000, job.intervalMillis)
        io { c.scheduledBackup.runDue() }
        io { c.scheduledBackup.runDue() } // not due again within the day
        // Only the first runDue wrote a file; the second came within the same day.
        assertEquals(1, provider.dir.list()!!.size)
        repeat(3) { io { c.scheduledBackup.runNow("admin") } }
        val kept = provider.dir.listFiles()!!
        // One scheduled and three manual copies make four writes, yet only three files remain, so
        // one was removed.
        assertEquals(3, kept.size)
        assertEquals("", c.scheduledBackup.status.value.error)
        // lastFile ends with the name of a kept file, and error stays empty after all the runs.
        assertTrue(kept.any { c.scheduledBackup.status.value.lastFile.endsWith(it.name) })
        // An interval of 0 and an empty tree switch the schedule off, and the job is cancelled.
        io { c.scheduledBackup.configure("admin", 0, "", reminder = false) }
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.none { it.service.className == BackupJob::class.java.name })
    }

    @Test
    fun aShareableBackupIsServedThroughTheFileProvider() {
        val uri = io { c.backupService.createShareableBackup() }
        // Dropping the file name leaves the provider's content URI prefix, so only the backups
        // path is checked.
        assertEquals("content://${app.packageName}.files/backups/", uri.toString().substringBeforeLast('/') + "/")
        // Reads every entry name until nextEntry returns null; the database must be stored under
        // database/smco-pos.db.
        val names = ZipInputStream(app.contentResolver.openInputStream(uri)).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertTrue(names.toString(), "database/smco-pos.db" in names)
    }

    @Test
    fun aProductsCopyIsNotAcceptedAsABackupAndNothingIsStaged() {
        val copy = Uri.fromFile(File(app.cacheDir, "products.zip"))
        io { c.productsCopy.export(copy) }
        // runCatching turns the refusal into a value, so both its Arabic message and the absence
        // of a staged file can be checked.
        val refused = runCatching { io { c.backupService.stageRestore(copy) } }.exceptionOrNull()
        assertEquals("الملف لا يحتوي نسخة SMCO صالحة", refused?.message)
        assertFalse(File(app.filesDir, "pending-restore.db").exists())
    }
}
