/*
 * Defines the tables for sales returns, their lines and refund payments, and installs SQLite
 * triggers that freeze a return and every record it touches. create builds the tables and indexes
 * and then calls protect, and the Room callback runs protect again on each create and open. The
 * triggers fix the order in which rows must be written: journal entries and collections first,
 * then the return row with its lines and payments, and the SALES_RETURN audit row last.
 */
package sa.zalmetra.pos.data

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

object SalesReturnSchema {
    /**
     * Runs protect on every create and open; each trigger is made only if absent, so one already
     * present under the same name keeps its old SQL.
     */
    val callback = object : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) = protect(db)
        override fun onOpen(db: SupportSQLiteDatabase) = protect(db)
    }

    /**
     * sales_invoices must already exist before this runs, since protect puts triggers on it and
     * SQLite rejects a trigger on a missing table.
     */
    fun create(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sales_returns (id TEXT NOT NULL PRIMARY KEY,number TEXT NOT NULL,invoiceId TEXT NOT NULL,returnedAtUtc INTEGER NOT NULL,shiftId TEXT NOT NULL,userId TEXT NOT NULL,netMinor INTEGER NOT NULL,taxMinor INTEGER NOT NULL,grossMinor INTEGER NOT NULL,roundingMinor INTEGER NOT NULL,costMinor INTEGER NOT NULL,discountMinor INTEGER NOT NULL,debtReductionMinor INTEGER NOT NULL,retainedPriceMinor INTEGER NOT NULL,restoredPoints INTEGER NOT NULL,reversedUnits INTEGER NOT NULL,reversedPoints INTEGER NOT NULL,reason TEXT NOT NULL,fingerprint TEXT NOT NULL,fiscalDocumentId TEXT,allQuantitiesReturned INTEGER NOT NULL DEFAULT 0,FOREIGN KEY(invoiceId) REFERENCES sales_invoices(id) ON UPDATE NO ACTION ON DELETE RESTRICT)")
        // For "number" this yields CREATE UNIQUE INDEX IF NOT EXISTS index_sales_returns_number ON
        // sales_returns (number); fiscalDocumentId is unique too, but SQLite lets many rows hold
        // NULL under a unique index.
        listOf("number","invoiceId","shiftId","returnedAtUtc","fiscalDocumentId").forEach { db.execSQL("CREATE ${if(it in setOf("number","fiscalDocumentId")) "UNIQUE " else ""}INDEX IF NOT EXISTS index_sales_returns_$it ON sales_returns ($it)") }
        db.execSQL("CREATE TABLE IF NOT EXISTS sales_return_lines (id TEXT NOT NULL PRIMARY KEY,returnId TEXT NOT NULL,originalLineId TEXT NOT NULL,productId TEXT NOT NULL,nameAr TEXT NOT NULL,nameEn TEXT NOT NULL,quantityMilli INTEGER NOT NULL,stockMilli INTEGER NOT NULL,costMinor INTEGER NOT NULL,netMinor INTEGER NOT NULL,taxMinor INTEGER NOT NULL,grossMinor INTEGER NOT NULL,entitledNetMinor INTEGER NOT NULL,entitledTaxMinor INTEGER NOT NULL,entitledGrossMinor INTEGER NOT NULL,discountMinor INTEGER NOT NULL,manualUnitGrossMinor INTEGER,snapshotJson TEXT NOT NULL,FOREIGN KEY(returnId) REFERENCES sales_returns(id) ON UPDATE NO ACTION ON DELETE RESTRICT)")
        listOf("returnId","originalLineId","productId").forEach { db.execSQL("CREATE INDEX IF NOT EXISTS index_sales_return_lines_$it ON sales_return_lines ($it)") }
        db.execSQL("CREATE TABLE IF NOT EXISTS sales_return_payments (id TEXT NOT NULL PRIMARY KEY,returnId TEXT NOT NULL,sourceKey TEXT NOT NULL,accountId TEXT NOT NULL,method TEXT NOT NULL,amountMinor INTEGER NOT NULL,collectionKey TEXT,entryId TEXT,FOREIGN KEY(returnId) REFERENCES sales_returns(id) ON UPDATE NO ACTION ON DELETE RESTRICT)")
        // collectionKey and entryId are the columns that the collection, voucher and journal
        // triggers use to search the payment rows.
        listOf("returnId","collectionKey","entryId","accountId").forEach { db.execSQL("CREATE INDEX IF NOT EXISTS index_sales_return_payments_$it ON sales_return_payments ($it)") }
        protect(db)
    }

    // Installs triggers that keep sales returns and the records they refer to immutable.
    fun protect(db: SupportSQLiteDatabase) {
        // Nothing to protect until the sales return tables have been created.
        val exists = db.query("SELECT 1 FROM sqlite_master WHERE type='table' AND name='sales_returns'").use { it.moveToFirst() }
        // Returning here also skips protectSources. Once sales_returns exists, the tables
        // sales_invoices, sales_invoice_lines, account_entries, ordinary_credit_collections,
        // vouchers, sales_payments and audit_log must all exist, or CREATE TRIGGER fails.
        if (!exists) return
        listOf("sales_returns","sales_return_lines","sales_return_payments").forEach { t ->
            listOf("UPDATE","DELETE").forEach { op -> db.execSQL("CREATE TRIGGER IF NOT EXISTS ${t}_${op.lowercase()}_immutable BEFORE $op ON $t BEGIN SELECT RAISE(ABORT,'Sales return is immutable'); END") }
            // A REPLACE insert removes the old row without firing delete triggers unless recursive
            // triggers are on, so this guard aborts any insert that reuses an existing id.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS ${t}_replace_guard BEFORE INSERT ON $t WHEN EXISTS(SELECT 1 FROM $t WHERE id=NEW.id) BEGIN SELECT RAISE(ABORT,'Sales return cannot be replaced'); END")
        }
        // Runs before the unique indexes and gives a clearer message; a NULL fiscalDocumentId
        // never equals anything, so in that case only the numbers are compared.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_returns_number_guard BEFORE INSERT ON sales_returns WHEN EXISTS(SELECT 1 FROM sales_returns WHERE number=NEW.number OR (fiscalDocumentId IS NOT NULL AND fiscalDocumentId=NEW.fiscalDocumentId)) BEGIN SELECT RAISE(ABORT,'Sales return number already exists'); END")
        // An audit row with action SALES_RETURN and entityId equal to the return id seals that
        // return: any later line or payment insert aborts, so the audit row must be inserted last.
        listOf("sales_return_lines","sales_return_payments").forEach { child ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS ${child}_sealed BEFORE INSERT ON $child WHEN EXISTS(SELECT 1 FROM audit_log WHERE action='SALES_RETURN' AND entityId=NEW.returnId) BEGIN SELECT RAISE(ABORT,'Sales return is sealed'); END")
        }
        // Once any return names an invoice, that invoice, its lines, the linked journal entries,
        // the refunded collections and their vouchers are all frozen.
        listOf("UPDATE","DELETE").forEach { op ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_original_${op.lowercase()} BEFORE $op ON sales_invoices WHEN EXISTS(SELECT 1 FROM sales_returns WHERE invoiceId=OLD.id) BEGIN SELECT RAISE(ABORT,'Original sale has sales returns'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_original_line_${op.lowercase()} BEFORE $op ON sales_invoice_lines WHEN EXISTS(SELECT 1 FROM sales_returns WHERE invoiceId=OLD.invoiceId) BEGIN SELECT RAISE(ABORT,'Original sale line has returns'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_journal_${op.lowercase()} BEFORE $op ON account_entries WHEN EXISTS(SELECT 1 FROM sales_returns WHERE id=OLD.referenceId OR invoiceId=OLD.referenceId) OR EXISTS(SELECT 1 FROM sales_return_payments WHERE entryId=OLD.id) BEGIN SELECT RAISE(ABORT,'Sales return journal is immutable'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_collection_${op.lowercase()} BEFORE $op ON ordinary_credit_collections WHEN EXISTS(SELECT 1 FROM sales_return_payments WHERE collectionKey=OLD.requestKey) BEGIN SELECT RAISE(ABORT,'Collection was refunded by a sales return'); END")
            // A voucher is frozen when a collection pointing at it has a requestKey that some
            // return payment uses as its collectionKey.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_source_voucher_${op.lowercase()} BEFORE $op ON vouchers WHEN EXISTS(SELECT 1 FROM ordinary_credit_collections c JOIN sales_return_payments p ON p.collectionKey=c.requestKey WHERE c.voucherId=OLD.id) BEGIN SELECT RAISE(ABORT,'Refunded collection voucher is immutable'); END")
        }
        // An entry that references a return or its invoice cannot be added once the return row
        // exists, so that journal entry must be inserted before the sales_returns row; the second
        // test blocks reinserting an entry id that a return payment names.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_journal_sealed BEFORE INSERT ON account_entries WHEN EXISTS(SELECT 1 FROM sales_returns WHERE id=NEW.referenceId OR invoiceId=NEW.referenceId) OR EXISTS(SELECT 1 FROM account_entries e JOIN sales_return_payments p ON p.entryId=e.id WHERE e.id=NEW.id) BEGIN SELECT RAISE(ABORT,'Sales return journal is sealed'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_original_replace BEFORE INSERT ON sales_invoices WHEN EXISTS(SELECT 1 FROM sales_invoices i JOIN sales_returns r ON r.invoiceId=i.id WHERE i.id=NEW.id OR i.invoiceNumber=NEW.invoiceNumber) BEGIN SELECT RAISE(ABORT,'Original sale cannot be replaced'); END")
        // The second test catches an existing line id of a returned invoice being inserted again,
        // even under another invoiceId.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_original_line_insert BEFORE INSERT ON sales_invoice_lines WHEN EXISTS(SELECT 1 FROM sales_returns WHERE invoiceId=NEW.invoiceId) OR EXISTS(SELECT 1 FROM sales_invoice_lines l JOIN sales_returns r ON r.invoiceId=l.invoiceId WHERE l.id=NEW.id) BEGIN SELECT RAISE(ABORT,'Original sale lines are sealed'); END")
        protectSources(db)
    }

    private fun protectSources(db: SupportSQLiteDatabase) {
        listOf("UPDATE", "DELETE").forEach { op ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_payment_source_${op.lowercase()} BEFORE $op ON sales_payments WHEN EXISTS(SELECT 1 FROM sales_returns WHERE invoiceId=OLD.invoiceId) BEGIN SELECT RAISE(ABORT,'Original sale payments are sealed'); END")
            // Only SALES_RETURN audit rows are frozen; rows with other actions pass through.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_audit_${op.lowercase()} BEFORE $op ON audit_log WHEN OLD.action='SALES_RETURN' BEGIN SELECT RAISE(ABORT,'Sales return audit is immutable'); END")
        }
        db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_payment_source_insert BEFORE INSERT ON sales_payments WHEN EXISTS(SELECT 1 FROM sales_returns WHERE invoiceId=NEW.invoiceId) OR EXISTS(SELECT 1 FROM sales_payments p JOIN sales_returns r ON r.invoiceId=p.invoiceId WHERE p.id=NEW.id) BEGIN SELECT RAISE(ABORT,'Original sale payments are sealed'); END")
        // This checks only sales_return_payments, so no collection may ever be inserted with a
        // requestKey that a return payment uses; the collection must therefore be written before
        // the payment that refunds it.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_collection_replace BEFORE INSERT ON ordinary_credit_collections WHEN EXISTS(SELECT 1 FROM sales_return_payments WHERE collectionKey=NEW.requestKey) BEGIN SELECT RAISE(ABORT,'Refunded collection cannot be replaced'); END")
        // Matches, by id or by number, any voucher reached through a refunded collection.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_voucher_replace BEFORE INSERT ON vouchers WHEN EXISTS(SELECT 1 FROM vouchers v JOIN ordinary_credit_collections c ON c.voucherId=v.id JOIN sales_return_payments p ON p.collectionKey=c.requestKey WHERE v.id=NEW.id OR v.number=NEW.number) BEGIN SELECT RAISE(ABORT,'Refunded collection voucher cannot be replaced'); END")
        // Together with the update and delete triggers, this makes SALES_RETURN audit rows
        // write-once.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS sales_return_audit_replace BEFORE INSERT ON audit_log WHEN EXISTS(SELECT 1 FROM audit_log a WHERE a.id=NEW.id AND a.action='SALES_RETURN') BEGIN SELECT RAISE(ABORT,'Sales return audit cannot be replaced'); END")
    }
}
