/*
 * Creates the shift variance settlement table with its unique indexes and installs SQLite triggers
 * that freeze a settlement once its row exists. The freeze also covers the settlement's voucher,
 * its cash shift and its account entries. create builds everything, while callback reinstalls only
 * the triggers on every create and open. Every statement uses IF NOT EXISTS, so running it again
 * changes nothing.
 */
package sa.zalmetra.pos.data

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

object ShiftVarianceSchema {
    /**
     * The vouchers, cash_shifts and account_entries tables must already exist, because SQLite
     * refuses to create a trigger on a missing table.
     */
    fun create(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS shift_variance_settlements (id TEXT NOT NULL,shiftId TEXT NOT NULL,channel TEXT NOT NULL,differenceMinor INTEGER NOT NULL,treatment TEXT NOT NULL,accountId TEXT NOT NULL,voucherId TEXT NOT NULL,voucherNumber TEXT NOT NULL,approvedBy TEXT NOT NULL,approvedAtUtc INTEGER NOT NULL,reason TEXT NOT NULL,PRIMARY KEY(id))")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_shift_variance_settlements_voucherId ON shift_variance_settlements(voucherId)")
        // This allows at most one settlement per shift and channel, and the voucherId index above
        // stops one voucher from settling two variances.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_shift_variance_settlements_shiftId_channel ON shift_variance_settlements(shiftId,channel)")
        protect(db); protectReferences(db)
    }
    /**
     * Each trigger uses RAISE(ABORT), which fails the whole statement and leaves the row as it
     * was.
     */
    fun protect(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_no_update BEFORE UPDATE ON shift_variance_settlements BEGIN SELECT RAISE(ABORT,'Variance settlement is immutable'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_no_delete BEFORE DELETE ON shift_variance_settlements BEGIN SELECT RAISE(ABORT,'Variance settlement is immutable'); END")
        // This rejects any insert that reuses an existing id, so an INSERT OR REPLACE cannot
        // overwrite a settlement by removing and re-adding it.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_no_replace BEFORE INSERT ON shift_variance_settlements WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE id=NEW.id) BEGIN SELECT RAISE(ABORT,'Variance already settled'); END")
        // These guards apply only once a settlement names the row. The voucher and its entries
        // must therefore be written, and the shift finished, before the settlement is inserted,
        // because after that they cannot change.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_voucher_update BEFORE UPDATE ON vouchers WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE voucherId=OLD.id) BEGIN SELECT RAISE(ABORT,'Settlement voucher is immutable'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_voucher_delete BEFORE DELETE ON vouchers WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE voucherId=OLD.id) BEGIN SELECT RAISE(ABORT,'Settlement voucher is immutable'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_shift_update BEFORE UPDATE ON cash_shifts WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE shiftId=OLD.id) BEGIN SELECT RAISE(ABORT,'Settled closing is immutable'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_shift_delete BEFORE DELETE ON cash_shifts WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE shiftId=OLD.id) BEGIN SELECT RAISE(ABORT,'Settled closing is immutable'); END")
    }
    private fun protectReferences(db: SupportSQLiteDatabase) {
        // This covers the insert path: a replacing insert of a voucher or shift that a settlement
        // references is aborted before the existing row can be removed.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_voucher_replace BEFORE INSERT ON vouchers WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE voucherId=NEW.id) BEGIN SELECT RAISE(ABORT,'Settlement voucher is immutable'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_shift_replace BEFORE INSERT ON cash_shifts WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE shiftId=NEW.id) BEGIN SELECT RAISE(ABORT,'Settled closing is immutable'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_entry_update BEFORE UPDATE ON account_entries WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE voucherId=OLD.referenceId) BEGIN SELECT RAISE(ABORT,'Settlement entry is immutable'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_entry_delete BEFORE DELETE ON account_entries WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE voucherId=OLD.referenceId) BEGIN SELECT RAISE(ABORT,'Settlement entry is immutable'); END")
        // This blocks two cases: a new entry whose referenceId is a settlement voucher, and a new
        // entry whose id matches an existing entry of a settlement voucher. For example, with
        // settlement voucherId V, an entry with referenceId V fails even when its id is new.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS shift_variance_entry_replace BEFORE INSERT ON account_entries WHEN EXISTS(SELECT 1 FROM shift_variance_settlements WHERE voucherId=NEW.referenceId) OR EXISTS(SELECT 1 FROM account_entries e JOIN shift_variance_settlements v ON v.voucherId=e.referenceId WHERE e.id=NEW.id) BEGIN SELECT RAISE(ABORT,'Settlement entry is immutable'); END")
    }
    /**
     * Register this with the Room builder so the triggers exist after a fresh create and are
     * reinstalled on each open.
     */
    val callback = object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) { protect(db); protectReferences(db) }
        override fun onOpen(db: SupportSQLiteDatabase) { protect(db); protectReferences(db) }
    }
}
