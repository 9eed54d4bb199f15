/*
 * Seeds the workspace ledger on the writable database with the result's branch and the activation
 * request.
 */
package sa.zalmetra.pos.followup

import org.json.JSONObject

private suspend fun finishLedgerInit(workspace: CustomerWorkspace, result: JSONObject) {
    WorkspaceLedger.initialize(
        workspace.app.database.openHelper.writableDatabase,
        result.getString("branch"),
        workspace.app.activation.request
    )
}
