/*
 * Builds the receivable_allocations ledger table and the SQLite triggers that keep allocations,
 * and every voucher, journal entry, payment and invoice they point at, from being changed once a
 * link exists. create makes the table and indexes once, then calls protect. protect uses IF NOT
 * EXISTS, so it can run again on an existing database. The vouchers, account_entries,
 * sales_payments and sales_invoices tables must already exist when it runs.
 */
package sa.zalmetra.pos.fiscal

import androidx.sqlite.db.SupportSQLiteDatabase

object ReceivableAllocationSchema {
    fun create(db: SupportSQLiteDatabase) {
        // The key (requestKey, invoiceId) lets one request spread an amount over several invoices,
        // one row per invoice.
        db.execSQL("""
            CREATE TABLE receivable_allocations (
              requestKey TEXT NOT NULL, invoiceId TEXT NOT NULL, voucherId TEXT NOT NULL,
              customerId TEXT NOT NULL, amountMinor INTEGER NOT NULL, reversesKey TEXT,
              createdBy TEXT NOT NULL, createdAtUtc INTEGER NOT NULL,
              PRIMARY KEY(requestKey,invoiceId))
        """.trimIndent())
        // These three indexes serve the trigger subqueries, which look up allocations by invoiceId
        // or voucherId, and lookups by reversesKey.
        listOf("invoiceId", "voucherId", "reversesKey").forEach { col ->
            db.execSQL("CREATE INDEX index_receivable_allocations_$col ON receivable_allocations($col)")
        }
        protect(db)
    }

    fun protect(db: SupportSQLiteDatabase) {
        // Allocation rows are append-only, so a correction has to be written as a new row.
        listOf("UPDATE", "DELETE").forEach { op ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_seal_$op BEFORE $op ON receivable_allocations BEGIN SELECT RAISE(ABORT,'Immutable allocation'); END")
        }
        // A second insert with the same key aborts here with its own message, before any conflict
        // clause such as OR REPLACE is applied.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_replace BEFORE INSERT ON receivable_allocations WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE requestKey=NEW.requestKey AND invoiceId=NEW.invoiceId) BEGIN SELECT RAISE(ABORT,'Allocation cannot be replaced'); END")
        // In each statement, OLD is a row that is already linked: a voucher by id, journal entries
        // through referenceId, and payments sharing the invoiceId.
        listOf("UPDATE", "DELETE").forEach { op ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_voucher_$op BEFORE $op ON vouchers WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE voucherId=OLD.id) BEGIN SELECT RAISE(ABORT,'Linked voucher is immutable'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_entry_$op BEFORE $op ON account_entries WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE voucherId=OLD.referenceId) BEGIN SELECT RAISE(ABORT,'Linked journal is immutable'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_payment_$op BEFORE $op ON sales_payments WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE invoiceId=OLD.invoiceId) BEGIN SELECT RAISE(ABORT,'Linked payment is immutable'); END")
        }
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_voucher_insert BEFORE INSERT ON vouchers WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE voucherId=NEW.id) BEGIN SELECT RAISE(ABORT,'Linked voucher cannot be replaced'); END")
        // The IN subquery also catches an insert that reuses the id of an existing linked row.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_entry_insert BEFORE INSERT ON account_entries WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE voucherId=NEW.referenceId OR voucherId IN (SELECT referenceId FROM account_entries WHERE id=NEW.id)) BEGIN SELECT RAISE(ABORT,'Linked journal cannot change'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_payment_insert BEFORE INSERT ON sales_payments WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE invoiceId=NEW.invoiceId OR invoiceId IN (SELECT invoiceId FROM sales_payments WHERE id=NEW.id)) BEGIN SELECT RAISE(ABORT,'Linked payments cannot change'); END")
        // This trigger checks NEW where the UPDATE trigger above checks OLD, so an unlinked entry
        // cannot be repointed at a linked voucher.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_entry_relink BEFORE UPDATE ON account_entries WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE voucherId=NEW.referenceId) BEGIN SELECT RAISE(ABORT,'Cannot append linked journal'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_payment_relink BEFORE UPDATE ON sales_payments WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE invoiceId=NEW.invoiceId) BEGIN SELECT RAISE(ABORT,'Cannot append linked payment'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_invoice_delete BEFORE DELETE ON sales_invoices WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE invoiceId=OLD.id) BEGIN SELECT RAISE(ABORT,'Linked invoice cannot be deleted'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_invoice_insert BEFORE INSERT ON sales_invoices WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE invoiceId=NEW.id) BEGIN SELECT RAISE(ABORT,'Linked invoice cannot be replaced'); END")
        // Only these columns are frozen; status changes are handled by the next trigger.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_invoice_identity BEFORE UPDATE OF id,customerId,grandTotalMinor,fiscalMode ON sales_invoices WHEN EXISTS(SELECT 1 FROM receivable_allocations WHERE invoiceId=OLD.id OR invoiceId=NEW.id) BEGIN SELECT RAISE(ABORT,'Linked invoice identity cannot change'); END")
        // Allocations of +500 and −500 sum to 0, so the status may change; +500 alone blocks it.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS receivable_invoice_refund BEFORE UPDATE OF status ON sales_invoices WHEN NEW.status<>OLD.status AND COALESCE((SELECT SUM(amountMinor) FROM receivable_allocations WHERE invoiceId=OLD.id),0)<>0 BEGIN SELECT RAISE(ABORT,'Return collected credit before refund'); END")
    }
}
