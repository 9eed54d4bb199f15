/*
 * Creates the fiscal_corrections table by hand and guards it with SQLite triggers. Call create
 * first; protect quietly skips its work while the table is missing, so it can run in any order.
 * After protect, rows can't be changed or deleted. An insert passes only if it extends a valid
 * chain of corrections.
 */
package sa.zalmetra.pos.fiscal

import androidx.sqlite.db.SupportSQLiteDatabase

object FiscalCorrectionSchema {
    /**
     * Spliced verbatim into the trigger's IN list, so every entry must already be a quoted SQL
     * literal, separated by commas.
     */
    const val CATEGORIES_REPLACEABLE = "'TECHNICAL'"

    /**
     * Mirrors the Room entity's columns and indices, and IF NOT EXISTS makes repeated calls
     * harmless.
     */
    fun create(db: SupportSQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS `fiscal_corrections` (`id` TEXT NOT NULL, `saleId` TEXT NOT NULL, `rootDocumentId` TEXT NOT NULL, `rejectedDocumentId` TEXT NOT NULL, `replacementDocumentId` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `category` TEXT NOT NULL, `reason` TEXT NOT NULL, `authorityIssuesJson` TEXT NOT NULL, `changedFieldsJson` TEXT NOT NULL, `userId` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`id`))""",
        )
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_corrections_rejectedDocumentId` ON `fiscal_corrections` (`rejectedDocumentId`)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_corrections_replacementDocumentId` ON `fiscal_corrections` (`replacementDocumentId`)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_corrections_rootDocumentId_attempt` ON `fiscal_corrections` (`rootDocumentId`, `attempt`)")
    }

    fun protect(db: SupportSQLiteDatabase) {
        // An empty result means the table is absent, and the method returns before creating any
        // trigger.
        val exists = db.query("SELECT 1 FROM sqlite_master WHERE type='table' AND name='fiscal_corrections'").use { it.moveToFirst() }
        if (!exists) {
            return
        }
        // These two triggers abort every UPDATE and DELETE, so each row stays as first written.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_correction_update BEFORE UPDATE ON fiscal_corrections BEGIN SELECT RAISE(ABORT,'Fiscal corrections are append-only'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_correction_delete BEFORE DELETE ON fiscal_corrections BEGIN SELECT RAISE(ABORT,'Fiscal corrections are append-only'); END")
        // Removes the older insert trigger so only the _v2 rules below apply.
        db.execSQL("DROP TRIGGER IF EXISTS fiscal_correction_insert")
        // Rejects the insert unless all of these hold: the rejected document's latest transmission
        // event has state REJECTED (no events counts as empty, which fails); the replacement
        // document has operationKey 'CORRECT:' plus the rejected id; and attempt and root continue
        // the chain. For example, replacing A gives attempt 1 and root A; if that replacement B is
        // later rejected, the next row has B as rejected, attempt 2 and root A.
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS fiscal_correction_insert_v2 BEFORE INSERT ON fiscal_corrections " +
                "WHEN COALESCE((SELECT e.state FROM fiscal_transmission_events e " +
                "WHERE e.documentId=NEW.rejectedDocumentId ORDER BY e.ordinal DESC LIMIT 1),'')<>'REJECTED' " +
                "OR NOT EXISTS(SELECT 1 FROM fiscal_documents d WHERE d.id=NEW.replacementDocumentId AND d.operationKey='CORRECT:'||NEW.rejectedDocumentId) " +
                "OR NEW.attempt<>COALESCE((SELECT c.attempt FROM fiscal_corrections c WHERE c.replacementDocumentId=NEW.rejectedDocumentId),0)+1 " +
                "OR NEW.rootDocumentId<>COALESCE((SELECT c.rootDocumentId FROM fiscal_corrections c WHERE c.replacementDocumentId=NEW.rejectedDocumentId),NEW.rejectedDocumentId) " +
                "OR NEW.category NOT IN ($CATEGORIES_REPLACEABLE) " +
                "BEGIN SELECT RAISE(ABORT,'Invalid fiscal correction'); END",
        )
    }
}
