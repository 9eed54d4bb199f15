/*
 * Keeps a trial sales counter from going backwards when a pending database file replaces the live
 * one. preserve reads a count from each file through read, keeps the larger, and stores it as the
 * TRIAL:SALES sequence row in the pending file, opening the live file only read-only.
 */
package sa.zalmetra.pos.licensing

import android.database.sqlite.SQLiteDatabase
import java.io.File

object TrialRestoreGuard {
    private fun exists(db: SQLiteDatabase, table: String): Boolean =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table)).use { it.moveToFirst() }

    // Uses the stored trial sequence when present, otherwise the number of sales invoices.
    private fun read(db: SQLiteDatabase): Long {
        if (exists(db, "number_sequences")) {
            // A negative stored value is read as zero, and a missing row falls through to counting
            // sales invoices.
            val seeded = db.rawQuery("SELECT lastNumber FROM number_sequences WHERE id=?", arrayOf("TRIAL:SALES")).use { c ->
                if (c.moveToFirst()) c.getLong(0).coerceAtLeast(0L) else null
            }
            if (seeded != null) return seeded
        }
        return if (exists(db, "sales_invoices"))
            db.rawQuery("SELECT COUNT(*) FROM sales_invoices", null).use { c -> c.moveToFirst(); c.getLong(0) }
        else 0L
    }

    fun preserve(live: File, pending: File) {
        val liveValue = if (live.exists()) SQLiteDatabase.openDatabase(live.path, null, SQLiteDatabase.OPEN_READONLY).use(::read) else 0L
        SQLiteDatabase.openDatabase(pending.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            val value = maxOf(liveValue, read(db))
            db.beginTransaction()
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS number_sequences (id TEXT NOT NULL PRIMARY KEY,lastNumber INTEGER NOT NULL)")
                // The insert only creates the row when it is absent and the update only raises it,
                // so an existing higher value is never lowered; both run in one transaction.
                db.execSQL("INSERT OR IGNORE INTO number_sequences(id,lastNumber) VALUES(?,?)", arrayOf<Any>("TRIAL:SALES", value))
                db.execSQL("UPDATE number_sequences SET lastNumber=? WHERE id=? AND lastNumber<?", arrayOf<Any>(value, "TRIAL:SALES", value))
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
    }
}
