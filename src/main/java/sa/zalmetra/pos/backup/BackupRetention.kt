/*
 * Returns the verified backups in one folder that fall beyond the newest KEEP, newest first; five
 * such records yield the two oldest.
 */
package sa.zalmetra.pos.backup

object BackupRetention {
    const val KEEP = 3
    fun obsolete(records: List<ManagedBackup>, folder: String): List<ManagedBackup> =
        records
            .filter { it.folder == folder && it.uri.isNotBlank() && it.verifiedAt > 0 }
            .distinctBy { it.uri }
            .sortedWith(compareByDescending<ManagedBackup> { it.verifiedAt }.thenByDescending { it.uri })
            .drop(KEEP)
}
