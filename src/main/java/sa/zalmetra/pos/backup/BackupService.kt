/*
 * Writes the app database and its referenced images into a zip backup, checks such archives, and
 * stages and applies restores. Export copies the live database and WAL into a cache snapshot
 * inside a Room transaction, checkpoints it, reads image references from that snapshot and streams
 * everything into one zip that verifyExport can re-read and check. stageRestore unpacks an archive
 * into a temporary database and a timestamped image directory, points image URIs at the staged
 * files, and copies the result to a pending file, plus a SHA-256 marker for a fiscal backup.
 * applyPendingRestore works on files only: it first resolves any unfinished restore journal, then
 * swaps the prepared main and menu-bridge databases in through RestoreTransaction and reports the
 * outcome through recoveryRequired and restoreBlockedReason. A new restore cannot be staged while
 * a journal from an earlier one remains.
 */
package sa.zalmetra.pos.backup

import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.licensing.TrialRestoreGuard
import sa.zalmetra.pos.menu.CategoryBackgrounds
import sa.zalmetra.shared.tr
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * writeGuard is awaited at the start of stageRestore, before any other check; its default does
 * nothing.
 */
class BackupService(
    private val context: Context,
    private val database: AppDatabase,
    private val writeGuard: suspend () -> Unit = {}
) {
    // Returns normally only when the archive at source holds exactly one database entry that
    // passes SQLite's integrity check and has a sales_invoices table; any failure surfaces as the
    // exception thrown by check.
    suspend fun verifyExport(source: Uri) {
        withContext(Dispatchers.IO) {
            // A random UUID gives each call its own work directory, and check fails if mkdirs
            // cannot create it.
            val work = File(context.cacheDir, "backup-verify-${UUID.randomUUID()}")
            check(work.mkdirs()) { tr("تعذر تجهيز فحص النسخة الاحتياطية") }
            val snapshot = File(work, "snapshot.db")
            try {
                val input = context.contentResolver.openInputStream(source)
                    ?: throw IllegalArgumentException(tr("تعذر قراءة النسخة بعد حفظها"))
                // Entry count and size limits bound the work done on a damaged archive.
                val databases = input.use { raw ->
                    ZipInputStream(raw.buffered()).use { zip ->
                        val buffer = ByteArray(64 * 1024)
                        var entries = 0
                        var databaseCount = 0
                        var totalBytes = 0L
                        while (true) {
                            val entry = zip.nextEntry ?: break
                            // Every entry counts, directories included, so the 20,001st entry
                            // aborts the scan.
                            check(++entries <= 20_000) { tr("عدد ملفات النسخة غير متوقع") }
                            // Only the exact path database/<DB_NAME> that is not a directory is
                            // treated as the database.
                            val isDatabase = entry.name == "database/$DB_NAME" && !entry.isDirectory
                            if (isDatabase) {
                                // A second database entry fails as soon as its header is read,
                                // before any of its bytes are written.
                                check(++databaseCount == 1) { tr("قاعدة بيانات مكررة في النسخة") }
                            }
                            // Other entries are still read to their end so their decompressed
                            // bytes count toward totalBytes; output stays null for them.
                            val output = if (isDatabase) snapshot.outputStream().buffered() else null
                            var databaseBytes = 0L
                            try {
                                while (true) {
                                    val read = zip.read(buffer)
                                    if (read < 0) break
                                    totalBytes += read
                                    // totalBytes counts decompressed bytes over all entries, so an
                                    // archive that inflates past 2_147_483_648 bytes (2 GiB) is
                                    // stopped mid-read whatever its compressed size.
                                    check(totalBytes <= 2_147_483_648L) {
                                        tr("حجم النسخة يتجاوز حد الفحص الآمن")
                                    }
                                    if (isDatabase) {
                                        databaseBytes += read
                                        // The database entry alone is capped at 536_870_912 bytes
                                        // (512 MiB), a tighter bound inside the overall one.
                                        check(databaseBytes <= 536_870_912L) {
                                            tr("حجم قاعدة البيانات يتجاوز حد الفحص الآمن")
                                        }
                                        // output is non-null here because it was opened whenever
                                        // isDatabase is true.
                                        output!!.write(buffer, 0, read)
                                    }
                                }
                            } finally {
                                // Closing in finally flushes the buffered snapshot even when a
                                // limit check throws, and before snapshot.length() is read below.
                                output?.close()
                            }
                            zip.closeEntry()
                        }
                        // databaseCount is the value of both use blocks and becomes databases.
                        databaseCount
                    }
                }
                // A database entry of zero bytes fails here just like a missing one.
                check(databases == 1 && snapshot.length() > 0L) {
                    tr("النسخة لا تحتوي قاعدة بيانات سليمة")
                }
                // Opened read-only so the checks never change the snapshot.
                SQLiteDatabase.openDatabase(
                    snapshot.path,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                ).use { checked ->
                    checked.rawQuery("PRAGMA integrity_check", null).use { result ->
                        check(result.moveToFirst() && result.getString(0) == "ok" && !result.moveToNext()) {
                            tr("فشل فحص سلامة قاعدة بيانات النسخة")
                        }
                    }
                    // The table lookup tells this app's database apart from any other valid SQLite
                    // file.
                    checked.rawQuery(
                        "SELECT 1 FROM sqlite_master WHERE type='table' AND name='sales_invoices'",
                        null
                    ).use { result ->
                        check(result.moveToFirst()) { tr("النسخة لا تخص قاعدة بيانات SMCO") }
                    }
                }
            } finally {
                // The work directory and snapshot are removed whether the checks pass or throw.
                work.deleteRecursively()
            }
        }
    }

    // Returns the number of product images written; category backgrounds and the logo are not
    // counted.
    suspend fun export(destination: Uri): Int = withContext(Dispatchers.IO) {
        val work = File(context.cacheDir, "backup-snapshot-${UUID.randomUUID()}").apply { mkdirs() }
        val snapshot = File(work, "snapshot.db")
        try {
            // Copying the main file and its WAL inside a Room transaction keeps Room writes from
            // landing between the two copies, so the pair is consistent.
            database.withTransaction {
                val live = context.getDatabasePath(DB_NAME)
                live.copyTo(snapshot, overwrite = true)
                // Only the -wal sidecar is copied; the checkpoint below folds it into the
                // snapshot's main file.
                val wal = File("${live.path}-wal")
                if (wal.exists()) wal.copyTo(File("${snapshot.path}-wal"), overwrite = true)
            }
            // Every backup field is read from the snapshot file; the checkpoint
            // folds its WAL into the main file first.
            val productImages = mutableListOf<Pair<String, String>>()
            val categoryImages = mutableListOf<Pair<String, String>>()
            // logoUri is the value of the last use block inside this one.
            val logoUri = SQLiteDatabase.openDatabase(
                snapshot.path,
                null,
                SQLiteDatabase.OPEN_READWRITE
            ).use { readable ->
                readable.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { result ->
                    require(result.moveToFirst() && result.getInt(0) == 0) {
                        tr("تعذر تجهيز نسخة متسقة؛ أعد المحاولة")
                    }
                }
                readable.rawQuery(
                    "SELECT id, imageUri FROM products WHERE imageUri IS NOT NULL",
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        productImages += cursor.getString(0) to cursor.getString(1)
                    }
                }
                // Only backgrounds whose value starts with file: are collected; other values stay
                // in the database only.
                readable.rawQuery(
                    "SELECT id, menuBackground FROM categories " +
                        "WHERE menuBackground LIKE 'file:%'",
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        categoryImages += cursor.getString(0) to cursor.getString(1)
                    }
                }
                // No row, or a NULL logoUri, gives null and no logo entry.
                readable.rawQuery("SELECT logoUri FROM company_profile LIMIT 1", null).use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
                }
            }
            var count = 0
            // Mode "w" opens the destination for writing.
            val output = context.contentResolver.openOutputStream(destination, "w")
                ?: throw IllegalArgumentException(tr("تعذر فتح ملف النسخة"))
            // Closing the ZipOutputStream through use also closes the destination stream.
            ZipOutputStream(output.buffered()).use { zip ->
                MenuBackup.capture(context, snapshot, zip)
                zip.putNextEntry(ZipEntry("database/$DB_NAME"))
                // The snapshot was checkpointed, so its main file alone holds all rows copied from
                // the live database.
                snapshot.inputStream().buffered().use { it.copyTo(zip) }
                zip.closeEntry()
                for ((id, uriText) in productImages) {
                    val uri = Uri.parse(uriText)
                    val input = if (uriText.startsWith("file:///android_asset/")) {
                        val asset = uriText.removePrefix("file:///android_asset/")
                        context.assets.open(asset)
                    } else {
                        context.contentResolver.openInputStream(uri)
                    }
                        ?: throw IllegalArgumentException(tr("تعذر قراءة صورة الصنف {0}", id))
                    input.use { stream ->
                        zip.putNextEntry(ZipEntry("images/$id.img"))
                        stream.buffered().copyTo(zip)
                        zip.closeEntry()
                        count++
                    }
                }
                // Category ids become entry names, so they must be safe path segments.
                for ((id, uriText) in categoryImages) {
                    val file = CategoryBackgrounds.ownedFile(context, uriText)
                        ?: throw IllegalArgumentException(tr("تعذر قراءة خلفية القسم"))
                    val safeId = Regex("[A-Za-z0-9_-]+").matches(id)
                    // The id is checked before the entry is opened, so a bad id fails with
                    // IllegalArgumentException and never produces a partly written entry.
                    require(safeId)
                    zip.putNextEntry(ZipEntry("category-images/$id.img"))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
                // No logo entry is written when logoUri is null.
                logoUri?.let { uriText ->
                    // The company logo's bytes travel with the backup.
                    val stream = context.contentResolver.openInputStream(Uri.parse(uriText))
                        ?: throw IllegalArgumentException(tr("تعذر قراءة شعار المنشأة"))
                    stream.use { input ->
                        zip.putNextEntry(ZipEntry("company-logo.img"))
                        input.copyTo(zip)
                        zip.closeEntry()
                    }
                }
                // images holds count, the product image total only; createdAt is epoch
                // milliseconds.
                val info = "SMCO POS Android backup\nversion=1\ncreatedAt=${System.currentTimeMillis()}\nimages=$count\n"
                zip.putNextEntry(ZipEntry("backup-info.txt"))
                zip.write(info.toByteArray())
                zip.closeEntry()
            }
            // count is returned after the zip is closed, and the work directory is removed in
            // finally.
            count
        } finally {
            work.deleteRecursively()
        }
    }

    // The zip is written under cacheDir/backups with a millisecond timestamp in its name and
    // shared through the FileProvider authority <packageName>.files; export's image count is not
    // returned.
    suspend fun createShareableBackup(): Uri = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "backups").apply { mkdirs() }
        val file = File(directory, "smco-pos-${System.currentTimeMillis()}.zip")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        export(uri)
        uri
    }

    // Leaves a checked database at PENDING_DB, with images under a new restored-images-<millis>
    // directory, for applyPendingRestore to swap in; any failure throws, and no pending file is
    // written.
    suspend fun stageRestore(
        source: Uri,
        fiscalDeviceChange: Boolean = false,
        userId: String? = null
    ): Unit = withContext(Dispatchers.IO) {
        writeGuard()
        val txDir = File(context.filesDir, "restore-transaction")
        // A journal or journal.bak left by applyPendingRestore means an earlier restore is still
        // unresolved, so staging is refused.
        require(!txDir.resolve("journal").exists() &&
            !txDir.resolve("journal.bak").exists()
        ) {
            tr("أعد تشغيل التطبيق لحسم الاستعادة السابقة قبل طلب استعادة جديدة")
        }
        // FiscalModeRepository must allow a destructive reset before anything is extracted.
        FiscalModeRepository(database).requireDestructiveResetAllowed()
        if (fiscalDeviceChange) {
            // A fiscal device change needs an active admin and a destination
            // that has no sales yet.
            val admin = userId?.let { database.securityDao().findUserById(it) }
            require(admin?.isActive == true && admin.role == "ADMIN") {
                tr("استرجاع نسخة جهاز ضريبي لمدير النظام فقط")
            }
            // invoiceCount is read from the live database, which must have no invoices.
            require(database.salesDao().invoiceCount() == 0) {
                tr("يُسترجع على جهاز جديد بلا مبيعات فقط، حتى لا تُستبدل بيانات قائمة")
            }
        }
        // PENDING_DB has a fixed name, so a later successful staging overwrites an earlier one.
        val pending = File(context.filesDir, PENDING_DB)
        val verification = File.createTempFile("restore-check-", ".db", context.cacheDir)
        // The millisecond suffix gives each staging its own image directory; directories from
        // earlier stagings are not removed here.
        val pendingImages = File(context.filesDir, "$PENDING_IMAGES-${System.currentTimeMillis()}")
            .apply { mkdirs() }
        var hasDatabase = false
        var publishing = false
        try {
            // Only the database and known image entries are extracted; entry names
            // are reduced to plain file names inside the staging directory.
            val input = context.contentResolver.openInputStream(source)
                ?: throw IllegalArgumentException(tr("تعذر فتح النسخة"))
            input.use { raw ->
                ZipInputStream(raw.buffered()).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        val name = entry.name
                        if (name == "database/$DB_NAME") {
                            require(!hasDatabase) { tr("ملف النسخة يحتوي قواعد بيانات مكررة") }
                            // ZipInputStream returns end of stream at the end of the current
                            // entry, so copyTo reads only this entry.
                            verification.outputStream().buffered().use { output -> zip.copyTo(output) }
                            hasDatabase = true
                        } else if (IMAGE_BACKUP_NAME.matches(name)) {
                            val safeName = name.substringAfterLast('/')
                            FileOutputStream(File(pendingImages, safeName)).use { zip.copyTo(it) }
                        } else if (CATEGORY_IMAGE_BACKUP_NAME.matches(name)) {
                            // category-images/c1.img is staged as category-c1.bg.
                            val safeName = "category-" +
                                name.substringAfterLast('/').removeSuffix(".img") + ".bg"
                            FileOutputStream(File(pendingImages, safeName)).use { output ->
                                CategoryBackgrounds.copyImage(zip, output)
                            }
                        } else if (name == LOGO_IMAGE_BACKUP_NAME) {
                            FileOutputStream(File(pendingImages, "company-logo.img")).use { output ->
                                zip.copyTo(output)
                            }
                        } else if (MENU_IMAGE_BACKUP_NAME.matches(name)) {
                            // Menu images are staged beside the others for MenuBackup.remap.
                            val safeName = "menu-" + name.substringAfterLast('/')
                            FileOutputStream(File(pendingImages, safeName)).use { zip.copyTo(it) }
                        }
                        // Entries matching none of the branches are skipped without being
                        // extracted.
                        zip.closeEntry()
                    }
                }
            }
            require(hasDatabase && verification.length() > 100) { tr("الملف لا يحتوي نسخة SMCO صالحة") }
            // A SQLite file starts with the text "SQLite format 3" in its 16-byte header; this
            // lambda's source shadows the Uri parameter.
            verification.inputStream().use { source ->
                val header = ByteArray(16)
                require(
                    source.read(header) == header.size &&
                        String(header, Charsets.US_ASCII).startsWith("SQLite format 3")
                ) { tr("قاعدة البيانات داخل النسخة غير صالحة") }
            }
            // Any exception from requireOrdinary, for whatever reason, marks the backup as fiscal.
            val fiscalBacked = runCatching {
                FiscalRestoreGuard.requireOrdinary(verification)
            }.isFailure
            // A fiscal backup is accepted only on the fiscal device-change path, which passed the
            // admin and empty-sales checks above.
            require(!fiscalBacked || fiscalDeviceChange) {
                tr("هذه نسخة جهاز مرتبط بالفوترة الإلكترونية؛ استخدم «استرجاع نسخة جهاز ضريبي (جهاز جديد)»")
            }
            // Opened read-write because image URIs are rewritten in this temporary copy before it
            // is published.
            SQLiteDatabase.openDatabase(
                verification.path,
                null,
                SQLiteDatabase.OPEN_READWRITE
            ).use { checked ->
                checked.rawQuery("PRAGMA integrity_check", null).use { result ->
                    require(result.moveToFirst() && result.getString(0) == "ok") {
                        tr("النسخة تالفة ولا يمكن استرجاعها")
                    }
                }
                val version = checked.version
                // Accepts user_version 1 through 48; an unset version of 0 is rejected.
                require(version in MIN_RESTORE_DB_VERSION until 49) {
                    tr("إصدار النسخة أحدث من التطبيق؛ حدّث التطبيق أولًا")
                }
                // foreign_key_check returns one row per violation, so any row fails a fiscal
                // backup.
                if (fiscalBacked) checked.rawQuery("PRAGMA foreign_key_check", null).use { result ->
                    // A fiscal backup must have no dangling foreign keys.
                    require(!result.moveToFirst()) { tr("النسخة تالفة ولا يمكن استرجاعها") }
                }
                // Fails early when the products table is missing.
                checked.rawQuery("SELECT id FROM products LIMIT 1", null).close()
                // A missing or unreadable directory yields an empty list; each staged file updates
                // rows keyed by its own name.
                pendingImages.listFiles().orEmpty().forEach { image ->
                    if (image.name == "company-logo.img") {
                        // The logo URI is written to every company_profile row.
                        checked.execSQL(
                            "UPDATE company_profile SET logoUri = ?",
                            arrayOf(Uri.fromFile(image).toString())
                        )
                    } else if (image.extension == "bg" && image.name.startsWith("category-")) {
                        // Category backgrounds need schema version 45 or later.
                        require(checked.version >= 45) {
                            tr("بيانات خلفية القسم غير متطابقة مع النسخة")
                        }
                        // The category id comes back from the file name: category-c1.bg updates id
                        // c1.
                        checked.execSQL(
                            "UPDATE categories SET menuBackground = ? WHERE id = ?",
                            arrayOf(Uri.fromFile(image).toString(),
                                image.name.removePrefix("category-").removeSuffix(".bg"))
                        )
                    } else if (!image.name.startsWith("menu-")) {
                        // Any other file is a product image: P-12.img updates product P-12; an id
                        // with no row updates nothing.
                        checked.execSQL(
                            "UPDATE products SET imageUri = ? WHERE id = ?",
                            arrayOf(Uri.fromFile(image).toString(), image.name.removeSuffix(".img"))
                        )
                    }
                }
                // Re-point menu image URIs at the staged files.
                MenuBackup.remap(checked, pendingImages)
            }
            // Publish the checked database, and the marker of a fiscal one,
            // inside a Room transaction.
            database.withTransaction {
                // The pending file is copied only after every check and URI rewrite has succeeded.
                publishing = true
                verification.copyTo(pending, overwrite = true)
                if (fiscalBacked) {
                    // The marker holds the hash of the rewritten verification file, which equals
                    // the pending copy's bytes, so applyPendingRestore's comparison succeeds only
                    // for this staged file.
                    File(context.filesDir, PENDING_FISCAL).writeText(sha256(verification))
                }
            }
        } catch (error: Exception) {
            // Staged images are removed on any failure; a pending file this staging began to write
            // is removed with its marker, otherwise one from an earlier staging is left as it was.
            pendingImages.deleteRecursively()
            if (publishing) {
                pending.delete()
                File(context.filesDir, PENDING_FISCAL).delete()
            }
            throw error
        } finally {
            // The temporary verification copy is always deleted; pending holds the published copy.
            verification.delete()
        }
    }

    companion object {
        private const val MIN_RESTORE_DB_VERSION = 1
        private const val DB_NAME = "smco-pos.db"
        /**
         * The menu-bridge database is swapped together with the main database.
         */
        private const val BRIDGE_DB_NAME = "menu-bridge.db"
        private const val PENDING_DB = "pending-restore.db"
        // Holds the SHA-256 of a staged fiscal database.
        private const val PENDING_FISCAL = "pending-restore.fiscal"
        /**
         * Used as a prefix; stageRestore appends a millisecond timestamp.
         */
        private const val PENDING_IMAGES = "restored-images"
        /**
         * Uses the same character class that export requires for category ids.
         */
        private val IMAGE_BACKUP_NAME = Regex("""images/[A-Za-z0-9_-]+\.img""")
        private val CATEGORY_IMAGE_BACKUP_NAME = Regex("""category-images/[A-Za-z0-9_-]+\.img""")
        private const val LOGO_IMAGE_BACKUP_NAME = "company-logo.img"
        /**
         * Matches names such as menu-images/3-7.img: digits, a dash, digits.
         */
        private val MENU_IMAGE_BACKUP_NAME = Regex("""menu-images/[0-9]+-[0-9]+\.img""")

        /**
         * Streams the file in 64 KiB blocks, so memory use does not grow with file size.
         */
        private fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits (a negative byte such as -1 gives ff),
            // giving 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Works on file paths only, not on the Room instance; each call resets recoveryRequired
         * and sets restoreBlockedReason for the case it ends in.
         */
        fun applyPendingRestore(context: Context) {
            recoveryRequired = false
            val pending = File(context.filesDir, PENDING_DB)
            val current = context.getDatabasePath(DB_NAME)
            val currentMenu = context.getDatabasePath(BRIDGE_DB_NAME)
            val fiscalPending = File(context.filesDir, PENDING_FISCAL)
            // RestoreTransaction journals under restore-transaction, the same directory
            // stageRestore checks, and covers the live main and menu-bridge files.
            val transaction = RestoreTransaction(
                File(context.filesDir, "restore-transaction"),
                listOf(current, currentMenu),
            )
            try {
                // Any result other than COMMITTED or ROLLED_BACK falls through to look for a
                // pending file.
                when (transaction.recover()) {
                    RestoreTransaction.Recovery.COMMITTED -> {
                        // After a recovered commit the leftover pending file and marker are
                        // removed so they are not applied twice; a failed delete throws into the
                        // catch below.
                        if (pending.exists() && !pending.delete()) error("Check failed.")
                        if (fiscalPending.exists() && !fiscalPending.delete()) error("Check failed.")
                        transaction.finish()
                        restoreBlockedReason = null
                        return
                    }
                    // After a rollback the pending file is kept but not applied in this call.
                    RestoreTransaction.Recovery.ROLLED_BACK -> {
                        restoreBlockedReason =
                            "توقفت الاستعادة قبل اكتمالها؛ أُعيدت قواعد البيانات السابقة والنسخة المطلوبة محفوظة."
                        return
                    }
                    else -> Unit
                }
            } catch (_: Exception) {
                // Any failure during recovery or cleanup leaves the rollback files in place and
                // flags recovery.
                recoveryRequired = true
                restoreBlockedReason = "تعذر استكمال استرداد الاستعادة؛ ملفات الرجوع محفوظة وتحتاج مراجعة الدعم."
                return
            }
            // Nothing staged: return without touching the live files.
            if (!pending.exists()) return
            // A marker that is missing, unreadable or for other bytes leaves companionMatches
            // false.
            val companionMatches = fiscalPending.exists() &&
                runCatching { fiscalPending.readText().trim() == sha256(pending) }
                    .getOrDefault(false)
            // The current database must be ordinary; the pending one may be fiscal
            // only when the marker matches its SHA-256.
            try {
                // The live database must always be ordinary, so a fiscal database is never
                // replaced on this path.
                FiscalRestoreGuard.requireOrdinary(current)
                if (!companionMatches)
                    FiscalRestoreGuard.requireOrdinary(pending)
            } catch (_: Exception) {
                restoreBlockedReason =
                    "لا يمكن استبدال قاعدة بيانات ضريبية أو استرجاعها بالمسار العادي؛ يلزم مسار استرداد يحافظ على وحدة الإصدار والمستندات والتسلسل"
                Log.w("SMCO-Restore", "Restore blocked by fiscal safety checks")
                return
            }
            restoreBlockedReason = null
            // The prepared directory is reused across calls, and its database is overwritten
            // below.
            val preparedDirectory = File(context.filesDir, "restore-prepared").apply { mkdirs() }
            val prepared = File(preparedDirectory, DB_NAME)
            val preparedMenu = File(preparedDirectory, BRIDGE_DB_NAME)
            try {
                // checkpoint skips missing files and throws when a checkpoint is blocked, which
                // aborts before any live file changes.
                checkpoint(current)
                checkpoint(currentMenu)
                listOf(File("${prepared.path}-wal"), File("${prepared.path}-shm"))
                    .forEach { if (it.exists() && !it.delete()) error("Check failed.") }
                pending.copyTo(prepared, overwrite = true)
                TrialRestoreGuard.preserve(current, prepared)
                // Stale prepared menu files are removed first, so the copy below, which does not
                // overwrite, cannot fail on an existing file.
                listOf(
                    preparedMenu,
                    File("${preparedMenu.path}-wal"),
                    File("${preparedMenu.path}-shm"),
                ).forEach { if (it.exists() && !it.delete()) error("Check failed.") }
                // The current menu bridge is carried into the prepared set.
                if (currentMenu.exists()) currentMenu.copyTo(preparedMenu)
                // MenuBackup writes the bridge into the prepared copy, not the live one.
                val isolated = object : ContextWrapper(context) {
                    // Only the menu-bridge name is redirected; every other database path resolves
                    // as usual.
                    override fun getDatabasePath(name: String): File =
                        if (name == BRIDGE_DB_NAME) preparedMenu else super.getDatabasePath(name)
                }
                // MenuBackup.restore receives the prepared database and the isolated context, so
                // the live files are untouched until commit.
                MenuBackup.restore(isolated, prepared)
                // Checkpointing leaves no WAL beside the prepared files, because only the main
                // files are passed to commit.
                checkpoint(prepared)
                checkpoint(preparedMenu)
                // preparedMenu is passed as null when no bridge was produced.
                transaction.commit(listOf(prepared, preparedMenu.takeIf(File::exists)))
                // pending is deleted only after commit; a failed delete throws into the catch,
                // which then checks for a journal.
                if (!pending.delete()) error("Check failed.")
                if (fiscalPending.exists() && !fiscalPending.delete()) error("Check failed.")
                // finish runs after the pending file and marker are gone, the same order as the
                // COMMITTED branch.
                transaction.finish()
            } catch (_: Exception) {
                // Recovery is required while a journal or its backup remains.
                val journal = File(context.filesDir, "restore-transaction/journal")
                // The pending file is not deleted on this path, so it remains for a later call.
                recoveryRequired = journal.exists() ||
                    File("${journal.path}.bak").exists()
                restoreBlockedReason =
                    "تعذر إكمال الاستعادة؛ النسخة المطلوبة وملفات الرجوع محفوظة. لم تُحذف بياناتك السابقة."
            }
        }

        /**
         * Missing files are ignored; a blocked TRUNCATE checkpoint fails with
         * IllegalArgumentException.
         */
        private fun checkpoint(database: File) {
            if (!database.exists()) return
            SQLiteDatabase.openDatabase(
                database.path,
                null,
                SQLiteDatabase.OPEN_READWRITE
            ).use { connection ->
                connection.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { result ->
                    require(result.moveToFirst() && result.getInt(0) == 0)
                }
            }
        }

        /**
         * Readable anywhere but set only by applyPendingRestore.
         */
        var recoveryRequired = false
            private set
        /**
         * Null when the last applyPendingRestore call hit no blocking condition, or when nothing
         * was done.
         */
        var restoreBlockedReason: String? = null
            private set
    }
}

