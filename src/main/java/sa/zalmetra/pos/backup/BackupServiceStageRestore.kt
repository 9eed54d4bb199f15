/*
 * Copies the database into the pending slot after the fiscal check, then records its SHA-256 for
 * fiscal restores or deletes any stale proof; a failed copy or proof leaves neither behind.
 */
package sa.zalmetra.pos.backup

import java.io.File
import sa.zalmetra.pos.data.FiscalModeRepository

private suspend fun BackupService.stageRestore(db: File?, pending: File, fiscal: Boolean) {
    FiscalModeRepository(database).requireDestructiveResetAllowed()
    val proof = File(context.filesDir, "pending-restore.fiscal")
    try {
        db!!.copyTo(pending, overwrite = true)
        if (fiscal) proof.writeText(BackupService.sha256(pending)) else proof.delete()
    } catch (error: Throwable) {
        // A pending file this staging began to write is removed with its marker.
        pending.delete()
        proof.delete()
        throw error
    }
}
