/*
 * Creates the archive tables for fiscal documents, their lines and their effects, then calls
 * protect to seal them with triggers so that rows can only be appended. protect can also run alone
 * on an existing database, because each trigger it makes uses IF NOT EXISTS. A writer must insert
 * a document's lines and effects before the document row, within one transaction. Once any
 * document exists, fiscal_config can change only along a recorded unit transition.
 */
package sa.zalmetra.pos.fiscal

import androidx.sqlite.db.SupportSQLiteDatabase

object FiscalSchema {

    /**
     * Needs an empty schema, because these CREATE statements have no IF NOT EXISTS. fiscal_config
     * must already exist, because protect puts triggers on it.
     */
    fun create(db: SupportSQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE fiscal_documents (
            id TEXT NOT NULL PRIMARY KEY, operationKey TEXT NOT NULL, requestHash TEXT NOT NULL,
            number INTEGER NOT NULL, kind TEXT NOT NULL, subtype TEXT NOT NULL, originalId TEXT,
            unitId TEXT NOT NULL, issuedAtUtc INTEGER NOT NULL, supplyDate TEXT NOT NULL,
            sellerJson TEXT NOT NULL, buyerJson TEXT NOT NULL, netMinor INTEGER NOT NULL, taxMinor INTEGER NOT NULL,
            totalMinor INTEGER NOT NULL, roundingMinor INTEGER NOT NULL, payableMinor INTEGER NOT NULL,
            reason TEXT NOT NULL, createdBy TEXT NOT NULL, shiftId TEXT NOT NULL, currency TEXT NOT NULL,
            taxCurrency TEXT NOT NULL, calculationVersion TEXT NOT NULL, snapshotVersion INTEGER NOT NULL,
            mode TEXT NOT NULL, lifecycle TEXT NOT NULL, phaseTwoJson TEXT NOT NULL, taxBreakdownJson TEXT NOT NULL)"""
        )
        // Together with the primary key, these two unique keys are the collisions that the replace
        // trigger in protect checks for.
        db.execSQL("CREATE UNIQUE INDEX index_fiscal_documents_operationKey ON fiscal_documents(operationKey)")
        db.execSQL("CREATE UNIQUE INDEX index_fiscal_documents_unitId_number ON fiscal_documents(unitId,number)")
        db.execSQL("CREATE INDEX index_fiscal_documents_originalId ON fiscal_documents(originalId)")
        // The foreign key is deferred, so where foreign keys are enforced it is checked at commit.
        // This lets a line be inserted before its document, which the append trigger requires.
        db.execSQL(
            """CREATE TABLE fiscal_lines (
            id TEXT NOT NULL PRIMARY KEY, documentId TEXT NOT NULL, ordinal INTEGER NOT NULL, originalLineId TEXT,
            productId TEXT NOT NULL, nameAr TEXT NOT NULL, nameEn TEXT NOT NULL, unitCode TEXT NOT NULL,
            quantityMilli INTEGER NOT NULL, stockQuantityMilli INTEGER NOT NULL, netUnitPrice TEXT NOT NULL,
            category TEXT NOT NULL, rateBasisPoints INTEGER, reasonCode TEXT NOT NULL, reason TEXT NOT NULL,
            lineAllowanceMinor INTEGER NOT NULL, lineNetMinor INTEGER NOT NULL, lineVatMinor INTEGER NOT NULL,
            documentAllowanceMinor INTEGER NOT NULL, taxableMinor INTEGER NOT NULL, costMinor INTEGER NOT NULL,
            inputUnitPrice TEXT NOT NULL, priceIncludesVat INTEGER NOT NULL,
            FOREIGN KEY(documentId) REFERENCES fiscal_documents(id) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)"""
        )
        db.execSQL("CREATE INDEX index_fiscal_lines_documentId ON fiscal_lines(documentId)")
        db.execSQL("CREATE INDEX index_fiscal_lines_originalLineId ON fiscal_lines(originalLineId)")
        // Uses the same deferred key as fiscal_lines, for the same insert order.
        db.execSQL(
            """CREATE TABLE fiscal_effects (id TEXT NOT NULL PRIMARY KEY, documentId TEXT NOT NULL,
            kind TEXT NOT NULL, targetId TEXT NOT NULL, amount INTEGER NOT NULL,
            FOREIGN KEY(documentId) REFERENCES fiscal_documents(id) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)"""
        )
        db.execSQL("CREATE INDEX index_fiscal_effects_documentId ON fiscal_effects(documentId)")
        protect(db)
    }

    fun protect(db: SupportSQLiteDatabase) {
        for (table in listOf("fiscal_documents", "fiscal_lines", "fiscal_effects")) {
            // Every UPDATE or DELETE on an archive table aborts, with no condition.
            for (op in listOf("UPDATE", "DELETE")) db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS seal_${table}_$op " +
                    "BEFORE $op ON $table BEGIN SELECT RAISE(ABORT,'Immutable fiscal archive'); END"
            )
            // For example, a new document that reuses an existing unitId and number is rejected,
            // as is one that reuses an operationKey.
            val duplicate = if (table == "fiscal_documents") {
                "id=NEW.id OR operationKey=NEW.operationKey OR (unitId=NEW.unitId AND number=NEW.number)"
            } else {
                "id=NEW.id"
            }
            // Fires before SQLite's own conflict handling, so INSERT OR REPLACE aborts and cannot
            // rewrite a sealed row.
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS seal_${table}_replace BEFORE INSERT ON $table " +
                    "WHEN EXISTS(SELECT 1 FROM $table WHERE $duplicate) " +
                    "BEGIN SELECT RAISE(ABORT,'Fiscal archive cannot be replaced'); END"
            )
            // Once the parent document row exists, its lines and effects can no longer grow, so
            // inserting the document seals them.
            if (table != "fiscal_documents") db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS seal_${table}_append BEFORE INSERT ON $table " +
                    "WHEN EXISTS(SELECT 1 FROM fiscal_documents WHERE id=NEW.documentId) " +
                    "BEGIN SELECT RAISE(ABORT,'Fiscal archive already sealed'); END"
            )
        }
        // Whether this table exists decides which update rule fiscal_config gets.
        val transitionsReady = db.query(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name='fiscal_unit_transitions'"
        ).use { it.moveToFirst() }
        // Without the transitions table, any change to fiscal_config aborts once a document
        // exists. With it, INSERT and DELETE stay blocked and UPDATE moves to the conditional
        // trigger below.
        for (op in listOf("UPDATE", "DELETE", "INSERT")) {
            if (op == "UPDATE" && transitionsReady) continue
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS fiscal_archive_config_$op " +
                    "BEFORE $op ON fiscal_config " +
                    "WHEN EXISTS(SELECT 1 FROM fiscal_documents) " +
                    "BEGIN SELECT RAISE(ABORT,'Fiscal unit transition required'); END"
            )
        }
        if (transitionsReady) {
            // IF NOT EXISTS keeps an existing trigger's body, so these older update triggers are
            // dropped to keep them from blocking the conditional rule.
            db.execSQL("DROP TRIGGER IF EXISTS fiscal_archive_config_UPDATE")
            db.execSQL("DROP TRIGGER IF EXISTS fiscal_archive_config_update_v2")
            // Example: with documents present, moving unitId from A to B passes only if a
            // transition row (A, B) exists, no document uses B yet, the identity columns are
            // unchanged and the modes match one branch. Changing sellerName alone aborts. With no
            // documents, every update passes.
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS fiscal_archive_config_update_v3 " +
                    "BEFORE UPDATE ON fiscal_config " +
                    "WHEN EXISTS(SELECT 1 FROM fiscal_documents) " +
                    "AND NOT (" +
                    // Only a unit change passes: identity fields untouched, new unit mapped and still unused.
                    "NEW.id=OLD.id AND NEW.sellerName=OLD.sellerName AND " +
                    "NEW.vatNumber=OLD.vatNumber AND NEW.address=OLD.address AND " +
                    "NEW.sellerIdentifier=OLD.sellerIdentifier AND " +
                    "NEW.eligibilityConfirmed=OLD.eligibilityConfirmed AND NEW.unitId<>OLD.unitId AND " +
                    "EXISTS(SELECT 1 FROM fiscal_unit_transitions t " +
                    "WHERE t.oldUnitId=OLD.unitId AND t.newUnitId=NEW.unitId) AND " +
                    "NOT EXISTS(SELECT 1 FROM fiscal_documents WHERE unitId=NEW.unitId) AND " +
                    "(" +
                    // Under Phase Two the modes stay unchanged.
                    "(OLD.activeMode='PHASE_TWO' AND NEW.activeMode=OLD.activeMode AND " +
                    "NEW.requestedMode=OLD.requestedMode AND NEW.minimumMode=OLD.minimumMode)" +
                    " OR " +
                    // Under Phase One all modes move to Phase Two.
                    "(OLD.activeMode='PHASE_ONE' AND NEW.activeMode='PHASE_TWO' AND " +
                    "NEW.minimumMode='PHASE_TWO' AND NEW.requestedMode='PHASE_TWO')" +
                    ")" +
                    ") BEGIN SELECT RAISE(ABORT,'Fiscal unit transition required'); END"
            )
        }
    }
}