/**
 * Swaps prepared files in over the live targets so that a crash at any point can be resolved at the
 * next start. commit keeps a rollback copy of every target and writes the journal (PREPARED, then
 * COMMITTED); recover rolls back an unfinished commit and reports a finished one; finish removes the
 * journal and the rollback copies. The journal is replaced through journal.bak, so one of the two
 * always holds the last state.
 */
class RestoreTransaction(private val directory: File, private val targets: List<File>) {
    enum class Recovery { NOTHING, COMMITTED, ROLLED_BACK }

    private val journal = File(directory, "journal")
    private val journalBackup = File(directory, "journal.bak")

    private fun rollback(index: Int) = File(directory, "rollback-$index")

    private fun sidecars(file: File) = listOf(file, File("${file.path}-wal"), File("${file.path}-shm"))

    private fun writeState(state: String) {
        directory.mkdirs()
        if (journal.exists()) check(journal.renameTo(journalBackup.also { it.delete() }))
        val temporary = File(directory, "journal.tmp")
        temporary.writeText(state + "\n" + targets.indices.joinToString("\n") { "$it=${targets[it].exists()}" })
        check(temporary.renameTo(journal))
        journalBackup.delete()
    }

    private fun readState(): List<String>? =
        (journal.takeIf(File::exists) ?: journalBackup.takeIf(File::exists))?.readLines()

