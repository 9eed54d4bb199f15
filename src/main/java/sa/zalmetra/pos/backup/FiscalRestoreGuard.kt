/*
 * Opens a restore candidate database read-only and throws when it already holds fiscal data. That
 * data is any allocation, closing or fiscal document row, a non-NORMAL fiscal config, or a
 * non-NORMAL invoice.
 */
package sa.zalmetra.pos.backup

import android.database.sqlite.SQLiteDatabase
import java.io.File

internal object FiscalRestoreGuard {
    const val MESSAGE =
        "لا يمكن استبدال قاعدة بيانات ضريبية أو استرجاعها بالمسار العادي؛ " +
            "يلزم مسار استرداد يحافظ على وحدة الإصدار والمستندات والتسلسل"

    // Rejects an ordinary restore of a database that already holds fiscal data.
    fun requireOrdinary(file: File) {
        // A missing file holds no data, so it passes the check.
        if (!file.exists()) return
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            fun has(sql: String) = db.rawQuery(sql, null).use { cursor -> cursor.moveToFirst() }
            // && binds tighter than ||, so each table lookup gates its row query and an absent
            // table counts as ordinary; the first hit stops evaluation.
            val fiscalPresent =
                has("SELECT 1 FROM sqlite_master WHERE type='table' AND name='receivable_allocations'") &&
                    has("SELECT 1 FROM receivable_allocations LIMIT 1") ||
                    has("SELECT 1 FROM sqlite_master WHERE type='table' AND name='operational_closings'") &&
                    has("SELECT 1 FROM operational_closings LIMIT 1") ||
                    has("SELECT 1 FROM sqlite_master WHERE type='table' AND name='fiscal_documents'") &&
                    has("SELECT 1 FROM fiscal_documents LIMIT 1") ||
                    has("SELECT 1 FROM sqlite_master WHERE type='table' AND name='fiscal_config'") &&
                    has("SELECT 1 FROM fiscal_config WHERE activeMode<>'NORMAL' OR minimumMode<>'NORMAL'") ||
                    db.rawQuery("PRAGMA table_info(sales_invoices)", null).use { info ->
                        var present = false
                        // Column 1 of table_info is the column name; an absent table yields no
                        // rows, so present stays false.
                        while (info.moveToNext()) if (info.getString(1) == "fiscalMode") present = true
                        present
                    } && has("SELECT 1 FROM sales_invoices WHERE fiscalMode<>'NORMAL' LIMIT 1")
            // check throws IllegalStateException with MESSAGE, and use closes the database as it
            // propagates.
            check(!fiscalPresent) { MESSAGE }
        }
    }
}
