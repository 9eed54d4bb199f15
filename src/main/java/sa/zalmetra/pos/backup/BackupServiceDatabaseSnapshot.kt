/*
 * Copies the main database and any "-wal" file beside it, and returns the WAL copy or null.
 */
package sa.zalmetra.pos.backup

import java.io.File
import sa.zalmetra.shared.tr

private suspend fun BackupService.copyDatabaseSnapshot(databaseFile: File): File? {
        val database=context.getDatabasePath("smco-pos.db")
        require(database.exists()){tr("ملف قاعدة البيانات غير موجود")}
        // copyTo without overwrite throws if the target already exists.
        database.copyTo(databaseFile)
        return File("${database.path}-wal").takeIf(File::exists)?.copyTo(File("${databaseFile.path}-wal"))
    }
