/*
 * Creates the packet, event and clearance tables with raw SQL and then seals them with triggers.
 * create builds the tables and indexes and ends by calling protect. protect makes every row
 * insert-only, forbids reusing any unique key and enforces the event chain for each document.
 * Every statement uses IF NOT EXISTS, so either method can run again on a database that already
 * has these objects.
 */
package sa.zalmetra.pos.fiscal

import androidx.sqlite.db.SupportSQLiteDatabase

internal object FiscalTransmissionSchema {
    fun create(db: SupportSQLiteDatabase) {
        // Foreign keys are deferred to commit, so a packet may be inserted before its
        // fiscal_documents row within one transaction.
        db.execSQL("""CREATE TABLE IF NOT EXISTS fiscal_packets (
            documentId TEXT NOT NULL PRIMARY KEY, unitId TEXT NOT NULL, uuid TEXT NOT NULL, icv INTEGER NOT NULL,
            invoiceHash TEXT NOT NULL, previousInvoiceHash TEXT NOT NULL, signedXml BLOB NOT NULL,
            payloadSha256 TEXT NOT NULL, certificateFingerprint TEXT NOT NULL, endpointKind TEXT NOT NULL,
            createdAtUtc INTEGER NOT NULL,
            FOREIGN KEY(documentId) REFERENCES fiscal_documents(id) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)""")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_fiscal_packets_unitId ON fiscal_packets(unitId)")
        // Allows at most one packet per icv within a unit, which keeps the DAO's icv ordering
        // unambiguous.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_fiscal_packets_unitId_icv ON fiscal_packets(unitId,icv)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_fiscal_packets_uuid ON fiscal_packets(uuid)")
        // A payload hash cannot be sealed twice, even under another document.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_fiscal_packets_payloadSha256 ON fiscal_packets(payloadSha256)")
        db.execSQL("""CREATE TABLE IF NOT EXISTS fiscal_transmission_events (
            id TEXT NOT NULL PRIMARY KEY, documentId TEXT NOT NULL, ordinal INTEGER NOT NULL, state TEXT NOT NULL,
            requestHash TEXT NOT NULL, httpStatus INTEGER, authorityStatus TEXT NOT NULL, issuesJson TEXT NOT NULL,
            previousEventHash TEXT NOT NULL, eventHash TEXT NOT NULL, createdAtUtc INTEGER NOT NULL,
            FOREIGN KEY(documentId) REFERENCES fiscal_packets(documentId) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)""")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_fiscal_transmission_events_documentId_ordinal ON fiscal_transmission_events(documentId,ordinal)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_fiscal_transmission_events_createdAtUtc ON fiscal_transmission_events(createdAtUtc)")
        db.execSQL("""CREATE TABLE IF NOT EXISTS fiscal_clearances (
            documentId TEXT NOT NULL PRIMARY KEY, clearedXml BLOB NOT NULL, clearedPayloadSha256 TEXT NOT NULL,
            receivedAtUtc INTEGER NOT NULL,
            FOREIGN KEY(documentId) REFERENCES fiscal_packets(documentId) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)""")
        // The same cleared payload hash cannot be stored for two documents.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_fiscal_clearances_clearedPayloadSha256 ON fiscal_clearances(clearedPayloadSha256)")
        // Triggers are added last, after the tables they reference exist.
        protect(db)
    }

    fun protect(db: SupportSQLiteDatabase) {
        listOf("fiscal_packets", "fiscal_transmission_events", "fiscal_clearances").forEach { table ->
            db.execSQL("CREATE TRIGGER IF NOT EXISTS seal_${table}_update BEFORE UPDATE ON $table BEGIN SELECT RAISE(ABORT,'Immutable fiscal transmission archive'); END")
            db.execSQL("CREATE TRIGGER IF NOT EXISTS seal_${table}_delete BEFORE DELETE ON $table BEGIN SELECT RAISE(ABORT,'Immutable fiscal transmission archive'); END")
        }
        // Runs before the insert, so an INSERT OR REPLACE that matches any of these keys is
        // aborted instead of deleting the existing packet.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS seal_fiscal_packets_replace BEFORE INSERT ON fiscal_packets WHEN EXISTS(SELECT 1 FROM fiscal_packets WHERE documentId=NEW.documentId OR uuid=NEW.uuid OR (unitId=NEW.unitId AND icv=NEW.icv) OR payloadSha256=NEW.payloadSha256) BEGIN SELECT RAISE(ABORT,'Fiscal packet cannot be replaced'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS seal_fiscal_events_replace BEFORE INSERT ON fiscal_transmission_events WHEN EXISTS(SELECT 1 FROM fiscal_transmission_events WHERE id=NEW.id OR (documentId=NEW.documentId AND ordinal=NEW.ordinal)) BEGIN SELECT RAISE(ABORT,'Fiscal transmission event cannot be replaced'); END")
        // For example, with ordinals 1 and 2 stored, a new event must have ordinal 3 and a
        // previousEventHash equal to event 2's eventHash; a gap, a repeat or a broken chain
        // aborts. The first event of a document must have ordinal 1.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS seal_fiscal_events_sequence BEFORE INSERT ON fiscal_transmission_events WHEN NEW.ordinal<>(SELECT COALESCE(MAX(ordinal),0)+1 FROM fiscal_transmission_events WHERE documentId=NEW.documentId) OR NEW.previousEventHash<>COALESCE((SELECT eventHash FROM fiscal_transmission_events WHERE documentId=NEW.documentId ORDER BY ordinal DESC LIMIT 1),'') BEGIN SELECT RAISE(ABORT,'Fiscal transmission event sequence is invalid'); END")
        db.execSQL("CREATE TRIGGER IF NOT EXISTS seal_fiscal_clearances_replace BEFORE INSERT ON fiscal_clearances WHEN EXISTS(SELECT 1 FROM fiscal_clearances WHERE documentId=NEW.documentId OR clearedPayloadSha256=NEW.clearedPayloadSha256) BEGIN SELECT RAISE(ABORT,'Fiscal clearance cannot be replaced'); END")
    }
}
