/*
 * Creates the closing archive table and seals it with SQLite triggers. Archived rows, and the
 * cash_shifts rows they reference, then cannot be updated, deleted or re-inserted.
 */
package sa.zalmetra.pos.fiscal

import androidx.sqlite.db.SupportSQLiteDatabase

object ClosingArchiveSchema {
    fun create(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE operational_closings (shiftId TEXT NOT NULL PRIMARY KEY, requestKey TEXT NOT NULL, createdAtUtc INTEGER NOT NULL, createdBy TEXT NOT NULL, snapshotJson TEXT NOT NULL)")
        protect(db)
    }

    /**
     * Every statement uses IF NOT EXISTS, so repeated calls add nothing; cash_shifts must already
     * exist before this runs.
     */
    fun protect(db: SupportSQLiteDatabase) {
        listOf("UPDATE","DELETE").forEach { op ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS closing_seal_$op BEFORE $op ON operational_closings BEGIN SELECT RAISE(ABORT,'Immutable closing snapshot'); END")
        }
        // Rejects inserting an existing shiftId under any conflict clause, so INSERT OR REPLACE
        // cannot swap a sealed snapshot.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS closing_seal_replace BEFORE INSERT ON operational_closings WHEN EXISTS(SELECT 1 FROM operational_closings WHERE shiftId=NEW.shiftId) BEGIN SELECT RAISE(ABORT,'Closing snapshot cannot be replaced'); END")
        // A shift is frozen only once its id appears in the archive; unarchived shifts stay
        // editable.
        listOf("UPDATE","DELETE").forEach { op ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS closing_shift_$op BEFORE $op ON cash_shifts WHEN EXISTS(SELECT 1 FROM operational_closings WHERE shiftId=OLD.id) BEGIN SELECT RAISE(ABORT,'Archived shift cannot change'); END")
        }
        db.execSQL("CREATE TRIGGER IF NOT EXISTS closing_shift_replace BEFORE INSERT ON cash_shifts WHEN EXISTS(SELECT 1 FROM operational_closings WHERE shiftId=NEW.id) BEGIN SELECT RAISE(ABORT,'Archived shift cannot be replaced'); END")
    }
}