    // Each replacement stands for the target at the same index; null removes that target.
    fun commit(replacements: List<File?>) {
        require(replacements.size == targets.size)
        directory.mkdirs()
        targets.forEachIndexed { index, target ->
            if (target.exists()) target.copyTo(rollback(index), overwrite = true)
        }
        writeState("PREPARED")
        targets.forEachIndexed { index, target ->
            sidecars(target).forEach { if (it.exists()) check(it.delete()) }
            replacements[index]?.let { source ->
                val incoming = File("${target.path}.restore")
                source.copyTo(incoming, overwrite = true)
                check(incoming.renameTo(target))
            }
        }
        writeState("COMMITTED")
    }

    fun recover(): Recovery {
        val state = readState() ?: return Recovery.NOTHING
        if (state.firstOrNull() == "COMMITTED") return Recovery.COMMITTED
        // An unfinished commit: every target goes back to what it was before it began.
        state.drop(1).forEach { line ->
            val index = line.substringBefore('=').toInt()
            val target = targets[index]
            sidecars(target).forEach { if (it.exists()) check(it.delete()) }
            if (line.substringAfter('=') == "true") rollback(index).copyTo(target, overwrite = true)
        }
        finish()
        return Recovery.ROLLED_BACK
    }

    fun finish() {
        targets.indices.forEach { rollback(it).delete() }
        check(!journal.exists() || journal.delete())
        check(!journalBackup.exists() || journalBackup.delete())
    }
}
