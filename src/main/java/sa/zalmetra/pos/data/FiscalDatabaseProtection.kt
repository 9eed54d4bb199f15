/*
 * Installs SQLite triggers that freeze fiscal records once fiscal activity exists, and supplies a
 * Room open callback that reinstalls them on every open. The callback runs install first, then
 * each schema object's protect in a fixed order. The tax and company guards share one "fiscal
 * active" test: a non-NORMAL invoice, any fiscal_documents row, or a fiscal_config row whose
 * active or minimum mode is not NORMAL. Every trigger uses IF NOT EXISTS, so reruns leave existing
 * triggers untouched. A changed body therefore needs a new name and a DROP of the old one, as with
 * the v2 and v3 triggers.
 */
package sa.zalmetra.pos.data

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import sa.zalmetra.pos.fiscal.ClosingArchiveSchema
import sa.zalmetra.pos.fiscal.FiscalCorrectionSchema
import sa.zalmetra.pos.fiscal.FiscalSchema
import sa.zalmetra.pos.fiscal.FiscalTransmissionSchema
import sa.zalmetra.pos.fiscal.ReceivableAllocationSchema

object FiscalDatabaseProtection {
    /**
     * onOpen runs on each open after Room has created or migrated the schema, so databases opened
     * before a trigger existed still receive it.
     */
    val callback = object : RoomDatabase.Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
            // install runs first; an exception from any statement stops the remaining protect
            // calls.
            install(db)
            FiscalUnitTransitionSchema.protect(db)
            FiscalUnitEnvironmentSchema.protect(db)
            FiscalCorrectionSchema.protect(db)
            FiscalSchema.protect(db)
            FiscalTransmissionSchema.protect(db)
            ClosingArchiveSchema.protect(db)
            ReceivableAllocationSchema.protect(db)
        }
    }

    /**
     * Each RAISE(ABORT) fails the statement with its message and undoes that statement's changes,
     * so callers get an SQLite error rather than a silent skip.
     */
    fun install(db: SupportSQLiteDatabase) {
        // The TRIAL:SALES counter can never be deleted, renamed or lowered, whatever the fiscal
        // state; raising it is allowed, so 40 to 41 passes and 40 to 39 aborts.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS trial_sequence_delete BEFORE DELETE ON number_sequences WHEN OLD.id='TRIAL:SALES' BEGIN SELECT RAISE(ABORT,'Trial counter cannot be deleted'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS trial_sequence_update BEFORE UPDATE ON number_sequences WHEN OLD.id='TRIAL:SALES' AND (NEW.id<>OLD.id OR NEW.lastNumber<OLD.lastNumber) BEGIN SELECT RAISE(ABORT,'Trial counter cannot decrease'); END")
        // INSERT OR REPLACE fires BEFORE INSERT triggers, so re-inserting TRIAL:SALES with 35 over
        // a stored 40 aborts, while 40 or more passes, as does a first insert.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS trial_sequence_replace BEFORE INSERT ON number_sequences WHEN NEW.id='TRIAL:SALES' AND EXISTS(SELECT 1 FROM number_sequences WHERE id=NEW.id AND lastNumber>NEW.lastNumber) BEGIN SELECT RAISE(ABORT,'Trial counter cannot decrease'); END")
        // The tax and company guards read fiscal_documents, so they are installed only once that
        // table exists; use closes the cursor.
        val fiscalTable = db.query("SELECT 1 FROM sqlite_master WHERE type='table' AND name='fiscal_documents'").use { it.moveToFirst() }
        if (fiscalTable) {
            // fiscalMode > 'NORMAL' OR < 'NORMAL' matches any non-null mode other than NORMAL;
            // once fiscal state is active, every tax_config update aborts, with no column-level
            // exception.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_tax_update_guard BEFORE UPDATE ON tax_config WHEN (EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') OR EXISTS(SELECT 1 FROM fiscal_documents) OR EXISTS(SELECT 1 FROM fiscal_config WHERE activeMode<>'NORMAL' OR minimumMode<>'NORMAL')) BEGIN SELECT RAISE(ABORT,'Controlled fiscal tax transition required'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_tax_delete_guard BEFORE DELETE ON tax_config WHEN (EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') OR EXISTS(SELECT 1 FROM fiscal_documents) OR EXISTS(SELECT 1 FROM fiscal_config WHERE activeMode<>'NORMAL' OR minimumMode<>'NORMAL')) BEGIN SELECT RAISE(ABORT,'Fiscal tax settings cannot be deleted'); END")
            // Blocks any insert while fiscal state is active, including one that would replace an
            // existing row.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_tax_replace_guard BEFORE INSERT ON tax_config WHEN (EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') OR EXISTS(SELECT 1 FROM fiscal_documents) OR EXISTS(SELECT 1 FROM fiscal_config WHERE activeMode<>'NORMAL' OR minimumMode<>'NORMAL')) BEGIN SELECT RAISE(ABORT,'Fiscal tax settings cannot be replaced'); END")
            val hasRegistration = db.query("PRAGMA table_info(company_profile)").use { cursor ->
                var found = false
                while (cursor.moveToNext()) {
                    if (cursor.getString(cursor.getColumnIndexOrThrow("name")) == "commercialRegistration") found = true
                }
                found
            }
            // While fiscal state is active, an update aborts only when an identity column changes;
            // edits to other company_profile columns still pass.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_company_update_guard BEFORE UPDATE ON company_profile WHEN (EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') OR EXISTS(SELECT 1 FROM fiscal_documents) OR EXISTS(SELECT 1 FROM fiscal_config WHERE activeMode<>'NORMAL' OR minimumMode<>'NORMAL')) AND (" +
                "NEW.companyName<>OLD.companyName OR NEW.branchName<>OLD.branchName OR NEW.taxNumber<>OLD.taxNumber OR NEW.address<>OLD.address" +
                (if (hasRegistration) " OR NEW.commercialRegistration<>OLD.commercialRegistration" else "") +
                ") BEGIN SELECT RAISE(ABORT,'Controlled fiscal identity transition required'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_company_delete_guard BEFORE DELETE ON company_profile WHEN (EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') OR EXISTS(SELECT 1 FROM fiscal_documents) OR EXISTS(SELECT 1 FROM fiscal_config WHERE activeMode<>'NORMAL' OR minimumMode<>'NORMAL')) BEGIN SELECT RAISE(ABORT,'Fiscal identity cannot be deleted'); END")
            // While fiscal state is active, an insert aborts if it creates a new profile id or
            // replaces an existing one with different identity values; re-inserting identical
            // identity values passes.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_company_replace_guard BEFORE INSERT ON company_profile WHEN (EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') OR EXISTS(SELECT 1 FROM fiscal_documents) OR EXISTS(SELECT 1 FROM fiscal_config WHERE activeMode<>'NORMAL' OR minimumMode<>'NORMAL')) AND (NOT EXISTS(SELECT 1 FROM company_profile WHERE id=NEW.id) OR EXISTS(SELECT 1 FROM company_profile WHERE id=NEW.id AND (companyName<>NEW.companyName OR branchName<>NEW.branchName OR taxNumber<>NEW.taxNumber OR address<>NEW.address" +
                (if (hasRegistration) " OR commercialRegistration<>NEW.commercialRegistration" else "") +
                "))) BEGIN SELECT RAISE(ABORT,'Fiscal identity cannot be replaced'); END")
        }
        // Gates the refund-aware invoice trigger and tells the loop below not to recreate the
        // blanket invoice update guard.
        val hasSealedFiscal = db.query("SELECT 1 FROM sqlite_master WHERE type='table' AND name='fiscal_documents'").use { it.moveToFirst() }
        if (hasSealedFiscal) {
            // The blanket guard aborts every update of a non-NORMAL invoice, so leaving it in
            // place would block the refund path that v2 allows.
            db.execSQL("DROP TRIGGER IF EXISTS fiscal_invoice_update")
            // An update to a non-NORMAL invoice aborts unless it is exactly a refund: COMPLETED to
            // REFUNDED, refundedAtUtc and refundedShiftId set, every listed column unchanged (IS
            // for nullable ones), and a CREDIT fiscal_documents row with this originalId already
            // present. The credit document must therefore be inserted before the invoice is marked
            // refunded.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_invoice_update_v2 BEFORE UPDATE ON sales_invoices " +
                "WHEN OLD.fiscalMode <> 'NORMAL' AND NOT (OLD.status='COMPLETED' AND NEW.status='REFUNDED' " +
                "AND NEW.refundedAtUtc IS NOT NULL AND NEW.refundedShiftId IS NOT NULL " +
                "AND NEW.id=OLD.id AND NEW.invoiceNumber=OLD.invoiceNumber AND NEW.invoiceDateUtc=OLD.invoiceDateUtc AND NEW.fiscalMode=OLD.fiscalMode AND NEW.customerId IS OLD.customerId AND NEW.customerName IS OLD.customerName AND NEW.shiftId IS OLD.shiftId AND NEW.sourceOrderId IS OLD.sourceOrderId AND NEW.subtotalMinor=OLD.subtotalMinor AND NEW.discountTotalMinor=OLD.discountTotalMinor AND NEW.taxTotalMinor=OLD.taxTotalMinor AND NEW.grandTotalMinor=OLD.grandTotalMinor AND NEW.paidTotalMinor=OLD.paidTotalMinor AND NEW.dueTotalMinor=OLD.dueTotalMinor AND NEW.orderType=OLD.orderType AND NEW.diningLabel=OLD.diningLabel AND NEW.notes IS OLD.notes AND NEW.createdByUserId=OLD.createdByUserId AND NEW.loyaltyEarnedMinor=OLD.loyaltyEarnedMinor AND NEW.loyaltyEarnedPoints=OLD.loyaltyEarnedPoints AND NEW.loyaltyRedeemedPoints=OLD.loyaltyRedeemedPoints AND NEW.loyaltyRedeemedMinor=OLD.loyaltyRedeemedMinor AND NEW.shiftOrderNumber=OLD.shiftOrderNumber AND NEW.loyaltyProgressJson=OLD.loyaltyProgressJson " +
                "AND EXISTS(SELECT 1 FROM fiscal_documents WHERE originalId=OLD.id AND kind='CREDIT')) " +
                "BEGIN SELECT RAISE(ABORT, 'Fiscal document is immutable'); END")
        }
        // fiscal_unit_transitions lists allowed oldUnitId to newUnitId moves; when that table
        // exists, both older config update guards give way to v3.
        val hasFiscalTransitions = db.query("SELECT 1 FROM sqlite_master WHERE type='table' AND name='fiscal_unit_transitions'").use { it.moveToFirst() }
        if (hasFiscalTransitions) {
            db.execSQL("DROP TRIGGER IF EXISTS fiscal_config_update")
            db.execSQL("DROP TRIGGER IF EXISTS fiscal_config_update_v2")
            // While fiscal state is active, a config update passes only as a unit change. Identity
            // fields stay equal, and unitId moves along a recorded transition to a unit with no
            // fiscal_documents. The modes either stay in PHASE_TWO unchanged or go from PHASE_ONE
            // to PHASE_TWO for active, requested and minimum. The transition row must be written
            // before this update.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_config_update_v3 BEFORE UPDATE ON fiscal_config " +
                "WHEN (OLD.activeMode <> 'NORMAL' OR OLD.minimumMode <> 'NORMAL' OR EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL')) " +
                "AND NOT (NEW.id=OLD.id AND NEW.sellerName=OLD.sellerName AND NEW.vatNumber=OLD.vatNumber " +
                "AND NEW.address=OLD.address AND NEW.sellerIdentifier=OLD.sellerIdentifier " +
                "AND NEW.eligibilityConfirmed=OLD.eligibilityConfirmed AND NEW.unitId<>OLD.unitId " +
                "AND EXISTS(SELECT 1 FROM fiscal_unit_transitions t WHERE t.oldUnitId=OLD.unitId AND t.newUnitId=NEW.unitId) " +
                "AND NOT EXISTS(SELECT 1 FROM fiscal_documents WHERE unitId=NEW.unitId) " +
                "AND ((OLD.activeMode='PHASE_TWO' AND NEW.activeMode=OLD.activeMode AND NEW.requestedMode=OLD.requestedMode AND NEW.minimumMode=OLD.minimumMode) OR " +
                "(OLD.activeMode='PHASE_ONE' AND NEW.activeMode='PHASE_TWO' AND NEW.minimumMode='PHASE_TWO' AND NEW.requestedMode='PHASE_TWO'))) " +
                "BEGIN SELECT RAISE(ABORT, 'Fiscal configuration requires a controlled transition'); END")
        }
        // Creates the blanket UPDATE and DELETE guards; the invoice and config UPDATE guards are
        // skipped when their v2 or v3 replacement was installed above, while DELETE is always
        // guarded.
        listOf("UPDATE", "DELETE").forEach { kind ->
            if (kind == "DELETE" || !hasSealedFiscal) db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_invoice_${kind.lowercase()} BEFORE $kind ON sales_invoices " +
                "WHEN OLD.fiscalMode <> 'NORMAL' BEGIN SELECT RAISE(ABORT, 'Fiscal document is immutable'); END")
            // Lines and payments of a non-NORMAL invoice cannot change or be removed; for UPDATE
            // the NEW.invoiceId check also stops a row being moved onto a sealed invoice.
            listOf("sales_invoice_lines", "sales_payments").forEach { table ->
                db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_${table}_${kind.lowercase()} BEFORE $kind ON $table " +
                    "WHEN EXISTS(SELECT 1 FROM sales_invoices WHERE id=OLD.invoiceId AND fiscalMode <> 'NORMAL')" +
                    (if (kind == "UPDATE") " OR EXISTS(SELECT 1 FROM sales_invoices WHERE id=NEW.invoiceId AND fiscalMode <> 'NORMAL')" else "") +
                    " BEGIN SELECT RAISE(ABORT, 'Fiscal document detail is immutable'); END")
            }
            // Once any fiscal invoice exists, SALES and FISCAL: sequences cannot be deleted, and
            // an update aborts only on a rename or a lower lastNumber: 100 to 101 passes, 100 to
            // 99 aborts.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_sequence_${kind.lowercase()} BEFORE $kind ON number_sequences " +
                "WHEN (OLD.id='SALES' OR OLD.id LIKE 'FISCAL:%') AND EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') " +
                (if (kind == "UPDATE") "AND (NEW.id<>OLD.id OR NEW.lastNumber<OLD.lastNumber)" else "") + " " +
                "BEGIN SELECT RAISE(ABORT, 'Fiscal sequence cannot be reset'); END")
            // Unlike the tax guards, these ignore fiscal_documents; they fire when OLD has a
            // non-NORMAL active or minimum mode, or when any non-NORMAL invoice exists.
            if (kind == "DELETE" || !hasFiscalTransitions) db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_config_${kind.lowercase()} BEFORE $kind ON fiscal_config " +
                "WHEN OLD.activeMode <> 'NORMAL' OR OLD.minimumMode <> 'NORMAL' OR EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') " +
                "BEGIN SELECT RAISE(ABORT, 'Fiscal configuration requires a controlled transition'); END")
        }
        // An insert aborts if it targets a sealed invoice, or if a detail row with the same id
        // already belongs to one, which stops INSERT OR REPLACE from overwriting it.
        listOf("sales_invoice_lines", "sales_payments").forEach { table ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_${table}_insert BEFORE INSERT ON $table " +
                "WHEN EXISTS(SELECT 1 FROM sales_invoices WHERE id=NEW.invoiceId AND fiscalMode <> 'NORMAL') " +
                "OR EXISTS(SELECT 1 FROM $table AS detail JOIN sales_invoices AS invoice ON invoice.id=detail.invoiceId WHERE detail.id=NEW.id AND invoice.fiscalMode<>'NORMAL') " +
                "BEGIN SELECT RAISE(ABORT, 'Fiscal document is sealed'); END")
        }
        // Rejects a new invoice that matches a sealed one on id, invoiceNumber or a non-null
        // sourceOrderId; NORMAL invoices can still be replaced.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_invoice_replace BEFORE INSERT ON sales_invoices " +
            "WHEN EXISTS(SELECT 1 FROM sales_invoices WHERE (id=NEW.id OR invoiceNumber=NEW.invoiceNumber OR " +
            "(NEW.sourceOrderId IS NOT NULL AND sourceOrderId=NEW.sourceOrderId)) AND fiscalMode <> 'NORMAL') " +
            "BEGIN SELECT RAISE(ABORT, 'Fiscal document cannot be replaced'); END")
        // Any config insert aborts once some config row is non-NORMAL or a fiscal invoice exists;
        // a first config with no fiscal invoices passes.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_config_replace BEFORE INSERT ON fiscal_config WHEN " +
            "EXISTS(SELECT 1 FROM fiscal_config WHERE activeMode<>'NORMAL' OR minimumMode<>'NORMAL') OR EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') " +
            "BEGIN SELECT RAISE(ABORT, 'Fiscal configuration cannot be replaced'); END")
        // Applies the update rule to inserts: once fiscal invoices exist, replacing SALES or
        // FISCAL: with a lower lastNumber aborts, while equal or higher values pass.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS fiscal_sequence_replace BEFORE INSERT ON number_sequences " +
            "WHEN (NEW.id='SALES' OR NEW.id LIKE 'FISCAL:%') AND EXISTS(SELECT 1 FROM sales_invoices WHERE fiscalMode > 'NORMAL' OR fiscalMode < 'NORMAL') " +
            "AND EXISTS(SELECT 1 FROM number_sequences WHERE id=NEW.id AND lastNumber>NEW.lastNumber) " +
            "BEGIN SELECT RAISE(ABORT, 'Fiscal sequence cannot go backwards'); END")
    }
}
