/*
 * Creates the purchase-return tables and guards them with SQLite triggers. create builds both
 * tables and their indexes, then installs the triggers. The Room callback installs the triggers
 * again on every create and open. The triggers make return rows append-only and stop plain inserts
 * from overwriting existing keys. Once a return points at the original invoice, its lines, the
 * receipt voucher or that voucher's ledger entries, those rows are frozen. Every statement uses IF
 * NOT EXISTS, so running the whole setup again is harmless.
 */
package sa.zalmetra.pos.data

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

object PurchaseReturnSchema {
    fun create(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS purchase_returns (id TEXT NOT NULL PRIMARY KEY,number TEXT NOT NULL,invoiceId TEXT NOT NULL,supplierId TEXT NOT NULL,returnedAtUtc INTEGER NOT NULL,totalMinor INTEGER NOT NULL,taxMinor INTEGER NOT NULL,refundedMinor INTEGER NOT NULL,supplierReductionMinor INTEGER NOT NULL,accountId TEXT,voucherId TEXT,supplierCreditNumber TEXT NOT NULL,reason TEXT NOT NULL,userId TEXT NOT NULL,fingerprint TEXT NOT NULL,costVarianceMinor INTEGER NOT NULL)")
        // number and voucherId get unique indexes, and the other columns get plain lookup indexes.
        // SQLite treats NULLs as distinct in a unique index, so any number of returns can have no
        // voucher.
        listOf("number","invoiceId","supplierId","returnedAtUtc","voucherId").forEach {
            db.execSQL("CREATE ${if(it in listOf("number","voucherId")) "UNIQUE " else ""}INDEX IF NOT EXISTS index_purchase_returns_$it ON purchase_returns ($it)")
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS purchase_return_lines (id TEXT NOT NULL PRIMARY KEY,returnId TEXT NOT NULL,originalLineId TEXT NOT NULL,productId TEXT NOT NULL,productName TEXT NOT NULL,quantityMilli INTEGER NOT NULL,totalMinor INTEGER NOT NULL,taxMinor INTEGER NOT NULL,bookCostMinor INTEGER NOT NULL)")
        listOf("returnId","originalLineId").forEach { db.execSQL("CREATE INDEX IF NOT EXISTS index_purchase_return_lines_$it ON purchase_return_lines ($it)") }
        // Installs the triggers here as well, so the tables are guarded as soon as they exist.
        protect(db)
    }
    /**
     * onOpen applies protect again on every open, so a database that gained the tables after it
     * was created is still guarded.
     */
    val callback = object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) = protect(db)
        override fun onOpen(db: SupportSQLiteDatabase) = protect(db)
    }

    fun protect(db: SupportSQLiteDatabase) {
        // A trigger can only attach to an existing table, so this waits until purchase_returns
        // exists. vouchers, purchase_invoices, purchase_invoice_lines and account_entries must
        // also exist by then.
        if (db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='purchase_returns'").use { it.moveToFirst() }) {
            // An INSERT OR REPLACE would otherwise delete the clashing row. This check runs before
            // conflict resolution and aborts on any match of id, number or non-null voucherId.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_returns_replace_guard BEFORE INSERT ON purchase_returns WHEN EXISTS(SELECT 1 FROM purchase_returns WHERE id=NEW.id OR number=NEW.number OR (voucherId IS NOT NULL AND voucherId=NEW.voucherId)) BEGIN SELECT RAISE(ABORT,'Purchase return cannot be replaced'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_lines_replace_guard BEFORE INSERT ON purchase_return_lines WHEN EXISTS(SELECT 1 FROM purchase_return_lines WHERE id=NEW.id) BEGIN SELECT RAISE(ABORT,'Purchase return line cannot be replaced'); END")
            // Blocks inserting a voucher whose id or number belongs to a return's receipt.
            // Vouchers not tied to a return are not affected.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_voucher_replace_guard BEFORE INSERT ON vouchers WHEN EXISTS(SELECT 1 FROM vouchers v JOIN purchase_returns r ON r.voucherId=v.id WHERE v.id=NEW.id OR v.number=NEW.number) BEGIN SELECT RAISE(ABORT,'Purchase return receipt cannot be replaced'); END")
            // Does the same for an invoice, matched by id or invoiceNumber, once any return
            // references it.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_invoice_replace_guard BEFORE INSERT ON purchase_invoices WHEN EXISTS(SELECT 1 FROM purchase_invoices p JOIN purchase_returns r ON r.invoiceId=p.id WHERE p.id=NEW.id OR p.invoiceNumber=NEW.invoiceNumber) BEGIN SELECT RAISE(ABORT,'Referenced purchase cannot be replaced'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_original_line_replace_guard BEFORE INSERT ON purchase_invoice_lines WHEN EXISTS(SELECT 1 FROM purchase_invoice_lines l JOIN purchase_returns r ON r.invoiceId=l.invoiceId WHERE l.id=NEW.id) BEGIN SELECT RAISE(ABORT,'Referenced purchase line cannot be replaced'); END")
            // Creates four triggers that reject every UPDATE and DELETE on both return tables.
            listOf("purchase_returns","purchase_return_lines").forEach { table -> listOf("UPDATE","DELETE").forEach { op -> db.execSQL("CREATE TRIGGER IF NOT EXISTS ${table}_${op.lowercase()}_immutable BEFORE $op ON $table BEGIN SELECT RAISE(ABORT,'Purchase return is immutable'); END") } }
            // Once an audit_log row with action PURCHASE_RETURN names the return, no more lines
            // can be added to it. All lines must therefore be written before that audit row.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_lines_sealed BEFORE INSERT ON purchase_return_lines WHEN EXISTS(SELECT 1 FROM audit_log WHERE action='PURCHASE_RETURN' AND entityId=NEW.returnId) BEGIN SELECT RAISE(ABORT,'Purchase return is sealed'); END")
            // Ledger entries whose referenceId is a return's voucher can be neither changed nor
            // removed.
            listOf("UPDATE","DELETE").forEach { op -> db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_entry_${op.lowercase()} BEFORE $op ON account_entries WHEN EXISTS(SELECT 1 FROM purchase_returns WHERE voucherId=OLD.referenceId) BEGIN SELECT RAISE(ABORT,'Purchase return entry is immutable'); END") }
            // The first test rejects new entries for a voucher once the return row already points
            // at it, so the entries must be inserted before the return. The second test stops an
            // existing return entry from being replaced by id.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_entry_sealed BEFORE INSERT ON account_entries WHEN EXISTS(SELECT 1 FROM purchase_returns WHERE voucherId=NEW.referenceId) OR EXISTS(SELECT 1 FROM account_entries e JOIN purchase_returns r ON r.voucherId=e.referenceId WHERE e.id=NEW.id) BEGIN SELECT RAISE(ABORT,'Purchase return entry is sealed'); END")
            // An invoice that any return references, and every line of that invoice, can no longer
            // be updated or deleted.
            listOf("UPDATE","DELETE").forEach { op -> db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_invoice_${op.lowercase()} BEFORE $op ON purchase_invoices WHEN EXISTS(SELECT 1 FROM purchase_returns WHERE invoiceId=OLD.id) BEGIN SELECT RAISE(ABORT,'Original purchase is referenced by a return'); END"); db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_original_line_${op.lowercase()} BEFORE $op ON purchase_invoice_lines WHEN EXISTS(SELECT 1 FROM purchase_returns WHERE invoiceId=OLD.invoiceId) BEGIN SELECT RAISE(ABORT,'Original purchase line is referenced by a return'); END") }
            // No lines can be added to an invoice that already has a return, so the quantities
            // that returns were prorated against stay fixed.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_original_line_sealed BEFORE INSERT ON purchase_invoice_lines WHEN EXISTS(SELECT 1 FROM purchase_returns WHERE invoiceId=NEW.invoiceId) BEGIN SELECT RAISE(ABORT,'Original purchase is sealed by a return'); END")
            // Freezes the receipt voucher in the same way as its ledger entries.
            listOf("UPDATE","DELETE").forEach { op -> db.execSQL("CREATE TRIGGER IF NOT EXISTS purchase_return_voucher_${op.lowercase()} BEFORE $op ON vouchers WHEN EXISTS(SELECT 1 FROM purchase_returns WHERE voucherId=OLD.id) BEGIN SELECT RAISE(ABORT,'Purchase return receipt is immutable'); END") }
        }
    }
}
