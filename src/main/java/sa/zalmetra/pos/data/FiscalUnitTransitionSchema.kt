/*
 * Creates the fiscal_unit_transitions table in raw SQL and guards it with SQLite triggers that
 * make rows append-only and validate each insert. create must run before protect, because protect
 * does nothing while the table is absent. ALLOWED_CONFIG_CHANGE is a condition for fiscal_config
 * update triggers. It allows a unit switch only when a transition row already records it and the
 * seller fields stay fixed. The mode must either stay in PHASE_TWO or move entirely from PHASE_ONE
 * to PHASE_TWO.
 */
package sa.zalmetra.pos.data

import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteDatabase

object FiscalUnitTransitionSchema {
    fun create(db: SupportSQLiteDatabase) {
        // Column names, types and NOT NULL flags mirror FiscalUnitTransitionEntity field for
        // field.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `fiscal_unit_transitions` (" +
                "`id` TEXT NOT NULL, `oldUnitId` TEXT NOT NULL, `newUnitId` TEXT NOT NULL, " +
                "`oldLastNumber` INTEGER NOT NULL, `oldUnreported` INTEGER NOT NULL, " +
                "`reason` TEXT NOT NULL, `userId` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, " +
                "PRIMARY KEY(`id`))"
        )
        // Index names follow Room's index_<table>_<column> form and match the entity's two unique
        // indexes.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_unit_transitions_oldUnitId` ON `fiscal_unit_transitions` (`oldUnitId`)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_unit_transitions_newUnitId` ON `fiscal_unit_transitions` (`newUnitId`)")
    }

    // Installs append-only and validation triggers, but only once the table exists.
    fun protect(db: SupportSQLiteDatabase) {
        // moveToFirst is true only when sqlite_master lists the table, so a missing table makes
        // protect return without creating triggers.
        val has = db.query("SELECT 1 FROM sqlite_master WHERE type='table' AND name='fiscal_unit_transitions'").use(Cursor::moveToFirst)
        if (!has) return
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_unit_transition_update BEFORE UPDATE ON fiscal_unit_transitions BEGIN SELECT RAISE(ABORT,'Unit transitions are append-only'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_unit_transition_delete BEFORE DELETE ON fiscal_unit_transitions BEGIN SELECT RAISE(ABORT,'Unit transitions are append-only'); END")
        // Removes any trigger named fiscal_unit_transition_insert so that only the _v2 rule below
        // checks inserts.
        db.execSQL("DROP TRIGGER IF EXISTS fiscal_unit_transition_insert")
        // Rejects an insert in four cases: the unit maps to itself, the new unit already has
        // fiscal documents, the new unit was already retired, or the old unit is not the device's
        // unit in PHASE_ONE or PHASE_TWO. For example, after A to B, inserting B to A fails
        // because A already appears as an oldUnitId.
        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS fiscal_unit_transition_insert_v2 " +
                "BEFORE INSERT ON fiscal_unit_transitions " +
                "WHEN NEW.oldUnitId=NEW.newUnitId " +
                "OR EXISTS(SELECT 1 FROM fiscal_documents WHERE unitId=NEW.newUnitId) " +
                "OR EXISTS(SELECT 1 FROM fiscal_unit_transitions WHERE oldUnitId=NEW.newUnitId) " +
                "OR NOT EXISTS(SELECT 1 FROM fiscal_config WHERE id='device' AND unitId=NEW.oldUnitId AND activeMode IN ('PHASE_ONE','PHASE_TWO')) " +
                "BEGIN SELECT RAISE(ABORT,'Invalid unit transition'); END"
        )
    }

    // SQL condition under which a fiscal_config update that switches to a recorded new unit is allowed.
    const val ALLOWED_CONFIG_CHANGE =
        "(NEW.id=OLD.id AND NEW.sellerName=OLD.sellerName AND NEW.vatNumber=OLD.vatNumber " +
            "AND NEW.address=OLD.address AND NEW.sellerIdentifier=OLD.sellerIdentifier " +
            "AND NEW.eligibilityConfirmed=OLD.eligibilityConfirmed " +
            "AND NEW.unitId<>OLD.unitId " +
            "AND EXISTS(SELECT 1 FROM fiscal_unit_transitions t WHERE t.oldUnitId=OLD.unitId AND t.newUnitId=NEW.unitId) " +
            "AND NOT EXISTS(SELECT 1 FROM fiscal_documents WHERE unitId=NEW.unitId) " +
            "AND ((OLD.activeMode='PHASE_TWO' AND NEW.activeMode=OLD.activeMode " +
            "AND NEW.requestedMode=OLD.requestedMode AND NEW.minimumMode=OLD.minimumMode) " +
            "OR (OLD.activeMode='PHASE_ONE' AND NEW.activeMode='PHASE_TWO' " +
            "AND NEW.minimumMode='PHASE_TWO' AND NEW.requestedMode='PHASE_TWO')))"
}
