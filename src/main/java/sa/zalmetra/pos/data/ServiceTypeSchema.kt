/*
 * Guards saved service labels at the SQLite level: a Room callback installs a trigger that aborts
 * any update changing sales_invoices.serviceLabel.
 */
package sa.zalmetra.pos.data

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

object ServiceTypeSchema {
    val callback = object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) = install(db)
        // Running on every open, with IF NOT EXISTS in the statement, lets an existing database
        // gain the trigger once the column appears, and later opens change nothing.
        override fun onOpen(db: SupportSQLiteDatabase) = install(db)
    }

    // Once sales_invoices has a serviceLabel column, a trigger keeps saved labels from being changed.
    fun install(db: SupportSQLiteDatabase) {
        val hasServiceLabel = db.query("PRAGMA table_info(sales_invoices)").use { cursor ->
            var found = false
            while (cursor.moveToNext()) {
                if (cursor.getString(1) == "serviceLabel") found = true
            }
            found
        }
        if (!hasServiceLabel) return

        db.execSQL(
            "CREATE TRIGGER IF NOT EXISTS sales_service_label_immutable BEFORE UPDATE OF serviceLabel ON sales_invoices WHEN NEW.serviceLabel <> OLD.serviceLabel BEGIN SELECT RAISE(ABORT, 'Saved service label is immutable'); END"
        )
    }
}
