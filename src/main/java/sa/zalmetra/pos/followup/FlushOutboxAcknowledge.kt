/*
 * Hands the pending entries and sales flag to the ledger's acknowledge step.
 */
package sa.zalmetra.pos.followup

import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONArray

private suspend fun flushOutboxAcknowledge(sql: SupportSQLiteDatabase, sales: Boolean, pending: JSONArray) {
    WorkspaceLedger.acknowledge(sql, sales, pending)
}
