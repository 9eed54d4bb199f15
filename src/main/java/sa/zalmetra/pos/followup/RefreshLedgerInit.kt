/*
 * Reinitializes the workspace ledger on a given database and branch using the activation request.
 */
package sa.zalmetra.pos.followup

import androidx.sqlite.db.SupportSQLiteDatabase

private suspend fun refreshLedgerInit(sql: SupportSQLiteDatabase, branch: String, workspace: CustomerWorkspace) {
    WorkspaceLedger.initialize(sql, branch, workspace.app.activation.request)
}
