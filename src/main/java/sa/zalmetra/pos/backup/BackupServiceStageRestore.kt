/*
 * Copies the database into the pending slot after the fiscal check, then records its SHA-256 for
 * fiscal restores or deletes any stale proof.
 */
package sa.zalmetra.pos.backup

import java.io.File
import sa.zalmetra.pos.data.FiscalModeRepository

private suspend fun BackupService.stageRestore(db: File?, pending: File, fiscal: Boolean) {
    FiscalModeRepository(database).requireDestructiveResetAllowed()
    db!!.copyTo(pending, overwrite = true)
    val proof = File(context.filesDir, "pending-restore.fiscal")
    if (fiscal) proof.writeText(BackupService.sha256(pending)) else proof.delete()
}
