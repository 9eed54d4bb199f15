/*
 * Builds the Room database's runtime wiring. Each DAO implementation is created from this database
 * the first time its accessor is called, and that instance is reused afterwards. One fixed set of
 * 48 table names feeds both change tracking and the full wipe. Room calls the tracker, converter
 * and auto-migration hooks while it sets the database up, before any DAO is used. Adding a table
 * or DAO means updating the tracker list, the clear list, the converter map and a lazy field with
 * its accessor, so that all of them stay in step.
 */
package sa.zalmetra.pos.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass
import sa.zalmetra.pos.fiscal.ClosingArchiveDao
import sa.zalmetra.pos.fiscal.ClosingArchiveDao_Impl
import sa.zalmetra.pos.fiscal.FiscalCorrectionDao
import sa.zalmetra.pos.fiscal.FiscalCorrectionDao_Impl
import sa.zalmetra.pos.fiscal.FiscalDocumentDao
import sa.zalmetra.pos.fiscal.FiscalDocumentDao_Impl
import sa.zalmetra.pos.fiscal.FiscalTransmissionDao
import sa.zalmetra.pos.fiscal.FiscalTransmissionDao_Impl
import sa.zalmetra.pos.fiscal.ReceivableAllocationDao
import sa.zalmetra.pos.fiscal.ReceivableAllocationDao_Impl

// Generated database implementation. It covers the invalidation tracker setup, the list of
// tables cleared on reset, the mapping of DAO classes to their type converters, the (empty)
// auto-migration hooks, and the lazily created accessors that return each DAO.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy uses synchronized initialization by default. Concurrent first calls to
   * salesReturns() therefore still build only one SalesReturnDao_Impl, and every later call
   * returns that same instance bound to this database. The other DAO fields follow the same
   * pattern.
   */
  private val _salesReturnDao: Lazy<SalesReturnDao> = lazy {
    SalesReturnDao_Impl(this)
  }

  private val _purchaseReturnDao: Lazy<PurchaseReturnDao> = lazy {
    PurchaseReturnDao_Impl(this)
  }

  private val _shiftVarianceDao: Lazy<ShiftVarianceDao> = lazy {
    ShiftVarianceDao_Impl(this)
  }

  private val _ordinaryCreditDao: Lazy<OrdinaryCreditDao> = lazy {
    OrdinaryCreditDao_Impl(this)
  }

  private val _fiscalAlertDao: Lazy<FiscalAlertDao> = lazy {
    FiscalAlertDao_Impl(this)
  }

  private val _fiscalUnitTransitionDao: Lazy<FiscalUnitTransitionDao> = lazy {
    FiscalUnitTransitionDao_Impl(this)
  }

  private val _fiscalUnitEnvironmentDao: Lazy<FiscalUnitEnvironmentDao> = lazy {
    FiscalUnitEnvironmentDao_Impl(this)
  }

  private val _fiscalCorrectionDao: Lazy<FiscalCorrectionDao> = lazy {
    FiscalCorrectionDao_Impl(this)
  }

  private val _receivableAllocationDao: Lazy<ReceivableAllocationDao> = lazy {
    ReceivableAllocationDao_Impl(this)
  }

  private val _closingArchiveDao: Lazy<ClosingArchiveDao> = lazy {
    ClosingArchiveDao_Impl(this)
  }

  private val _fiscalDocumentDao: Lazy<FiscalDocumentDao> = lazy {
    FiscalDocumentDao_Impl(this)
  }

  private val _fiscalTransmissionDao: Lazy<FiscalTransmissionDao> = lazy {
    FiscalTransmissionDao_Impl(this)
  }

  /**
   * FiscalDao is separate from the DAOs imported from sa.zalmetra.pos.fiscal: it has its own instance
   * and its own converter entry. All of these DAOs receive this same database object.
   */
  private val _fiscalDao: Lazy<FiscalDao> = lazy {
    FiscalDao_Impl(this)
  }

  private val _programsDao: Lazy<ProgramsDao> = lazy {
    ProgramsDao_Impl(this)
  }

  private val _reportDeliveryDao: Lazy<ReportDeliveryDao> = lazy {
    ReportDeliveryDao_Impl(this)
  }

  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  private val _salesDao: Lazy<SalesDao> = lazy {
    SalesDao_Impl(this)
  }

  private val _printingDao: Lazy<PrintingDao> = lazy {
    PrintingDao_Impl(this)
  }

  private val _partnerDao: Lazy<PartnerDao> = lazy {
    PartnerDao_Impl(this)
  }

  private val _purchaseDao: Lazy<PurchaseDao> = lazy {
    PurchaseDao_Impl(this)
  }

  private val _financeDao: Lazy<FinanceDao> = lazy {
    FinanceDao_Impl(this)
  }

  private val _shiftDao: Lazy<ShiftDao> = lazy {
    ShiftDao_Impl(this)
  }

  private val _securityDao: Lazy<SecurityDao> = lazy {
    SecurityDao_Impl(this)
  }

  private val _settingsDao: Lazy<SettingsDao> = lazy {
    SettingsDao_Impl(this)
  }

  /**
   * Returns a new anonymous delegate each time it is called. The delegate keeps no fields, so
   * every method works only through the connection Room passes in, and no state carries over from
   * one method to the next.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 48, is the schema version Room compares with the version stored in the
    // file to decide whether migrations must run. The first hash must equal the value that
    // createAllTables writes into room_master_table, or Room rejects the file on open as having a
    // different identity. The second string is the legacy identity hash, which Room also accepts.
    // Raising 48 without a migration path or a destructive fallback makes opening fail.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(48,
        "fd6b57facd2b26aa817e35b08eb7b395", "7c5aba7ebbe21cfed0e583831df3a300") {
      // Runs against a file that has no schema yet. Every statement uses IF NOT EXISTS, so a table
      // or index already present is left as it is instead of raising an error. Some child tables
      // come before their parents; for example, sales_returns names sales_invoices before that
      // table exists. SQLite accepts this because it looks up a foreign key's parent table only
      // when rows are written, not when the table is created.
      public override fun createAllTables(connection: SQLiteConnection) {
        // purchase_returns declares no FOREIGN KEY clauses. SQLite therefore never checks that
        // invoiceId, supplierId, accountId or voucherId name existing rows, and deleting those
        // rows elsewhere is never blocked. retainedPriceMinor DEFAULT 0 and supplierCreditDate
        // DEFAULT NULL let an INSERT leave out those two columns. Both default literals are
        // repeated as text in the validation block and must stay identical there.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `purchase_returns` (`id` TEXT NOT NULL, `number` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `supplierId` TEXT NOT NULL, `returnedAtUtc` INTEGER NOT NULL, `totalMinor` INTEGER NOT NULL, `taxMinor` INTEGER NOT NULL, `refundedMinor` INTEGER NOT NULL, `supplierReductionMinor` INTEGER NOT NULL, `accountId` TEXT, `voucherId` TEXT, `supplierCreditNumber` TEXT NOT NULL, `reason` TEXT NOT NULL, `userId` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `costVarianceMinor` INTEGER NOT NULL, `retainedPriceMinor` INTEGER NOT NULL DEFAULT 0, `supplierCreditDate` TEXT DEFAULT NULL, PRIMARY KEY(`id`))")
        // Because number is uniquely indexed, a second return with an existing number makes the
        // INSERT fail with a constraint error. Whether that error is raised, ignored or turned
        // into a replace depends on the conflict clause of the statement that writes the row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_purchase_returns_number` ON `purchase_returns` (`number`)")
        // The non-unique indexes on invoiceId, supplierId and returnedAtUtc enforce no rule. They
        // only let lookups and range scans on those columns avoid a full table scan. Each still
        // has to be listed in onValidateSchema, or validation reports a mismatch.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_returns_invoiceId` ON `purchase_returns` (`invoiceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_returns_supplierId` ON `purchase_returns` (`supplierId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_returns_returnedAtUtc` ON `purchase_returns` (`returnedAtUtc`)")
        // voucherId is nullable, and SQLite treats every NULL as distinct in a unique index. Any
        // number of returns may have no voucher, but two returns can never point at the same
        // non-NULL voucherId.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_purchase_returns_voucherId` ON `purchase_returns` (`voucherId`)")
        // When an INSERT leaves out entitledGrossMinor or entitledTaxMinor, each is set to -1; the
        // validation block expects that exact text. manualUnitGrossMinor is the only nullable
        // column. returnId is not declared as a foreign key, so SQLite neither stops a line from
        // naming a missing return nor blocks deleting a return that still has lines.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `purchase_return_lines` (`id` TEXT NOT NULL, `returnId` TEXT NOT NULL, `originalLineId` TEXT NOT NULL, `productId` TEXT NOT NULL, `productName` TEXT NOT NULL, `quantityMilli` INTEGER NOT NULL, `totalMinor` INTEGER NOT NULL, `taxMinor` INTEGER NOT NULL, `bookCostMinor` INTEGER NOT NULL, `entitledGrossMinor` INTEGER NOT NULL DEFAULT -1, `entitledTaxMinor` INTEGER NOT NULL DEFAULT -1, `manualUnitGrossMinor` INTEGER, PRIMARY KEY(`id`))")
        // Indexes the parent id so that all lines of one return can be read without scanning the
        // whole table. The next index serves the same purpose for lookups by the line a return
        // refers back to.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_return_lines_returnId` ON `purchase_return_lines` (`returnId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_return_lines_originalLineId` ON `purchase_return_lines` (`originalLineId`)")
        // Unlike the purchase side, this table declares invoiceId as a foreign key to
        // sales_invoices with ON DELETE RESTRICT. Once onOpen turns on foreign keys, deleting an
        // invoice that has any return fails at once. Inserting a return whose invoiceId is not
        // present in sales_invoices fails at the end of the statement. allQuantitiesReturned is
        // set to 0 when an INSERT leaves it out, and every other NOT NULL column must be supplied.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sales_returns` (`id` TEXT NOT NULL, `number` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `returnedAtUtc` INTEGER NOT NULL, `shiftId` TEXT NOT NULL, `userId` TEXT NOT NULL, `netMinor` INTEGER NOT NULL, `taxMinor` INTEGER NOT NULL, `grossMinor` INTEGER NOT NULL, `roundingMinor` INTEGER NOT NULL, `costMinor` INTEGER NOT NULL, `discountMinor` INTEGER NOT NULL, `debtReductionMinor` INTEGER NOT NULL, `retainedPriceMinor` INTEGER NOT NULL, `restoredPoints` INTEGER NOT NULL, `reversedUnits` INTEGER NOT NULL, `reversedPoints` INTEGER NOT NULL, `reason` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `fiscalDocumentId` TEXT, `allQuantitiesReturned` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`invoiceId`) REFERENCES `sales_invoices`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // number is unique across all sales returns, independently of the unique number on
        // purchase_returns; the same number may appear once in each table.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sales_returns_number` ON `sales_returns` (`number`)")
        // Besides speeding lookups by invoice, this index on the child key lets SQLite find
        // dependent returns quickly when it enforces RESTRICT on a sales_invoices delete. Without
        // it, each such delete would scan the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_returns_invoiceId` ON `sales_returns` (`invoiceId`)")
        // shiftId and returnedAtUtc below are indexed for filtering only. shiftId is not a foreign
        // key, so no cash_shifts row is required for it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_returns_shiftId` ON `sales_returns` (`shiftId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_returns_returnedAtUtc` ON `sales_returns` (`returnedAtUtc`)")
        // fiscalDocumentId is nullable with a unique index. Any number of returns may lack a
        // fiscal document, but a given fiscal document id can belong to at most one return.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sales_returns_fiscalDocumentId` ON `sales_returns` (`fiscalDocumentId`)")
        // Each line belongs to a sales_returns row through returnId with ON DELETE RESTRICT, so a
        // return cannot be deleted while any line still refers to it; the lines must be removed
        // first. No column has a default, so every INSERT must give all NOT NULL values,
        // snapshotJson included. Only manualUnitGrossMinor may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sales_return_lines` (`id` TEXT NOT NULL, `returnId` TEXT NOT NULL, `originalLineId` TEXT NOT NULL, `productId` TEXT NOT NULL, `nameAr` TEXT NOT NULL, `nameEn` TEXT NOT NULL, `quantityMilli` INTEGER NOT NULL, `stockMilli` INTEGER NOT NULL, `costMinor` INTEGER NOT NULL, `netMinor` INTEGER NOT NULL, `taxMinor` INTEGER NOT NULL, `grossMinor` INTEGER NOT NULL, `entitledNetMinor` INTEGER NOT NULL, `entitledTaxMinor` INTEGER NOT NULL, `entitledGrossMinor` INTEGER NOT NULL, `discountMinor` INTEGER NOT NULL, `manualUnitGrossMinor` INTEGER, `snapshotJson` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`returnId`) REFERENCES `sales_returns`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Indexing the child key keeps the RESTRICT check on a sales_returns delete cheap and
        // serves fetching one return's lines.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_return_lines_returnId` ON `sales_return_lines` (`returnId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_return_lines_originalLineId` ON `sales_return_lines` (`originalLineId`)")
        // productId is indexed but is not a foreign key to products. Removing a product therefore
        // never fails because of return lines, and the lines keep their own copies of nameAr and
        // nameEn.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_return_lines_productId` ON `sales_return_lines` (`productId`)")
        // A second child of sales_returns under the same RESTRICT rule, so a return that has
        // payment rows cannot be deleted either. collectionKey and entryId are nullable and only
        // indexed, not unique, so several payment rows may share one key. sourceKey, accountId and
        // method are required on every row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sales_return_payments` (`id` TEXT NOT NULL, `returnId` TEXT NOT NULL, `sourceKey` TEXT NOT NULL, `accountId` TEXT NOT NULL, `method` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `collectionKey` TEXT, `entryId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`returnId`) REFERENCES `sales_returns`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_return_payments_returnId` ON `sales_return_payments` (`returnId`)")
        // The three plain indexes that follow let payments be found by collectionKey, entryId or
        // accountId. Rows with NULL in collectionKey or entryId are still stored in those indexes,
        // so IS NULL filters can use them.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_return_payments_collectionKey` ON `sales_return_payments` (`collectionKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_return_payments_entryId` ON `sales_return_payments` (`entryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_return_payments_accountId` ON `sales_return_payments` (`accountId`)")
        // Every column is NOT NULL and there are no defaults or foreign keys. An INSERT must
        // supply all eleven values, and the rules this table keeps come only from its two unique
        // indexes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shift_variance_settlements` (`id` TEXT NOT NULL, `shiftId` TEXT NOT NULL, `channel` TEXT NOT NULL, `differenceMinor` INTEGER NOT NULL, `treatment` TEXT NOT NULL, `accountId` TEXT NOT NULL, `voucherId` TEXT NOT NULL, `voucherNumber` TEXT NOT NULL, `approvedBy` TEXT NOT NULL, `approvedAtUtc` INTEGER NOT NULL, `reason` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Each voucherId can back at most one settlement row, so reusing a voucher for a second
        // settlement is rejected.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_shift_variance_settlements_voucherId` ON `shift_variance_settlements` (`voucherId`)")
        // The pair (shiftId, channel) is unique. Shift S with channels A and B may have two rows,
        // but a second row for S and A is rejected. Because shiftId is the leading column, this
        // index also serves lookups by shiftId alone.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_shift_variance_settlements_shiftId_channel` ON `shift_variance_settlements` (`shiftId`, `channel`)")
        // The primary key is invoiceId itself, so one invoice has at most one row here. A plain
        // INSERT for an invoice that already has a row fails with a primary key conflict.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ordinary_credit_sales` (`invoiceId` TEXT NOT NULL, `customerId` TEXT NOT NULL, `originalDueMinor` INTEGER NOT NULL, PRIMARY KEY(`invoiceId`))")
        // customerId is indexed so that all rows for one customer can be listed. It is not a
        // foreign key, so the customer row is not required to exist.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ordinary_credit_sales_customerId` ON `ordinary_credit_sales` (`customerId`)")
        // requestKey is the primary key, so writing the same request key twice cannot produce a
        // second collection row. reversesKey is nullable and is neither indexed nor unique in this
        // table, unlike the column of the same name in receivable_allocations. Every other column,
        // including description and userId, is required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ordinary_credit_collections` (`requestKey` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `customerId` TEXT NOT NULL, `voucherId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `description` TEXT NOT NULL, `userId` TEXT NOT NULL, `reversesKey` TEXT, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`requestKey`))")
        // The invoiceId and customerId indexes support listing collections per invoice or per
        // customer. Neither column is unique, so an invoice may have many collections.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ordinary_credit_collections_invoiceId` ON `ordinary_credit_collections` (`invoiceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ordinary_credit_collections_customerId` ON `ordinary_credit_collections` (`customerId`)")
        // The primary key is the pair (requestKey, invoiceId), which appears as positions 1 and 2
        // in the validation block. One request may spread its amount over several invoices, one
        // row each, but cannot allocate to the same invoice twice. For example, request R over
        // invoices I1 and I2 gives two rows, while a second R/I1 row conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receivable_allocations` (`requestKey` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `voucherId` TEXT NOT NULL, `customerId` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `reversesKey` TEXT, `createdBy` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`requestKey`, `invoiceId`))")
        // A separate invoiceId index is needed because the primary key's index starts with
        // requestKey and cannot serve lookups by invoiceId alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receivable_allocations_invoiceId` ON `receivable_allocations` (`invoiceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receivable_allocations_voucherId` ON `receivable_allocations` (`voucherId`)")
        // reversesKey is nullable and not unique, so several allocation rows may name the same
        // key. The index lets rows that name a given key be found without a scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receivable_allocations_reversesKey` ON `receivable_allocations` (`reversesKey`)")
        // The primary key is shiftId alone, so each shift has at most one closing row. requestKey
        // is stored as a plain required column with no unique index here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `operational_closings` (`shiftId` TEXT NOT NULL, `requestKey` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, `createdBy` TEXT NOT NULL, `snapshotJson` TEXT NOT NULL, PRIMARY KEY(`shiftId`))")
        // Header table with no foreign keys and no defaults, so every NOT NULL column must be
        // supplied on insert. originalId is the only nullable column. Amounts are INTEGER and the
        // JSON fields are TEXT, so SQLite checks neither the arithmetic among netMinor, taxMinor,
        // totalMinor, roundingMinor and payableMinor nor whether the JSON is well formed. Three
        // child tables point here with deferred foreign keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_documents` (`id` TEXT NOT NULL, `operationKey` TEXT NOT NULL, `requestHash` TEXT NOT NULL, `number` INTEGER NOT NULL, `kind` TEXT NOT NULL, `subtype` TEXT NOT NULL, `originalId` TEXT, `unitId` TEXT NOT NULL, `issuedAtUtc` INTEGER NOT NULL, `supplyDate` TEXT NOT NULL, `sellerJson` TEXT NOT NULL, `buyerJson` TEXT NOT NULL, `netMinor` INTEGER NOT NULL, `taxMinor` INTEGER NOT NULL, `totalMinor` INTEGER NOT NULL, `roundingMinor` INTEGER NOT NULL, `payableMinor` INTEGER NOT NULL, `reason` TEXT NOT NULL, `createdBy` TEXT NOT NULL, `shiftId` TEXT NOT NULL, `currency` TEXT NOT NULL, `taxCurrency` TEXT NOT NULL, `calculationVersion` TEXT NOT NULL, `snapshotVersion` INTEGER NOT NULL, `mode` TEXT NOT NULL, `lifecycle` TEXT NOT NULL, `phaseTwoJson` TEXT NOT NULL, `taxBreakdownJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // operationKey is unique, so a second document carrying the same operation key is rejected
        // when it is inserted.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_documents_operationKey` ON `fiscal_documents` (`operationKey`)")
        // number is unique within each unitId. Unit U can hold document 7 once, while another unit
        // may also use 7. This is the only numbering rule the schema itself enforces; whether
        // numbers are consecutive is not checked.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_documents_unitId_number` ON `fiscal_documents` (`unitId`, `number`)")
        // The non-unique originalId index lets several documents point back to the same original
        // and be found by it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fiscal_documents_originalId` ON `fiscal_documents` (`originalId`)")
        // documentId references fiscal_documents with DEFERRABLE INITIALLY DEFERRED. Inside a
        // transaction, lines may be written before their document, and the check runs at COMMIT;
        // if the document is still missing then, the whole commit fails. SQLite applies RESTRICT
        // immediately even on a deferred key, so deleting a document that has lines fails at once.
        // originalLineId and rateBasisPoints are the only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_lines` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `originalLineId` TEXT, `productId` TEXT NOT NULL, `nameAr` TEXT NOT NULL, `nameEn` TEXT NOT NULL, `unitCode` TEXT NOT NULL, `quantityMilli` INTEGER NOT NULL, `stockQuantityMilli` INTEGER NOT NULL, `netUnitPrice` TEXT NOT NULL, `category` TEXT NOT NULL, `rateBasisPoints` INTEGER, `reasonCode` TEXT NOT NULL, `reason` TEXT NOT NULL, `lineAllowanceMinor` INTEGER NOT NULL, `lineNetMinor` INTEGER NOT NULL, `lineVatMinor` INTEGER NOT NULL, `documentAllowanceMinor` INTEGER NOT NULL, `taxableMinor` INTEGER NOT NULL, `costMinor` INTEGER NOT NULL, `inputUnitPrice` TEXT NOT NULL, `priceIncludesVat` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`documentId`) REFERENCES `fiscal_documents`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)")
        // Indexing the child key lets SQLite check the deferred key at commit and the RESTRICT
        // rule on a delete without scanning every line.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fiscal_lines_documentId` ON `fiscal_lines` (`documentId`)")
        // originalLineId is nullable and not unique, so many lines may refer to one source line
        // and lines with no source are kept in the index as NULLs.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fiscal_lines_originalLineId` ON `fiscal_lines` (`originalLineId`)")
        // Uses the same deferred, restricting link to fiscal_documents as fiscal_lines, so effects
        // can be written in either order relative to their document inside one transaction. A
        // document with effects cannot be deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_effects` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `kind` TEXT NOT NULL, `targetId` TEXT NOT NULL, `amount` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`documentId`) REFERENCES `fiscal_documents`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)")
        // Indexes the child key for the same reasons as the line table: grouping effects by
        // document and cheap constraint checks.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fiscal_effects_documentId` ON `fiscal_effects` (`documentId`)")
        // documentId is both the primary key and a deferred foreign key to fiscal_documents, so a
        // document has at most one packet, and only a document that exists by commit time.
        // signedXml is a non-null BLOB stored as raw bytes. The two tables that follow use this
        // table's documentId as their parent key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_packets` (`documentId` TEXT NOT NULL, `unitId` TEXT NOT NULL, `uuid` TEXT NOT NULL, `icv` INTEGER NOT NULL, `invoiceHash` TEXT NOT NULL, `previousInvoiceHash` TEXT NOT NULL, `signedXml` BLOB NOT NULL, `payloadSha256` TEXT NOT NULL, `certificateFingerprint` TEXT NOT NULL, `endpointKind` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`documentId`), FOREIGN KEY(`documentId`) REFERENCES `fiscal_documents`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)")
        // This non-unique index on unitId alone is declared next to the composite (unitId, icv)
        // index; validation expects both to exist on disk.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fiscal_packets_unitId` ON `fiscal_packets` (`unitId`)")
        // Within one unit, each icv value may appear once. Two packets for unit U with icv 12
        // cannot coexist, though another unit may reuse 12.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_packets_unitId_icv` ON `fiscal_packets` (`unitId`, `icv`)")
        // uuid is unique across all packets regardless of unit, so the same uuid can never be
        // stored for two documents.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_packets_uuid` ON `fiscal_packets` (`uuid`)")
        // A payload digest may appear only once, so storing an identical payloadSha256 for a
        // second document fails.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_packets_payloadSha256` ON `fiscal_packets` (`payloadSha256`)")
        // Events point at fiscal_packets, not fiscal_documents. documentId references
        // fiscal_packets.documentId, which is that table's primary key, so an event is valid only
        // for a document that has a packet by commit time, because the key is deferred. httpStatus
        // is nullable while authorityStatus is required. previousEventHash and eventHash are plain
        // required TEXT; nothing in the schema checks that they chain.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_transmission_events` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `state` TEXT NOT NULL, `requestHash` TEXT NOT NULL, `httpStatus` INTEGER, `authorityStatus` TEXT NOT NULL, `issuesJson` TEXT NOT NULL, `previousEventHash` TEXT NOT NULL, `eventHash` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`documentId`) REFERENCES `fiscal_packets`(`documentId`) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)")
        // (documentId, ordinal) is unique, so each document's events cannot repeat an ordinal.
        // Ordinals 1, 2, 3 for document D are accepted, while a second D/2 is rejected. Gaps are
        // not checked.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_transmission_events_documentId_ordinal` ON `fiscal_transmission_events` (`documentId`, `ordinal`)")
        // The createdAtUtc index serves time-ordered or time-ranged scans across all documents.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fiscal_transmission_events_createdAtUtc` ON `fiscal_transmission_events` (`createdAtUtc`)")
        // Keyed by documentId and linked to fiscal_packets the same deferred way as transmission
        // events. There is at most one clearance per document, and only for a document that has a
        // packet. clearedXml is a required BLOB.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_clearances` (`documentId` TEXT NOT NULL, `clearedXml` BLOB NOT NULL, `clearedPayloadSha256` TEXT NOT NULL, `receivedAtUtc` INTEGER NOT NULL, PRIMARY KEY(`documentId`), FOREIGN KEY(`documentId`) REFERENCES `fiscal_packets`(`documentId`) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)")
        // clearedPayloadSha256 is unique, so two clearance rows can never record the same digest.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_clearances_clearedPayloadSha256` ON `fiscal_clearances` (`clearedPayloadSha256`)")
        // Every column is required and none has a default, so writing a row means supplying all
        // ten values, including eligibilityConfirmed stored as INTEGER. No index other than the
        // primary key exists here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_config` (`id` TEXT NOT NULL, `activeMode` TEXT NOT NULL, `requestedMode` TEXT NOT NULL, `minimumMode` TEXT NOT NULL, `unitId` TEXT NOT NULL, `sellerName` TEXT NOT NULL, `vatNumber` TEXT NOT NULL, `address` TEXT NOT NULL, `sellerIdentifier` TEXT NOT NULL, `eligibilityConfirmed` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Three columns have defaults: iconKey 'NONE', usage 'BOTH' and menuBackground the empty
        // string. Validation expects these exact quoted literals, including '' for the empty
        // string. nameEn is optional. This table is the parent of products.categoryId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` TEXT NOT NULL, `nameAr` TEXT NOT NULL, `colorArgb` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `iconKey` TEXT NOT NULL DEFAULT 'NONE', `nameEn` TEXT, `usage` TEXT NOT NULL DEFAULT 'BOTH', `menuBackground` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // categoryId references categories with ON DELETE SET NULL, which only works because
        // categoryId is nullable: deleting a category keeps its products and sets their categoryId
        // to NULL. products is itself the parent of sales_invoice_lines.productId with RESTRICT,
        // so a product used on any sale line cannot be deleted. optionsJson defaults to '[]' and
        // sortOrder to 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` TEXT NOT NULL, `productNumber` TEXT NOT NULL, `sku` TEXT, `barcode` TEXT, `nameAr` TEXT NOT NULL, `nameEn` TEXT, `categoryId` TEXT, `purchasePriceMinor` INTEGER NOT NULL, `salePriceMinor` INTEGER NOT NULL, `alternateSalePriceMinor` INTEGER, `costMinor` INTEGER NOT NULL, `isTaxable` INTEGER NOT NULL, `taxRateBasisPoints` INTEGER NOT NULL, `priceIncludesTax` INTEGER NOT NULL, `reorderLevelMilli` INTEGER NOT NULL, `currentQuantityMilli` INTEGER NOT NULL, `imageUri` TEXT, `notes` TEXT, `isActive` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `updatedAtUtc` INTEGER NOT NULL, `optionsJson` TEXT NOT NULL DEFAULT '[]', `sortOrder` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // productNumber must be unique and is required, so every product has a distinct number.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_products_productNumber` ON `products` (`productNumber`)")
        // barcode is nullable and uniquely indexed. Any number of products may have no barcode,
        // but a given barcode value maps to at most one product row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_products_barcode` ON `products` (`barcode`)")
        // The categoryId index lets SQLite find the products to null out when a category is
        // deleted, and speeds listing by category.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_products_categoryId` ON `products` (`categoryId`)")
        // loyaltyPoints is the only column with a default (0); every other balance must be
        // supplied on insert. No table in this schema declares a foreign key to customers, so
        // SQLite never blocks deleting a customer.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`id` TEXT NOT NULL, `number` TEXT NOT NULL, `name` TEXT NOT NULL, `mobile` TEXT, `taxNumber` TEXT, `address` TEXT, `currentBalanceMinor` INTEGER NOT NULL, `creditLimitMinor` INTEGER NOT NULL, `loyaltyBalanceMinor` INTEGER NOT NULL, `loyaltyPoints` INTEGER NOT NULL DEFAULT 0, `lifetimeSpendMinor` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Customer number is unique, so two customers cannot share one.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_customers_number` ON `customers` (`number`)")
        // Parent of sales_returns, sales_invoice_lines and sales_payments, all with ON DELETE
        // RESTRICT, so an invoice can be deleted only once it has no returns, lines or payments.
        // customerId and shiftId are nullable and are not foreign keys. Many columns have
        // defaults, for example fiscalMode 'NORMAL', shiftOrderNumber 0 and diningLabel '', so an
        // insert that leaves them out still satisfies NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sales_invoices` (`id` TEXT NOT NULL, `invoiceNumber` TEXT NOT NULL, `invoiceDateUtc` INTEGER NOT NULL, `customerId` TEXT, `customerName` TEXT, `shiftId` TEXT, `status` TEXT NOT NULL, `orderType` TEXT NOT NULL, `diningLabel` TEXT NOT NULL DEFAULT '', `sourceOrderId` TEXT, `subtotalMinor` INTEGER NOT NULL, `discountTotalMinor` INTEGER NOT NULL, `taxTotalMinor` INTEGER NOT NULL, `grandTotalMinor` INTEGER NOT NULL, `paidTotalMinor` INTEGER NOT NULL, `dueTotalMinor` INTEGER NOT NULL, `loyaltyEarnedMinor` INTEGER NOT NULL, `loyaltyEarnedPoints` INTEGER NOT NULL DEFAULT 0, `loyaltyRedeemedPoints` INTEGER NOT NULL DEFAULT 0, `shiftOrderNumber` INTEGER NOT NULL DEFAULT 0, `loyaltyProgressJson` TEXT NOT NULL DEFAULT '', `loyaltyRedeemedMinor` INTEGER NOT NULL, `refundedAtUtc` INTEGER, `refundedShiftId` TEXT, `notes` TEXT, `createdByUserId` TEXT NOT NULL, `fiscalMode` TEXT NOT NULL DEFAULT 'NORMAL', `serviceLabel` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // invoiceNumber must be unique across all sales invoices.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sales_invoices_invoiceNumber` ON `sales_invoices` (`invoiceNumber`)")
        // sourceOrderId is nullable and uniquely indexed. Invoices without a source order are
        // unlimited, but a second invoice with the same non-NULL sourceOrderId is rejected.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sales_invoices_sourceOrderId` ON `sales_invoices` (`sourceOrderId`)")
        // fiscalMode is indexed without uniqueness, so filters by mode do not scan the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_invoices_fiscalMode` ON `sales_invoices` (`fiscalMode`)")
        // Two foreign keys, both RESTRICT: invoiceId to sales_invoices and productId to products.
        // With foreign keys on, inserting a line whose product id is missing from products fails
        // even though productName is copied onto the line. totalCostMinor DEFAULT NULL,
        // selectedOptionsJson '[]' and productNameEn '' reappear as text in validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sales_invoice_lines` (`id` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `productId` TEXT NOT NULL, `productName` TEXT NOT NULL, `quantityMilli` INTEGER NOT NULL, `unitPriceMinor` INTEGER NOT NULL, `unitCostMinor` INTEGER NOT NULL, `discountMinor` INTEGER NOT NULL, `taxRateBasisPoints` INTEGER NOT NULL, `taxMinor` INTEGER NOT NULL, `lineTotalMinor` INTEGER NOT NULL, `notes` TEXT, `promotionName` TEXT, `basePriceMinor` INTEGER, `selectedOptionsJson` TEXT NOT NULL DEFAULT '[]', `productNameEn` TEXT NOT NULL DEFAULT '', `stockUnitCostMinor` INTEGER, `fiscalLineId` TEXT, `totalCostMinor` INTEGER DEFAULT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`invoiceId`) REFERENCES `sales_invoices`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`productId`) REFERENCES `products`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Indexes on both child keys keep the RESTRICT checks on invoice and product deletes cheap
        // and serve fetching one invoice's lines.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_invoice_lines_invoiceId` ON `sales_invoice_lines` (`invoiceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_invoice_lines_productId` ON `sales_invoice_lines` (`productId`)")
        // Child of sales_invoices with RESTRICT, so an invoice with payments cannot be deleted.
        // reference is the only optional column, and method is free TEXT with no check of allowed
        // values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sales_payments` (`id` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `method` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `reference` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`invoiceId`) REFERENCES `sales_invoices`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Indexes the child key so that one invoice's payments and the RESTRICT check can be
        // served without a scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_payments_invoiceId` ON `sales_payments` (`invoiceId`)")
        // Many defaults ('GENERIC', 'DEFAULT', 'OFF', 'AR', '{}' and 0) let a row written without
        // those columns still satisfy NOT NULL. fallbackPrinterId is nullable and is not a foreign
        // key, so SQLite does not require it to name an existing printer. There is no index beyond
        // the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `printers` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `role` TEXT NOT NULL, `transport` TEXT NOT NULL, `address` TEXT NOT NULL, `port` INTEGER NOT NULL, `paperWidthMm` INTEGER NOT NULL, `characterSet` TEXT NOT NULL, `templateId` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `fallbackPrinterId` TEXT, `showPreparationPrices` INTEGER NOT NULL DEFAULT 0, `profileId` TEXT NOT NULL DEFAULT 'GENERIC', `cutMode` TEXT NOT NULL DEFAULT 'DEFAULT', `drawerMode` TEXT NOT NULL DEFAULT 'OFF', `autoOpenDrawer` INTEGER NOT NULL DEFAULT 0, `receiptLanguage` TEXT NOT NULL DEFAULT 'AR', `layoutJson` TEXT NOT NULL DEFAULT '{}', PRIMARY KEY(`id`))")
        // The primary key spans all three columns, so a given (printerId, targetType, targetId)
        // route exists once. ON DELETE CASCADE means deleting a printer deletes its routes
        // automatically; this is the only cascading delete in the schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `print_routes` (`printerId` TEXT NOT NULL, `targetType` TEXT NOT NULL, `targetId` TEXT NOT NULL, PRIMARY KEY(`printerId`, `targetType`, `targetId`), FOREIGN KEY(`printerId`) REFERENCES `printers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // printerId is indexed in addition to being the leading primary key column; validation
        // expects this index by name.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_print_routes_printerId` ON `print_routes` (`printerId`)")
        // invoiceId and printerId are plain columns with no foreign keys, so a job row remains
        // when its invoice or printer is deleted. attempts is a required integer with no default,
        // and lastError and completedAtUtc are nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `print_jobs` (`id` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `printerId` TEXT NOT NULL, `kind` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `createdAtUtc` INTEGER NOT NULL, `completedAtUtc` INTEGER, PRIMARY KEY(`id`))")
        // The invoiceId, printerId and status indexes below serve finding jobs per invoice, per
        // printer or per status without a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_print_jobs_invoiceId` ON `print_jobs` (`invoiceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_print_jobs_printerId` ON `print_jobs` (`printerId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_print_jobs_status` ON `print_jobs` (`status`)")
        // printerId is nullable here, unlike in print_jobs. copyNumber is required but not unique,
        // so the same copy number may be recorded more than once for an invoice.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reprint_audit` (`id` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `printerId` TEXT, `copyNumber` INTEGER NOT NULL, `userId` TEXT NOT NULL, `reason` TEXT, `printedAtUtc` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Indexes invoiceId so that all reprint records for one invoice can be listed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_reprint_audit_invoiceId` ON `reprint_audit` (`invoiceId`)")
        // Suppliers have no foreign keys pointing at them anywhere in this schema, and only number
        // is constrained to be unique.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `suppliers` (`id` TEXT NOT NULL, `number` TEXT NOT NULL, `name` TEXT NOT NULL, `mobile` TEXT, `taxNumber` TEXT, `address` TEXT, `currentBalanceMinor` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Supplier number must be unique.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_suppliers_number` ON `suppliers` (`number`)")
        // No foreign keys. supplierName and supplierTaxNumber default to '' and
        // supplierDocumentDate to NULL, so inserts may leave those three out. paymentAccountId and
        // supplierInvoiceNumber are optional.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `purchase_invoices` (`id` TEXT NOT NULL, `invoiceNumber` TEXT NOT NULL, `supplierInvoiceNumber` TEXT, `paymentAccountId` TEXT, `supplierId` TEXT NOT NULL, `invoiceDateUtc` INTEGER NOT NULL, `subtotalMinor` INTEGER NOT NULL, `discountTotalMinor` INTEGER NOT NULL, `taxTotalMinor` INTEGER NOT NULL, `grandTotalMinor` INTEGER NOT NULL, `paidTotalMinor` INTEGER NOT NULL, `dueTotalMinor` INTEGER NOT NULL, `status` TEXT NOT NULL, `notes` TEXT, `createdByUserId` TEXT NOT NULL, `shiftId` TEXT, `supplierName` TEXT NOT NULL DEFAULT '', `supplierTaxNumber` TEXT NOT NULL DEFAULT '', `supplierDocumentDate` TEXT DEFAULT NULL, PRIMARY KEY(`id`))")
        // invoiceNumber is unique among purchase invoices, separately from the unique
        // invoiceNumber on sales_invoices.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_purchase_invoices_invoiceNumber` ON `purchase_invoices` (`invoiceNumber`)")
        // supplierId is indexed so that one supplier's invoices can be listed; it is not a foreign
        // key.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_invoices_supplierId` ON `purchase_invoices` (`supplierId`)")
        // Lines are tied to their invoice only by the invoiceId value, with no foreign key.
        // Deleting a purchase invoice does not touch its lines, and a line may name an invoice
        // that does not exist.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `purchase_invoice_lines` (`id` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `productId` TEXT NOT NULL, `productName` TEXT NOT NULL, `quantityMilli` INTEGER NOT NULL, `unitPriceMinor` INTEGER NOT NULL, `discountMinor` INTEGER NOT NULL, `taxRateBasisPoints` INTEGER NOT NULL, `taxMinor` INTEGER NOT NULL, `lineTotalMinor` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Indexes for fetching lines by invoice and by product.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_invoice_lines_invoiceId` ON `purchase_invoice_lines` (`invoiceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_purchase_invoice_lines_productId` ON `purchase_invoice_lines` (`productId`)")
        // Account number is unique. balanceMinor is a stored required INTEGER; the schema does not
        // derive it from account_entries.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `financial_accounts` (`id` TEXT NOT NULL, `number` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `balanceMinor` INTEGER NOT NULL, `showOnDashboard` INTEGER NOT NULL, `isSystem` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Two accounts cannot share a number.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_financial_accounts_number` ON `financial_accounts` (`number`)")
        // Each entry stores balanceBeforeMinor and balanceAfterMinor next to amountMinor. The
        // schema does not check how these three relate, so keeping them consistent is the writer's
        // job. accountId and referenceId are plain columns with no foreign keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `account_entries` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `type` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `balanceBeforeMinor` INTEGER NOT NULL, `balanceAfterMinor` INTEGER NOT NULL, `referenceType` TEXT NOT NULL, `referenceId` TEXT NOT NULL, `description` TEXT, `entryDateUtc` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The accountId, referenceId and entryDateUtc indexes serve listing entries per account,
        // per referenced record, and by date range.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_account_entries_accountId` ON `account_entries` (`accountId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_account_entries_referenceId` ON `account_entries` (`referenceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_account_entries_entryDateUtc` ON `account_entries` (`entryDateUtc`)")
        // purpose defaults to 'GENERAL' when left out. counterAccountId, customerId, supplierId,
        // partyName, paymentMethod, externalReference and shiftId are optional. isVoided is a
        // required INTEGER flag with no default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vouchers` (`id` TEXT NOT NULL, `number` TEXT NOT NULL, `type` TEXT NOT NULL, `accountId` TEXT NOT NULL, `counterAccountId` TEXT, `customerId` TEXT, `supplierId` TEXT, `amountMinor` INTEGER NOT NULL, `partyName` TEXT, `paymentMethod` TEXT, `description` TEXT NOT NULL, `externalReference` TEXT, `purpose` TEXT NOT NULL DEFAULT 'GENERAL', `voucherDateUtc` INTEGER NOT NULL, `shiftId` TEXT, `isVoided` INTEGER NOT NULL, `createdByUserId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Voucher number is unique.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_vouchers_number` ON `vouchers` (`number`)")
        // The accountId index lets one account's vouchers be listed without a scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vouchers_accountId` ON `vouchers` (`accountId`)")
        // actualCardMinor and actualTransferMinor are nullable while actualCashMinor is required.
        // balancesSnapshotJson defaults to ''. The stored expectedCashMinor and differenceMinor
        // are not computed by SQLite from the other columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cash_shifts` (`id` TEXT NOT NULL, `number` TEXT NOT NULL, `userId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `openedAtUtc` INTEGER NOT NULL, `closedAtUtc` INTEGER, `status` TEXT NOT NULL, `openingCashMinor` INTEGER NOT NULL, `cashSalesMinor` INTEGER NOT NULL, `cardSalesMinor` INTEGER NOT NULL, `transferSalesMinor` INTEGER NOT NULL, `receiptsMinor` INTEGER NOT NULL, `paymentsMinor` INTEGER NOT NULL, `expensesMinor` INTEGER NOT NULL, `cashPurchasesMinor` INTEGER NOT NULL, `cashAdjustmentMinor` INTEGER NOT NULL, `cardAdjustmentMinor` INTEGER NOT NULL, `transferAdjustmentMinor` INTEGER NOT NULL, `actualCardMinor` INTEGER, `actualTransferMinor` INTEGER, `expectedCashMinor` INTEGER NOT NULL, `actualCashMinor` INTEGER NOT NULL, `differenceMinor` INTEGER NOT NULL, `notes` TEXT, `balancesSnapshotJson` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // userId and status are indexed, without uniqueness, so nothing in the schema limits how
        // many shifts share one status.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cash_shifts_userId` ON `cash_shifts` (`userId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cash_shifts_status` ON `cash_shifts` (`status`)")
        // username is unique and required. email is nullable with a unique index, so many users
        // may have no email but two users can never share one. pinHash and googleSubject are
        // nullable. permissionsCsv is a single required TEXT column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` TEXT NOT NULL, `username` TEXT NOT NULL, `email` TEXT, `displayName` TEXT NOT NULL, `passwordHash` TEXT NOT NULL, `passwordSalt` TEXT NOT NULL, `pinHash` TEXT, `role` TEXT NOT NULL, `permissionsCsv` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `googleSubject` TEXT, PRIMARY KEY(`id`))")
        // A duplicate username is rejected on insert or update.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_users_username` ON `users` (`username`)")
        // Because NULLs are distinct in a unique index, several users without an email do not
        // conflict.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_users_email` ON `users` (`email`)")
        // beforeJson and afterJson are nullable, so an entry may record neither side. Everything
        // else, including summary, is required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audit_log` (`id` TEXT NOT NULL, `action` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `userId` TEXT NOT NULL, `summary` TEXT NOT NULL, `beforeJson` TEXT, `afterJson` TEXT, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The three indexes serve filtering by entity type, by entity id and by time.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audit_log_entityType` ON `audit_log` (`entityType`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audit_log_entityId` ON `audit_log` (`entityId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audit_log_createdAtUtc` ON `audit_log` (`createdAtUtc`)")
        // Small settings table with four required columns and no defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tax_config` (`id` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `rateBasisPoints` INTEGER NOT NULL, `pricesIncludeTax` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Seven columns carry defaults: mode 'SPEND', spendThresholdMinor 10000, invoiceThreshold
        // 10, minimumInvoiceMinor 1000, rewardPoints 10, pointValueMinor 100 and programId
        // 'initial'. Each literal must match the text given in the validation block, or validation
        // fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `loyalty_config` (`id` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `rewardRateBasisPoints` INTEGER NOT NULL, `mode` TEXT NOT NULL DEFAULT 'SPEND', `spendThresholdMinor` INTEGER NOT NULL DEFAULT 10000, `invoiceThreshold` INTEGER NOT NULL DEFAULT 10, `minimumInvoiceMinor` INTEGER NOT NULL DEFAULT 1000, `rewardPoints` INTEGER NOT NULL DEFAULT 10, `pointValueMinor` INTEGER NOT NULL DEFAULT 100, `programId` TEXT NOT NULL DEFAULT 'initial', PRIMARY KEY(`id`))")
        // Five columns default to '' and businessActivity to 'UNSPECIFIED'. logoUri is the only
        // nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `company_profile` (`id` TEXT NOT NULL, `companyName` TEXT NOT NULL, `branchName` TEXT NOT NULL, `taxNumber` TEXT NOT NULL, `phone` TEXT NOT NULL, `address` TEXT NOT NULL, `receiptFooter` TEXT NOT NULL, `logoUri` TEXT, `logoWidthPercent` INTEGER NOT NULL, `receiptFields` TEXT NOT NULL, `dailyOrderLabel` TEXT NOT NULL DEFAULT '', `diningLocations` TEXT NOT NULL DEFAULT '', `serviceTypesJson` TEXT NOT NULL DEFAULT '', `commercialRegistration` TEXT NOT NULL DEFAULT '', `businessActivity` TEXT NOT NULL DEFAULT 'UNSPECIFIED', PRIMARY KEY(`id`))")
        // The channel and destination fields are all required TEXT, so an unused one must hold
        // some value such as an empty string rather than NULL. telegramQueriesEnabled defaults to
        // 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `closing_report_config` (`id` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `channel` TEXT NOT NULL, `telegramBotToken` TEXT NOT NULL, `telegramChatId` TEXT NOT NULL, `emailAddress` TEXT NOT NULL, `telegramQueriesEnabled` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Every column except error is required. nextChunk is a required integer with no default,
        // and the table has no index beyond the primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `report_deliveries` (`id` TEXT NOT NULL, `shiftId` TEXT NOT NULL, `channel` TEXT NOT NULL, `destination` TEXT NOT NULL, `message` TEXT NOT NULL, `status` TEXT NOT NULL, `error` TEXT, `nextChunk` INTEGER NOT NULL, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // weekdaysMask defaults to 0. targetIds holds all targets in one TEXT value, and startsAt
        // and endsAt are required integers whose order SQLite does not check.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `promotions` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `startsAt` INTEGER NOT NULL, `endsAt` INTEGER NOT NULL, `kind` TEXT NOT NULL, `value` INTEGER NOT NULL, `targetType` TEXT NOT NULL, `targetIds` TEXT NOT NULL, `includeExtras` INTEGER NOT NULL, `printName` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `weekdaysMask` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Every column is required, and customerId and invoiceId are plain columns with no foreign
        // keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `loyalty_entries` (`id` TEXT NOT NULL, `customerId` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `invoiceNumber` TEXT NOT NULL, `programId` TEXT NOT NULL, `type` TEXT NOT NULL, `points` INTEGER NOT NULL, `units` INTEGER NOT NULL, `threshold` INTEGER NOT NULL, `reward` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The customerId, invoiceId and programId indexes serve listing entries by each of those
        // keys.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_loyalty_entries_customerId` ON `loyalty_entries` (`customerId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_loyalty_entries_invoiceId` ON `loyalty_entries` (`invoiceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_loyalty_entries_programId` ON `loyalty_entries` (`programId`)")
        // Keyed by id, so each sequence has exactly one row holding its lastNumber.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `number_sequences` (`id` TEXT NOT NULL, `lastNumber` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The primary key column is named key, which is backquoted like every other identifier
        // here. resolvedAtUtc is nullable, and telegram defaults to 'NONE'.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_alerts` (`key` TEXT NOT NULL, `level` TEXT NOT NULL, `message` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, `resolvedAtUtc` INTEGER, `notified` INTEGER NOT NULL, `telegram` TEXT NOT NULL DEFAULT 'NONE', PRIMARY KEY(`key`))")
        // SQLite keeps rows with NULL resolvedAtUtc in this index too, so a filter on
        // resolvedAtUtc IS NULL can use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fiscal_alerts_resolvedAtUtc` ON `fiscal_alerts` (`resolvedAtUtc`)")
        // Both oldUnitId and newUnitId carry unique indexes. A chain U1 to U2, then U2 to U3, is
        // allowed because U2 appears once as new and once as old, but two rows with the same
        // oldUnitId, or two with the same newUnitId, are rejected.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_unit_transitions` (`id` TEXT NOT NULL, `oldUnitId` TEXT NOT NULL, `newUnitId` TEXT NOT NULL, `oldLastNumber` INTEGER NOT NULL, `oldUnreported` INTEGER NOT NULL, `reason` TEXT NOT NULL, `userId` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // A given unit id can appear at most once in oldUnitId.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_unit_transitions_oldUnitId` ON `fiscal_unit_transitions` (`oldUnitId`)")
        // A given unit id can appear at most once in newUnitId.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_unit_transitions_newUnitId` ON `fiscal_unit_transitions` (`newUnitId`)")
        // The primary key is unitId, so each unit holds one environment row; a later write for the
        // same unit conflicts unless it replaces the row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_unit_environments` (`unitId` TEXT NOT NULL, `environment` TEXT NOT NULL, `recordedAtUtc` INTEGER NOT NULL, PRIMARY KEY(`unitId`))")
        // Three unique indexes follow. A rejected document can be corrected only once, a
        // replacement document can appear only once, and (rootDocumentId, attempt) is unique. Root
        // D may have attempts 1 and 2, but not two rows with attempt 1. None of the document ids
        // is a foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_corrections` (`id` TEXT NOT NULL, `saleId` TEXT NOT NULL, `rootDocumentId` TEXT NOT NULL, `rejectedDocumentId` TEXT NOT NULL, `replacementDocumentId` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `category` TEXT NOT NULL, `reason` TEXT NOT NULL, `authorityIssuesJson` TEXT NOT NULL, `changedFieldsJson` TEXT NOT NULL, `userId` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // One correction row per rejectedDocumentId.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_corrections_rejectedDocumentId` ON `fiscal_corrections` (`rejectedDocumentId`)")
        // One correction row per replacementDocumentId.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_corrections_replacementDocumentId` ON `fiscal_corrections` (`replacementDocumentId`)")
        // rootDocumentId leads this composite index, so it also serves lookups by root alone.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fiscal_corrections_rootDocumentId_attempt` ON `fiscal_corrections` (`rootDocumentId`, `attempt`)")
        // Room's own bookkeeping table. It is not in dropAllTables or onValidateSchema, so a
        // destructive reset leaves it and its row is overwritten below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one identity row even if this runs again.
        // The hash text must equal the identity hash passed to RoomOpenDelegate, or Room refuses
        // to open the file.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fd6b57facd2b26aa817e35b08eb7b395')")
      }

      // Drops every entity table by name with IF EXISTS, so a partly built schema can still be
      // cleared without errors. Room calls this when it falls back to destructive recreation, and
      // createAllTables then builds the schema again. Dropping a table also removes its indexes,
      // so they are not listed. room_master_table is not dropped here.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // The tables are listed in the same order as in createAllTables. A table added to one list
        // must be added to the other, or a destructive reset would leave the old table in the file
        // and createAllTables would then skip it because of IF NOT EXISTS.
        connection.execSQL("DROP TABLE IF EXISTS `purchase_returns`")
        connection.execSQL("DROP TABLE IF EXISTS `purchase_return_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `sales_returns`")
        connection.execSQL("DROP TABLE IF EXISTS `sales_return_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `sales_return_payments`")
        connection.execSQL("DROP TABLE IF EXISTS `shift_variance_settlements`")
        connection.execSQL("DROP TABLE IF EXISTS `ordinary_credit_sales`")
        connection.execSQL("DROP TABLE IF EXISTS `ordinary_credit_collections`")
        connection.execSQL("DROP TABLE IF EXISTS `receivable_allocations`")
        connection.execSQL("DROP TABLE IF EXISTS `operational_closings`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_documents`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_effects`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_packets`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_transmission_events`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_clearances`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_config`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `products`")
        connection.execSQL("DROP TABLE IF EXISTS `customers`")
        connection.execSQL("DROP TABLE IF EXISTS `sales_invoices`")
        connection.execSQL("DROP TABLE IF EXISTS `sales_invoice_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `sales_payments`")
        connection.execSQL("DROP TABLE IF EXISTS `printers`")
        connection.execSQL("DROP TABLE IF EXISTS `print_routes`")
        connection.execSQL("DROP TABLE IF EXISTS `print_jobs`")
        connection.execSQL("DROP TABLE IF EXISTS `reprint_audit`")
        connection.execSQL("DROP TABLE IF EXISTS `suppliers`")
        connection.execSQL("DROP TABLE IF EXISTS `purchase_invoices`")
        connection.execSQL("DROP TABLE IF EXISTS `purchase_invoice_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `financial_accounts`")
        connection.execSQL("DROP TABLE IF EXISTS `account_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `vouchers`")
        connection.execSQL("DROP TABLE IF EXISTS `cash_shifts`")
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `audit_log`")
        connection.execSQL("DROP TABLE IF EXISTS `tax_config`")
        connection.execSQL("DROP TABLE IF EXISTS `loyalty_config`")
        connection.execSQL("DROP TABLE IF EXISTS `company_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `closing_report_config`")
        connection.execSQL("DROP TABLE IF EXISTS `report_deliveries`")
        connection.execSQL("DROP TABLE IF EXISTS `promotions`")
        connection.execSQL("DROP TABLE IF EXISTS `loyalty_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `number_sequences`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_alerts`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_unit_transitions`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_unit_environments`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_corrections`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up Room's invalidation tracking on this connection, which is how Room learns that a
        // table changed so that queries observing that table can be rerun.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. It removes the triggers Room uses to keep FTS tables in
      // sync so that migrations can alter tables freely. None of the tables created in this
      // delegate is an FTS table.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Checks the file table by table, in the same order as createAllTables. For each table it
      // builds the expected TableInfo from columns, foreign keys and indexes, reads the live
      // definition, and returns a failed result at the first difference, naming the table and
      // printing both Expected and Found. Only after every table matches does it return a valid
      // result. A failed result makes Room refuse the database after migrations, so each CREATE
      // change needs a matching change here.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Columns are keyed by name and compared as a whole map, so a column that exists on disk
        // but not here, or the reverse, is a mismatch. Insertion order does not matter.
        val _columnsPurchaseReturns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, NOT NULL flag, primary key position,
        // default value text, and origin. Position 1 marks id as the first and only primary key
        // column, and 0 marks an ordinary column. Types are compared by SQLite affinity, so a
        // change such as INTEGER to TEXT is a mismatch while spelling variants with the same
        // affinity are not.
        _columnsPurchaseReturns.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("number", TableInfo.Column("number", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("supplierId", TableInfo.Column("supplierId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("returnedAtUtc", TableInfo.Column("returnedAtUtc", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("totalMinor", TableInfo.Column("totalMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("taxMinor", TableInfo.Column("taxMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("refundedMinor", TableInfo.Column("refundedMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("supplierReductionMinor",
            TableInfo.Column("supplierReductionMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // false marks accountId as nullable, matching the CREATE statement where it has no NOT
        // NULL. Changing nullability in only one place fails validation.
        _columnsPurchaseReturns.put("accountId", TableInfo.Column("accountId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("voucherId", TableInfo.Column("voucherId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("supplierCreditNumber",
            TableInfo.Column("supplierCreditNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturns.put("costVarianceMinor",
            TableInfo.Column("costVarianceMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is given as the SQL text 0 and must match the DEFAULT clause read back from
        // the file. A DEFAULT edited only in the CREATE statement, or only here, fails validation.
        _columnsPurchaseReturns.put("retainedPriceMinor",
            TableInfo.Column("retainedPriceMinor", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        // A DEFAULT NULL clause is recorded as the text NULL. A Kotlin null in this slot, as on
        // most columns, means no default is expected.
        _columnsPurchaseReturns.put("supplierCreditDate",
            TableInfo.Column("supplierCreditDate", "TEXT", false, 0, "NULL",
            TableInfo.CREATED_FROM_ENTITY))
        // Empty set because purchase_returns declares no foreign keys; it must equal the empty
        // list that SQLite reports for the table.
        val _foreignKeysPurchaseReturns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPurchaseReturns: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are name, unique flag, column list and one sort order per column.
        // true here mirrors the CREATE UNIQUE INDEX on number; an index name or unique flag that
        // differs from the file is a mismatch.
        _indicesPurchaseReturns.add(TableInfo.Index("index_purchase_returns_number", true,
            listOf("number"), listOf("ASC")))
        _indicesPurchaseReturns.add(TableInfo.Index("index_purchase_returns_invoiceId", false,
            listOf("invoiceId"), listOf("ASC")))
        _indicesPurchaseReturns.add(TableInfo.Index("index_purchase_returns_supplierId", false,
            listOf("supplierId"), listOf("ASC")))
        _indicesPurchaseReturns.add(TableInfo.Index("index_purchase_returns_returnedAtUtc", false,
            listOf("returnedAtUtc"), listOf("ASC")))
        _indicesPurchaseReturns.add(TableInfo.Index("index_purchase_returns_voucherId", true,
            listOf("voucherId"), listOf("ASC")))
        // Combines the expected columns, foreign keys and indexes into one description for
        // comparison.
        val _infoPurchaseReturns: TableInfo = TableInfo("purchase_returns", _columnsPurchaseReturns,
            _foreignKeysPurchaseReturns, _indicesPurchaseReturns)
        // read queries the live table through SQLite's table, foreign key and index listings and
        // returns the same shape, so the two can be compared directly.
        val _existingPurchaseReturns: TableInfo = read(connection, "purchase_returns")
        // Foreign keys and indexes are held in sets, so the order in which they were added above
        // does not affect the result; only their contents count.
        if (!_infoPurchaseReturns.equals(_existingPurchaseReturns)) {
          // Returns at the first mismatch, so later tables are not checked. trimMargin strips
          // everything up to each | so the message lines start cleanly, and the text names the
          // table followed by its entity class in parentheses.
          return ValidationResult(false,
              """
              |purchase_returns(sa.zalmetra.pos.data.PurchaseReturnEntity).
              | Expected:
              |$_infoPurchaseReturns
              | Found:
              |$_existingPurchaseReturns
              """.trimMargin())
        }
        // Expected shape of purchase_return_lines: twelve columns with id as the sole primary key,
        // no foreign keys, and two indexes.
        val _columnsPurchaseReturnLines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPurchaseReturnLines.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturnLines.put("returnId", TableInfo.Column("returnId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturnLines.put("originalLineId", TableInfo.Column("originalLineId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturnLines.put("productId", TableInfo.Column("productId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturnLines.put("productName", TableInfo.Column("productName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturnLines.put("quantityMilli", TableInfo.Column("quantityMilli", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturnLines.put("totalMinor", TableInfo.Column("totalMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturnLines.put("taxMinor", TableInfo.Column("taxMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturnLines.put("bookCostMinor", TableInfo.Column("bookCostMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default -1 is compared as text with the DEFAULT clause on disk. entitledTaxMinor
        // below carries the same value, and both must move together with the CREATE statement.
        _columnsPurchaseReturnLines.put("entitledGrossMinor",
            TableInfo.Column("entitledGrossMinor", "INTEGER", true, 0, "-1",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseReturnLines.put("entitledTaxMinor",
            TableInfo.Column("entitledTaxMinor", "INTEGER", true, 0, "-1",
            TableInfo.CREATED_FROM_ENTITY))
        // nullable, with no default text. An INSERT that leaves this column out stores NULL.
        _columnsPurchaseReturnLines.put("manualUnitGrossMinor",
            TableInfo.Column("manualUnitGrossMinor", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are expected, which matches the CREATE statement where returnId is only
        // indexed.
        val _foreignKeysPurchaseReturnLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPurchaseReturnLines: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPurchaseReturnLines.add(TableInfo.Index("index_purchase_return_lines_returnId", false,
            listOf("returnId"), listOf("ASC")))
        _indicesPurchaseReturnLines.add(TableInfo.Index("index_purchase_return_lines_originalLineId",
            false, listOf("originalLineId"), listOf("ASC")))
        val _infoPurchaseReturnLines: TableInfo = TableInfo("purchase_return_lines",
            _columnsPurchaseReturnLines, _foreignKeysPurchaseReturnLines,
            _indicesPurchaseReturnLines)
        // A mismatch here stops validation before sales_returns is examined.
        val _existingPurchaseReturnLines: TableInfo = read(connection, "purchase_return_lines")
        if (!_infoPurchaseReturnLines.equals(_existingPurchaseReturnLines)) {
          return ValidationResult(false,
              """
              |purchase_return_lines(sa.zalmetra.pos.data.PurchaseReturnLineEntity).
              | Expected:
              |$_infoPurchaseReturnLines
              | Found:
              |$_existingPurchaseReturnLines
              """.trimMargin())
        }
        // Expected shape of sales_returns. Every column is required except fiscalDocumentId, and
        // the table has one foreign key and five indexes.
        val _columnsSalesReturns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSalesReturns.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("number", TableInfo.Column("number", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("returnedAtUtc", TableInfo.Column("returnedAtUtc", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("shiftId", TableInfo.Column("shiftId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("netMinor", TableInfo.Column("netMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("taxMinor", TableInfo.Column("taxMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("grossMinor", TableInfo.Column("grossMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("roundingMinor", TableInfo.Column("roundingMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("costMinor", TableInfo.Column("costMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("discountMinor", TableInfo.Column("discountMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("debtReductionMinor", TableInfo.Column("debtReductionMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("retainedPriceMinor", TableInfo.Column("retainedPriceMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("restoredPoints", TableInfo.Column("restoredPoints", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("reversedUnits", TableInfo.Column("reversedUnits", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("reversedPoints", TableInfo.Column("reversedPoints", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturns.put("fiscalDocumentId", TableInfo.Column("fiscalDocumentId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // allQuantitiesReturned has the default text 0, the only default in this table.
        _columnsSalesReturns.put("allQuantitiesReturned",
            TableInfo.Column("allQuantitiesReturned", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSalesReturns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The ForeignKey arguments are parent table, ON DELETE action, ON UPDATE action, child
        // columns, and parent columns. This mirrors FOREIGN KEY(invoiceId) REFERENCES
        // sales_invoices(id) ON DELETE RESTRICT with no update action.
        _foreignKeysSalesReturns.add(TableInfo.ForeignKey("sales_invoices", "RESTRICT", "NO ACTION",
            listOf("invoiceId"), listOf("id")))
        val _indicesSalesReturns: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSalesReturns.add(TableInfo.Index("index_sales_returns_number", true, listOf("number"),
            listOf("ASC")))
        _indicesSalesReturns.add(TableInfo.Index("index_sales_returns_invoiceId", false,
            listOf("invoiceId"), listOf("ASC")))
        _indicesSalesReturns.add(TableInfo.Index("index_sales_returns_shiftId", false,
            listOf("shiftId"), listOf("ASC")))
        _indicesSalesReturns.add(TableInfo.Index("index_sales_returns_returnedAtUtc", false,
            listOf("returnedAtUtc"), listOf("ASC")))
        // true records the unique flag on the nullable fiscalDocumentId index.
        _indicesSalesReturns.add(TableInfo.Index("index_sales_returns_fiscalDocumentId", true,
            listOf("fiscalDocumentId"), listOf("ASC")))
        val _infoSalesReturns: TableInfo = TableInfo("sales_returns", _columnsSalesReturns,
            _foreignKeysSalesReturns, _indicesSalesReturns)
        // The live definition includes the foreign key reported by SQLite, which must equal the
        // single expected entry above.
        val _existingSalesReturns: TableInfo = read(connection, "sales_returns")
        if (!_infoSalesReturns.equals(_existingSalesReturns)) {
          return ValidationResult(false,
              """
              |sales_returns(sa.zalmetra.pos.data.SalesReturnEntity).
              | Expected:
              |$_infoSalesReturns
              | Found:
              |$_existingSalesReturns
              """.trimMargin())
        }
        // Expected shape of sales_return_lines: eighteen columns, none with a default, one foreign
        // key to sales_returns, and three indexes.
        val _columnsSalesReturnLines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSalesReturnLines.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("returnId", TableInfo.Column("returnId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("originalLineId", TableInfo.Column("originalLineId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("productId", TableInfo.Column("productId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("nameAr", TableInfo.Column("nameAr", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("nameEn", TableInfo.Column("nameEn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("quantityMilli", TableInfo.Column("quantityMilli", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("stockMilli", TableInfo.Column("stockMilli", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("costMinor", TableInfo.Column("costMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("netMinor", TableInfo.Column("netMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("taxMinor", TableInfo.Column("taxMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("grossMinor", TableInfo.Column("grossMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("entitledNetMinor", TableInfo.Column("entitledNetMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("entitledTaxMinor", TableInfo.Column("entitledTaxMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("entitledGrossMinor", TableInfo.Column("entitledGrossMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("discountMinor", TableInfo.Column("discountMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // manualUnitGrossMinor is the only nullable column expected here, matching the CREATE
        // statement.
        _columnsSalesReturnLines.put("manualUnitGrossMinor",
            TableInfo.Column("manualUnitGrossMinor", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnLines.put("snapshotJson", TableInfo.Column("snapshotJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSalesReturnLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The line-to-return link with RESTRICT on delete and NO ACTION on update; child column
        // returnId maps to parent column id.
        _foreignKeysSalesReturnLines.add(TableInfo.ForeignKey("sales_returns", "RESTRICT", "NO ACTION",
            listOf("returnId"), listOf("id")))
        val _indicesSalesReturnLines: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSalesReturnLines.add(TableInfo.Index("index_sales_return_lines_returnId", false,
            listOf("returnId"), listOf("ASC")))
        _indicesSalesReturnLines.add(TableInfo.Index("index_sales_return_lines_originalLineId", false,
            listOf("originalLineId"), listOf("ASC")))
        // The productId index is expected even though no foreign key to products exists on this
        // table.
        _indicesSalesReturnLines.add(TableInfo.Index("index_sales_return_lines_productId", false,
            listOf("productId"), listOf("ASC")))
        val _infoSalesReturnLines: TableInfo = TableInfo("sales_return_lines",
            _columnsSalesReturnLines, _foreignKeysSalesReturnLines, _indicesSalesReturnLines)
        val _existingSalesReturnLines: TableInfo = read(connection, "sales_return_lines")
        if (!_infoSalesReturnLines.equals(_existingSalesReturnLines)) {
          return ValidationResult(false,
              """
              |sales_return_lines(sa.zalmetra.pos.data.SalesReturnLineEntity).
              | Expected:
              |$_infoSalesReturnLines
              | Found:
              |$_existingSalesReturnLines
              """.trimMargin())
        }
        // Expected shape of sales_return_payments, with two nullable columns, collectionKey and
        // entryId.
        val _columnsSalesReturnPayments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSalesReturnPayments.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnPayments.put("returnId", TableInfo.Column("returnId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnPayments.put("sourceKey", TableInfo.Column("sourceKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnPayments.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnPayments.put("method", TableInfo.Column("method", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnPayments.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnPayments.put("collectionKey", TableInfo.Column("collectionKey", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesReturnPayments.put("entryId", TableInfo.Column("entryId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSalesReturnPayments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Same RESTRICT link to sales_returns as the return lines, this time from the payment
        // rows.
        _foreignKeysSalesReturnPayments.add(TableInfo.ForeignKey("sales_returns", "RESTRICT", "NO ACTION",
            listOf("returnId"), listOf("id")))
        val _indicesSalesReturnPayments: MutableSet<TableInfo.Index> = mutableSetOf()
        // The four non-unique indexes below must all exist on disk under these exact names.
        _indicesSalesReturnPayments.add(TableInfo.Index("index_sales_return_payments_returnId", false,
            listOf("returnId"), listOf("ASC")))
        _indicesSalesReturnPayments.add(TableInfo.Index("index_sales_return_payments_collectionKey",
            false, listOf("collectionKey"), listOf("ASC")))
        _indicesSalesReturnPayments.add(TableInfo.Index("index_sales_return_payments_entryId", false,
            listOf("entryId"), listOf("ASC")))
        _indicesSalesReturnPayments.add(TableInfo.Index("index_sales_return_payments_accountId", false,
            listOf("accountId"), listOf("ASC")))
        val _infoSalesReturnPayments: TableInfo = TableInfo("sales_return_payments",
            _columnsSalesReturnPayments, _foreignKeysSalesReturnPayments,
            _indicesSalesReturnPayments)
        val _existingSalesReturnPayments: TableInfo = read(connection, "sales_return_payments")
        if (!_infoSalesReturnPayments.equals(_existingSalesReturnPayments)) {
          return ValidationResult(false,
              """
              |sales_return_payments(sa.zalmetra.pos.data.SalesReturnPaymentEntity).
              | Expected:
              |$_infoSalesReturnPayments
              | Found:
              |$_existingSalesReturnPayments
              """.trimMargin())
        }
        // Expected shape of shift_variance_settlements: eleven required columns and two unique
        // indexes.
        val _columnsShiftVarianceSettlements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsShiftVarianceSettlements.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("shiftId", TableInfo.Column("shiftId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("channel", TableInfo.Column("channel", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("differenceMinor",
            TableInfo.Column("differenceMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("treatment", TableInfo.Column("treatment", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("accountId", TableInfo.Column("accountId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("voucherId", TableInfo.Column("voucherId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("voucherNumber", TableInfo.Column("voucherNumber", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("approvedBy", TableInfo.Column("approvedBy", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("approvedAtUtc", TableInfo.Column("approvedAtUtc",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShiftVarianceSettlements.put("reason", TableInfo.Column("reason", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShiftVarianceSettlements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShiftVarianceSettlements: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesShiftVarianceSettlements.add(TableInfo.Index("index_shift_variance_settlements_voucherId",
            true, listOf("voucherId"), listOf("ASC")))
        // The composite index lists both columns and one ASC order per column. Swapping the column
        // order would not match the index built by CREATE UNIQUE INDEX.
        _indicesShiftVarianceSettlements.add(TableInfo.Index("index_shift_variance_settlements_shiftId_channel",
            true, listOf("shiftId", "channel"), listOf("ASC", "ASC")))
        val _infoShiftVarianceSettlements: TableInfo = TableInfo("shift_variance_settlements",
            _columnsShiftVarianceSettlements, _foreignKeysShiftVarianceSettlements,
            _indicesShiftVarianceSettlements)
        val _existingShiftVarianceSettlements: TableInfo =
            read(connection, "shift_variance_settlements")
        if (!_infoShiftVarianceSettlements.equals(_existingShiftVarianceSettlements)) {
          return ValidationResult(false,
              """
              |shift_variance_settlements(sa.zalmetra.pos.data.ShiftVarianceSettlement).
              | Expected:
              |$_infoShiftVarianceSettlements
              | Found:
              |$_existingShiftVarianceSettlements
              """.trimMargin())
        }
        // invoiceId carries primary key position 1, so it is the key rather than an id column.
        val _columnsOrdinaryCreditSales: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOrdinaryCreditSales.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditSales.put("customerId", TableInfo.Column("customerId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditSales.put("originalDueMinor", TableInfo.Column("originalDueMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys and a single customerId index are expected.
        val _foreignKeysOrdinaryCreditSales: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOrdinaryCreditSales: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOrdinaryCreditSales.add(TableInfo.Index("index_ordinary_credit_sales_customerId", false,
            listOf("customerId"), listOf("ASC")))
        val _infoOrdinaryCreditSales: TableInfo = TableInfo("ordinary_credit_sales",
            _columnsOrdinaryCreditSales, _foreignKeysOrdinaryCreditSales,
            _indicesOrdinaryCreditSales)
        val _existingOrdinaryCreditSales: TableInfo = read(connection, "ordinary_credit_sales")
        if (!_infoOrdinaryCreditSales.equals(_existingOrdinaryCreditSales)) {
          return ValidationResult(false,
              """
              |ordinary_credit_sales(sa.zalmetra.pos.data.OrdinaryCreditSale).
              | Expected:
              |$_infoOrdinaryCreditSales
              | Found:
              |$_existingOrdinaryCreditSales
              """.trimMargin())
        }
        // requestKey is the primary key here; reversesKey is the only nullable column.
        val _columnsOrdinaryCreditCollections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOrdinaryCreditCollections.put("requestKey", TableInfo.Column("requestKey", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditCollections.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditCollections.put("customerId", TableInfo.Column("customerId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditCollections.put("voucherId", TableInfo.Column("voucherId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditCollections.put("accountId", TableInfo.Column("accountId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditCollections.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditCollections.put("description", TableInfo.Column("description", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditCollections.put("userId", TableInfo.Column("userId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditCollections.put("reversesKey", TableInfo.Column("reversesKey", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrdinaryCreditCollections.put("createdAtUtc", TableInfo.Column("createdAtUtc",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are expected for ordinary_credit_collections.
        val _foreignKeysOrdinaryCreditCollections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOrdinaryCreditCollections: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOrdinaryCreditCollections.add(TableInfo.Index("index_ordinary_credit_collections_invoiceId",
            false, listOf("invoiceId"), listOf("ASC")))
        _indicesOrdinaryCreditCollections.add(TableInfo.Index("index_ordinary_credit_collections_customerId",
            false, listOf("customerId"), listOf("ASC")))
        val _infoOrdinaryCreditCollections: TableInfo = TableInfo("ordinary_credit_collections",
            _columnsOrdinaryCreditCollections, _foreignKeysOrdinaryCreditCollections,
            _indicesOrdinaryCreditCollections)
        val _existingOrdinaryCreditCollections: TableInfo =
            read(connection, "ordinary_credit_collections")
        if (!_infoOrdinaryCreditCollections.equals(_existingOrdinaryCreditCollections)) {
          return ValidationResult(false,
              """
              |ordinary_credit_collections(sa.zalmetra.pos.data.OrdinaryCreditCollection).
              | Expected:
              |$_infoOrdinaryCreditCollections
              | Found:
              |$_existingOrdinaryCreditCollections
              """.trimMargin())
        }
        // Expected shape of receivable_allocations with a two-column primary key.
        val _columnsReceivableAllocations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReceivableAllocations.put("requestKey", TableInfo.Column("requestKey", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 makes invoiceId the second part of the composite key. Swapping positions with
        // requestKey would describe PRIMARY KEY(invoiceId, requestKey), which does not match the
        // file.
        _columnsReceivableAllocations.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceivableAllocations.put("voucherId", TableInfo.Column("voucherId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceivableAllocations.put("customerId", TableInfo.Column("customerId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceivableAllocations.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // reversesKey is nullable here too, and also indexed below.
        _columnsReceivableAllocations.put("reversesKey", TableInfo.Column("reversesKey", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceivableAllocations.put("createdBy", TableInfo.Column("createdBy", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceivableAllocations.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceivableAllocations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReceivableAllocations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReceivableAllocations.add(TableInfo.Index("index_receivable_allocations_invoiceId",
            false, listOf("invoiceId"), listOf("ASC")))
        _indicesReceivableAllocations.add(TableInfo.Index("index_receivable_allocations_voucherId",
            false, listOf("voucherId"), listOf("ASC")))
        _indicesReceivableAllocations.add(TableInfo.Index("index_receivable_allocations_reversesKey",
            false, listOf("reversesKey"), listOf("ASC")))
        val _infoReceivableAllocations: TableInfo = TableInfo("receivable_allocations",
            _columnsReceivableAllocations, _foreignKeysReceivableAllocations,
            _indicesReceivableAllocations)
        val _existingReceivableAllocations: TableInfo = read(connection, "receivable_allocations")
        if (!_infoReceivableAllocations.equals(_existingReceivableAllocations)) {
          return ValidationResult(false,
              """
              |receivable_allocations(sa.zalmetra.pos.fiscal.ReceivableAllocationEntity).
              | Expected:
              |$_infoReceivableAllocations
              | Found:
              |$_existingReceivableAllocations
              """.trimMargin())
        }
        // Expected shape of operational_closings, keyed by shiftId, with five required columns.
        val _columnsOperationalClosings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOperationalClosings.put("shiftId", TableInfo.Column("shiftId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalClosings.put("requestKey", TableInfo.Column("requestKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalClosings.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalClosings.put("createdBy", TableInfo.Column("createdBy", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalClosings.put("snapshotJson", TableInfo.Column("snapshotJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOperationalClosings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // An empty index set must match a table with no declared indexes; the primary key's own
        // index is not counted among declared indexes.
        val _indicesOperationalClosings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOperationalClosings: TableInfo = TableInfo("operational_closings",
            _columnsOperationalClosings, _foreignKeysOperationalClosings,
            _indicesOperationalClosings)
        val _existingOperationalClosings: TableInfo = read(connection, "operational_closings")
        if (!_infoOperationalClosings.equals(_existingOperationalClosings)) {
          return ValidationResult(false,
              """
              |operational_closings(sa.zalmetra.pos.fiscal.ClosingArchiveEntity).
              | Expected:
              |$_infoOperationalClosings
              | Found:
              |$_existingOperationalClosings
              """.trimMargin())
        }
        // Expected shape of fiscal_documents: twenty-eight columns with no defaults and no foreign
        // keys.
        val _columnsFiscalDocuments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalDocuments.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("operationKey", TableInfo.Column("operationKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("requestHash", TableInfo.Column("requestHash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("number", TableInfo.Column("number", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("subtype", TableInfo.Column("subtype", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // originalId is the only nullable column in the document header.
        _columnsFiscalDocuments.put("originalId", TableInfo.Column("originalId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("unitId", TableInfo.Column("unitId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("issuedAtUtc", TableInfo.Column("issuedAtUtc", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("supplyDate", TableInfo.Column("supplyDate", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("sellerJson", TableInfo.Column("sellerJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("buyerJson", TableInfo.Column("buyerJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("netMinor", TableInfo.Column("netMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("taxMinor", TableInfo.Column("taxMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("totalMinor", TableInfo.Column("totalMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("roundingMinor", TableInfo.Column("roundingMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("payableMinor", TableInfo.Column("payableMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("createdBy", TableInfo.Column("createdBy", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("shiftId", TableInfo.Column("shiftId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("taxCurrency", TableInfo.Column("taxCurrency", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("calculationVersion", TableInfo.Column("calculationVersion",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("snapshotVersion", TableInfo.Column("snapshotVersion", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("lifecycle", TableInfo.Column("lifecycle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("phaseTwoJson", TableInfo.Column("phaseTwoJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDocuments.put("taxBreakdownJson", TableInfo.Column("taxBreakdownJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalDocuments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFiscalDocuments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFiscalDocuments.add(TableInfo.Index("index_fiscal_documents_operationKey", true,
            listOf("operationKey"), listOf("ASC")))
        // The composite unique index on (unitId, number) with one ASC entry per column.
        _indicesFiscalDocuments.add(TableInfo.Index("index_fiscal_documents_unitId_number", true,
            listOf("unitId", "number"), listOf("ASC", "ASC")))
        _indicesFiscalDocuments.add(TableInfo.Index("index_fiscal_documents_originalId", false,
            listOf("originalId"), listOf("ASC")))
        val _infoFiscalDocuments: TableInfo = TableInfo("fiscal_documents", _columnsFiscalDocuments,
            _foreignKeysFiscalDocuments, _indicesFiscalDocuments)
        // Reading this table also captures its indexes, so a lost unique index on operationKey
        // would show up as a mismatch.
        val _existingFiscalDocuments: TableInfo = read(connection, "fiscal_documents")
        if (!_infoFiscalDocuments.equals(_existingFiscalDocuments)) {
          return ValidationResult(false,
              """
              |fiscal_documents(sa.zalmetra.pos.fiscal.FiscalDocumentEntity).
              | Expected:
              |$_infoFiscalDocuments
              | Found:
              |$_existingFiscalDocuments
              """.trimMargin())
        }
        // Expected shape of fiscal_lines, including nullable originalLineId and rateBasisPoints.
        val _columnsFiscalLines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalLines.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("documentId", TableInfo.Column("documentId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("originalLineId", TableInfo.Column("originalLineId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("productId", TableInfo.Column("productId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("nameAr", TableInfo.Column("nameAr", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("nameEn", TableInfo.Column("nameEn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("unitCode", TableInfo.Column("unitCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("quantityMilli", TableInfo.Column("quantityMilli", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("stockQuantityMilli", TableInfo.Column("stockQuantityMilli", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("netUnitPrice", TableInfo.Column("netUnitPrice", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("rateBasisPoints", TableInfo.Column("rateBasisPoints", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("reasonCode", TableInfo.Column("reasonCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("lineAllowanceMinor", TableInfo.Column("lineAllowanceMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("lineNetMinor", TableInfo.Column("lineNetMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("lineVatMinor", TableInfo.Column("lineVatMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("documentAllowanceMinor",
            TableInfo.Column("documentAllowanceMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("taxableMinor", TableInfo.Column("taxableMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("costMinor", TableInfo.Column("costMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("inputUnitPrice", TableInfo.Column("inputUnitPrice", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalLines.put("priceIncludesVat", TableInfo.Column("priceIncludesVat", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The description records only table, actions and columns. The DEFERRABLE INITIALLY
        // DEFERRED part lives only in the CREATE statement and is not carried by this object.
        _foreignKeysFiscalLines.add(TableInfo.ForeignKey("fiscal_documents", "RESTRICT", "NO ACTION",
            listOf("documentId"), listOf("id")))
        val _indicesFiscalLines: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFiscalLines.add(TableInfo.Index("index_fiscal_lines_documentId", false,
            listOf("documentId"), listOf("ASC")))
        _indicesFiscalLines.add(TableInfo.Index("index_fiscal_lines_originalLineId", false,
            listOf("originalLineId"), listOf("ASC")))
        val _infoFiscalLines: TableInfo = TableInfo("fiscal_lines", _columnsFiscalLines,
            _foreignKeysFiscalLines, _indicesFiscalLines)
        val _existingFiscalLines: TableInfo = read(connection, "fiscal_lines")
        if (!_infoFiscalLines.equals(_existingFiscalLines)) {
          return ValidationResult(false,
              """
              |fiscal_lines(sa.zalmetra.pos.fiscal.FiscalLineEntity).
              | Expected:
              |$_infoFiscalLines
              | Found:
              |$_existingFiscalLines
              """.trimMargin())
        }
        // Expected shape of fiscal_effects: five required columns.
        val _columnsFiscalEffects: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalEffects.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalEffects.put("documentId", TableInfo.Column("documentId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalEffects.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalEffects.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalEffects.put("amount", TableInfo.Column("amount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalEffects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Same restricting link to fiscal_documents as fiscal_lines.
        _foreignKeysFiscalEffects.add(TableInfo.ForeignKey("fiscal_documents", "RESTRICT", "NO ACTION",
            listOf("documentId"), listOf("id")))
        val _indicesFiscalEffects: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFiscalEffects.add(TableInfo.Index("index_fiscal_effects_documentId", false,
            listOf("documentId"), listOf("ASC")))
        val _infoFiscalEffects: TableInfo = TableInfo("fiscal_effects", _columnsFiscalEffects,
            _foreignKeysFiscalEffects, _indicesFiscalEffects)
        val _existingFiscalEffects: TableInfo = read(connection, "fiscal_effects")
        if (!_infoFiscalEffects.equals(_existingFiscalEffects)) {
          return ValidationResult(false,
              """
              |fiscal_effects(sa.zalmetra.pos.fiscal.FiscalEffectEntity).
              | Expected:
              |$_infoFiscalEffects
              | Found:
              |$_existingFiscalEffects
              """.trimMargin())
        }
        // Expected shape of fiscal_packets, with documentId as primary key position 1.
        val _columnsFiscalPackets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalPackets.put("documentId", TableInfo.Column("documentId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalPackets.put("unitId", TableInfo.Column("unitId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalPackets.put("uuid", TableInfo.Column("uuid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalPackets.put("icv", TableInfo.Column("icv", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalPackets.put("invoiceHash", TableInfo.Column("invoiceHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalPackets.put("previousInvoiceHash", TableInfo.Column("previousInvoiceHash",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // BLOB affinity is expected for signedXml; storing it as TEXT in the file would be a
        // mismatch.
        _columnsFiscalPackets.put("signedXml", TableInfo.Column("signedXml", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalPackets.put("payloadSha256", TableInfo.Column("payloadSha256", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalPackets.put("certificateFingerprint",
            TableInfo.Column("certificateFingerprint", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalPackets.put("endpointKind", TableInfo.Column("endpointKind", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalPackets.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalPackets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The packet's documentId is both its key and its link to fiscal_documents.
        _foreignKeysFiscalPackets.add(TableInfo.ForeignKey("fiscal_documents", "RESTRICT", "NO ACTION",
            listOf("documentId"), listOf("id")))
        val _indicesFiscalPackets: MutableSet<TableInfo.Index> = mutableSetOf()
        // Four indexes are expected; three of them are unique.
        _indicesFiscalPackets.add(TableInfo.Index("index_fiscal_packets_unitId", false,
            listOf("unitId"), listOf("ASC")))
        _indicesFiscalPackets.add(TableInfo.Index("index_fiscal_packets_unitId_icv", true,
            listOf("unitId", "icv"), listOf("ASC", "ASC")))
        _indicesFiscalPackets.add(TableInfo.Index("index_fiscal_packets_uuid", true, listOf("uuid"),
            listOf("ASC")))
        _indicesFiscalPackets.add(TableInfo.Index("index_fiscal_packets_payloadSha256", true,
            listOf("payloadSha256"), listOf("ASC")))
        val _infoFiscalPackets: TableInfo = TableInfo("fiscal_packets", _columnsFiscalPackets,
            _foreignKeysFiscalPackets, _indicesFiscalPackets)
        val _existingFiscalPackets: TableInfo = read(connection, "fiscal_packets")
        if (!_infoFiscalPackets.equals(_existingFiscalPackets)) {
          return ValidationResult(false,
              """
              |fiscal_packets(sa.zalmetra.pos.fiscal.FiscalPacketEntity).
              | Expected:
              |$_infoFiscalPackets
              | Found:
              |$_existingFiscalPackets
              """.trimMargin())
        }
        // Expected shape of fiscal_transmission_events; httpStatus is the only nullable column.
        val _columnsFiscalTransmissionEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalTransmissionEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("documentId", TableInfo.Column("documentId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("requestHash", TableInfo.Column("requestHash", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("httpStatus", TableInfo.Column("httpStatus", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("authorityStatus", TableInfo.Column("authorityStatus",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("issuesJson", TableInfo.Column("issuesJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("previousEventHash",
            TableInfo.Column("previousEventHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("eventHash", TableInfo.Column("eventHash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalTransmissionEvents.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalTransmissionEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The parent column is documentId rather than id, because fiscal_packets is keyed by
        // documentId. The child and parent column lists pair up by position.
        _foreignKeysFiscalTransmissionEvents.add(TableInfo.ForeignKey("fiscal_packets", "RESTRICT",
            "NO ACTION", listOf("documentId"), listOf("documentId")))
        val _indicesFiscalTransmissionEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique (documentId, ordinal) index.
        _indicesFiscalTransmissionEvents.add(TableInfo.Index("index_fiscal_transmission_events_documentId_ordinal",
            true, listOf("documentId", "ordinal"), listOf("ASC", "ASC")))
        _indicesFiscalTransmissionEvents.add(TableInfo.Index("index_fiscal_transmission_events_createdAtUtc",
            false, listOf("createdAtUtc"), listOf("ASC")))
        val _infoFiscalTransmissionEvents: TableInfo = TableInfo("fiscal_transmission_events",
            _columnsFiscalTransmissionEvents, _foreignKeysFiscalTransmissionEvents,
            _indicesFiscalTransmissionEvents)
        val _existingFiscalTransmissionEvents: TableInfo =
            read(connection, "fiscal_transmission_events")
        if (!_infoFiscalTransmissionEvents.equals(_existingFiscalTransmissionEvents)) {
          return ValidationResult(false,
              """
              |fiscal_transmission_events(sa.zalmetra.pos.fiscal.FiscalTransmissionEventEntity).
              | Expected:
              |$_infoFiscalTransmissionEvents
              | Found:
              |$_existingFiscalTransmissionEvents
              """.trimMargin())
        }
        // Expected shape of fiscal_clearances, with a BLOB for clearedXml.
        val _columnsFiscalClearances: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalClearances.put("documentId", TableInfo.Column("documentId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalClearances.put("clearedXml", TableInfo.Column("clearedXml", "BLOB", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalClearances.put("clearedPayloadSha256",
            TableInfo.Column("clearedPayloadSha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalClearances.put("receivedAtUtc", TableInfo.Column("receivedAtUtc", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalClearances: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Links the clearance to its packet through documentId on both sides.
        _foreignKeysFiscalClearances.add(TableInfo.ForeignKey("fiscal_packets", "RESTRICT", "NO ACTION",
            listOf("documentId"), listOf("documentId")))
        val _indicesFiscalClearances: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFiscalClearances.add(TableInfo.Index("index_fiscal_clearances_clearedPayloadSha256",
            true, listOf("clearedPayloadSha256"), listOf("ASC")))
        val _infoFiscalClearances: TableInfo = TableInfo("fiscal_clearances",
            _columnsFiscalClearances, _foreignKeysFiscalClearances, _indicesFiscalClearances)
        val _existingFiscalClearances: TableInfo = read(connection, "fiscal_clearances")
        if (!_infoFiscalClearances.equals(_existingFiscalClearances)) {
          return ValidationResult(false,
              """
              |fiscal_clearances(sa.zalmetra.pos.fiscal.FiscalClearanceEntity).
              | Expected:
              |$_infoFiscalClearances
              | Found:
              |$_existingFiscalClearances
              """.trimMargin())
        }
        // Expected shape of fiscal_config: ten required columns, no indexes, no foreign keys.
        val _columnsFiscalConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalConfig.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalConfig.put("activeMode", TableInfo.Column("activeMode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalConfig.put("requestedMode", TableInfo.Column("requestedMode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalConfig.put("minimumMode", TableInfo.Column("minimumMode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalConfig.put("unitId", TableInfo.Column("unitId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalConfig.put("sellerName", TableInfo.Column("sellerName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalConfig.put("vatNumber", TableInfo.Column("vatNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalConfig.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalConfig.put("sellerIdentifier", TableInfo.Column("sellerIdentifier", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalConfig.put("eligibilityConfirmed",
            TableInfo.Column("eligibilityConfirmed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFiscalConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFiscalConfig: TableInfo = TableInfo("fiscal_config", _columnsFiscalConfig,
            _foreignKeysFiscalConfig, _indicesFiscalConfig)
        val _existingFiscalConfig: TableInfo = read(connection, "fiscal_config")
        if (!_infoFiscalConfig.equals(_existingFiscalConfig)) {
          return ValidationResult(false,
              """
              |fiscal_config(sa.zalmetra.pos.data.FiscalConfigEntity).
              | Expected:
              |$_infoFiscalConfig
              | Found:
              |$_existingFiscalConfig
              """.trimMargin())
        }
        // Expected shape of categories, three of whose columns have defaults.
        val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCategories.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("nameAr", TableInfo.Column("nameAr", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("colorArgb", TableInfo.Column("colorArgb", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is written with its SQL quotes, 'NONE', because that is how SQLite reports a
        // string default. Without the quotes it would not match.
        _columnsCategories.put("iconKey", TableInfo.Column("iconKey", "TEXT", true, 0, "'NONE'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("nameEn", TableInfo.Column("nameEn", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("usage", TableInfo.Column("usage", "TEXT", true, 0, "'BOTH'",
            TableInfo.CREATED_FROM_ENTITY))
        // Two single quotes stand for the empty-string default of menuBackground.
        _columnsCategories.put("menuBackground", TableInfo.Column("menuBackground", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories,
            _foreignKeysCategories, _indicesCategories)
        val _existingCategories: TableInfo = read(connection, "categories")
        if (!_infoCategories.equals(_existingCategories)) {
          return ValidationResult(false,
              """
              |categories(sa.zalmetra.pos.data.CategoryEntity).
              | Expected:
              |$_infoCategories
              | Found:
              |$_existingCategories
              """.trimMargin())
        }
        // Expected shape of products: twenty-four columns, one foreign key, and three indexes.
        val _columnsProducts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProducts.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("productNumber", TableInfo.Column("productNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("sku", TableInfo.Column("sku", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("barcode", TableInfo.Column("barcode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("nameAr", TableInfo.Column("nameAr", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("nameEn", TableInfo.Column("nameEn", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("categoryId", TableInfo.Column("categoryId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("purchasePriceMinor", TableInfo.Column("purchasePriceMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("salePriceMinor", TableInfo.Column("salePriceMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("alternateSalePriceMinor",
            TableInfo.Column("alternateSalePriceMinor", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("costMinor", TableInfo.Column("costMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("isTaxable", TableInfo.Column("isTaxable", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("taxRateBasisPoints", TableInfo.Column("taxRateBasisPoints", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("priceIncludesTax", TableInfo.Column("priceIncludesTax", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("reorderLevelMilli", TableInfo.Column("reorderLevelMilli", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("currentQuantityMilli", TableInfo.Column("currentQuantityMilli",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("imageUri", TableInfo.Column("imageUri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("updatedAtUtc", TableInfo.Column("updatedAtUtc", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // '[]' is the quoted default for optionsJson, and sortOrder below defaults to 0.
        _columnsProducts.put("optionsJson", TableInfo.Column("optionsJson", "TEXT", true, 0, "'[]'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProducts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // SET NULL is the ON DELETE action. It matches the CREATE statement and relies on
        // categoryId being nullable above.
        _foreignKeysProducts.add(TableInfo.ForeignKey("categories", "SET NULL", "NO ACTION",
            listOf("categoryId"), listOf("id")))
        val _indicesProducts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProducts.add(TableInfo.Index("index_products_productNumber", true,
            listOf("productNumber"), listOf("ASC")))
        // The unique flag on barcode is expected even though the column is nullable.
        _indicesProducts.add(TableInfo.Index("index_products_barcode", true, listOf("barcode"),
            listOf("ASC")))
        _indicesProducts.add(TableInfo.Index("index_products_categoryId", false, listOf("categoryId"),
            listOf("ASC")))
        val _infoProducts: TableInfo = TableInfo("products", _columnsProducts, _foreignKeysProducts,
            _indicesProducts)
        val _existingProducts: TableInfo = read(connection, "products")
        if (!_infoProducts.equals(_existingProducts)) {
          return ValidationResult(false,
              """
              |products(sa.zalmetra.pos.data.ProductEntity).
              | Expected:
              |$_infoProducts
              | Found:
              |$_existingProducts
              """.trimMargin())
        }
        // Expected shape of customers; loyaltyPoints is the only column with a default text.
        val _columnsCustomers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomers.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("number", TableInfo.Column("number", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("mobile", TableInfo.Column("mobile", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("taxNumber", TableInfo.Column("taxNumber", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("address", TableInfo.Column("address", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("currentBalanceMinor", TableInfo.Column("currentBalanceMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("creditLimitMinor", TableInfo.Column("creditLimitMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("loyaltyBalanceMinor", TableInfo.Column("loyaltyBalanceMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("loyaltyPoints", TableInfo.Column("loyaltyPoints", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("lifetimeSpendMinor", TableInfo.Column("lifetimeSpendMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCustomers.add(TableInfo.Index("index_customers_number", true, listOf("number"),
            listOf("ASC")))
        val _infoCustomers: TableInfo = TableInfo("customers", _columnsCustomers,
            _foreignKeysCustomers, _indicesCustomers)
        val _existingCustomers: TableInfo = read(connection, "customers")
        if (!_infoCustomers.equals(_existingCustomers)) {
          return ValidationResult(false,
              """
              |customers(sa.zalmetra.pos.data.CustomerEntity).
              | Expected:
              |$_infoCustomers
              | Found:
              |$_existingCustomers
              """.trimMargin())
        }
        // Expected shape of sales_invoices, the parent of three RESTRICT foreign keys declared on
        // other tables. Those keys are checked in the child tables' blocks, not here.
        val _columnsSalesInvoices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSalesInvoices.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("invoiceNumber", TableInfo.Column("invoiceNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("invoiceDateUtc", TableInfo.Column("invoiceDateUtc", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("customerId", TableInfo.Column("customerId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("customerName", TableInfo.Column("customerName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("shiftId", TableInfo.Column("shiftId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("orderType", TableInfo.Column("orderType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("diningLabel", TableInfo.Column("diningLabel", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("sourceOrderId", TableInfo.Column("sourceOrderId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("subtotalMinor", TableInfo.Column("subtotalMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("discountTotalMinor", TableInfo.Column("discountTotalMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("taxTotalMinor", TableInfo.Column("taxTotalMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("grandTotalMinor", TableInfo.Column("grandTotalMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("paidTotalMinor", TableInfo.Column("paidTotalMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("dueTotalMinor", TableInfo.Column("dueTotalMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("loyaltyEarnedMinor", TableInfo.Column("loyaltyEarnedMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("loyaltyEarnedPoints", TableInfo.Column("loyaltyEarnedPoints",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("loyaltyRedeemedPoints",
            TableInfo.Column("loyaltyRedeemedPoints", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("shiftOrderNumber", TableInfo.Column("shiftOrderNumber", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("loyaltyProgressJson", TableInfo.Column("loyaltyProgressJson",
            "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("loyaltyRedeemedMinor", TableInfo.Column("loyaltyRedeemedMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("refundedAtUtc", TableInfo.Column("refundedAtUtc", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("refundedShiftId", TableInfo.Column("refundedShiftId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("createdByUserId", TableInfo.Column("createdByUserId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // The quoted default 'NORMAL' for fiscalMode, which is also indexed below.
        _columnsSalesInvoices.put("fiscalMode", TableInfo.Column("fiscalMode", "TEXT", true, 0,
            "'NORMAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoices.put("serviceLabel", TableInfo.Column("serviceLabel", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys belong to sales_invoices itself; the links point into it from other
        // tables.
        val _foreignKeysSalesInvoices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSalesInvoices: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSalesInvoices.add(TableInfo.Index("index_sales_invoices_invoiceNumber", true,
            listOf("invoiceNumber"), listOf("ASC")))
        // sourceOrderId is unique and nullable, as in the CREATE statement.
        _indicesSalesInvoices.add(TableInfo.Index("index_sales_invoices_sourceOrderId", true,
            listOf("sourceOrderId"), listOf("ASC")))
        _indicesSalesInvoices.add(TableInfo.Index("index_sales_invoices_fiscalMode", false,
            listOf("fiscalMode"), listOf("ASC")))
        val _infoSalesInvoices: TableInfo = TableInfo("sales_invoices", _columnsSalesInvoices,
            _foreignKeysSalesInvoices, _indicesSalesInvoices)
        val _existingSalesInvoices: TableInfo = read(connection, "sales_invoices")
        if (!_infoSalesInvoices.equals(_existingSalesInvoices)) {
          return ValidationResult(false,
              """
              |sales_invoices(sa.zalmetra.pos.data.SalesInvoiceEntity).
              | Expected:
              |$_infoSalesInvoices
              | Found:
              |$_existingSalesInvoices
              """.trimMargin())
        }
        // Expected shape of sales_invoice_lines, with two foreign keys.
        val _columnsSalesInvoiceLines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSalesInvoiceLines.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("productId", TableInfo.Column("productId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("productName", TableInfo.Column("productName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("quantityMilli", TableInfo.Column("quantityMilli", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("unitPriceMinor", TableInfo.Column("unitPriceMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("unitCostMinor", TableInfo.Column("unitCostMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("discountMinor", TableInfo.Column("discountMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("taxRateBasisPoints", TableInfo.Column("taxRateBasisPoints",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("taxMinor", TableInfo.Column("taxMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("lineTotalMinor", TableInfo.Column("lineTotalMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("promotionName", TableInfo.Column("promotionName", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("basePriceMinor", TableInfo.Column("basePriceMinor", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("selectedOptionsJson",
            TableInfo.Column("selectedOptionsJson", "TEXT", true, 0, "'[]'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("productNameEn", TableInfo.Column("productNameEn", "TEXT", true,
            0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("stockUnitCostMinor",
            TableInfo.Column("stockUnitCostMinor", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesInvoiceLines.put("fiscalLineId", TableInfo.Column("fiscalLineId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // The text NULL records the DEFAULT NULL on totalCostMinor; the column is nullable.
        _columnsSalesInvoiceLines.put("totalCostMinor", TableInfo.Column("totalCostMinor", "INTEGER",
            false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSalesInvoiceLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The line-to-invoice link with RESTRICT on delete.
        _foreignKeysSalesInvoiceLines.add(TableInfo.ForeignKey("sales_invoices", "RESTRICT",
            "NO ACTION", listOf("invoiceId"), listOf("id")))
        // The line-to-product link, also RESTRICT. Together with the previous entry, the set holds
        // two foreign keys that must both be present on disk.
        _foreignKeysSalesInvoiceLines.add(TableInfo.ForeignKey("products", "RESTRICT", "NO ACTION",
            listOf("productId"), listOf("id")))
        val _indicesSalesInvoiceLines: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSalesInvoiceLines.add(TableInfo.Index("index_sales_invoice_lines_invoiceId", false,
            listOf("invoiceId"), listOf("ASC")))
        _indicesSalesInvoiceLines.add(TableInfo.Index("index_sales_invoice_lines_productId", false,
            listOf("productId"), listOf("ASC")))
        val _infoSalesInvoiceLines: TableInfo = TableInfo("sales_invoice_lines",
            _columnsSalesInvoiceLines, _foreignKeysSalesInvoiceLines, _indicesSalesInvoiceLines)
        val _existingSalesInvoiceLines: TableInfo = read(connection, "sales_invoice_lines")
        if (!_infoSalesInvoiceLines.equals(_existingSalesInvoiceLines)) {
          return ValidationResult(false,
              """
              |sales_invoice_lines(sa.zalmetra.pos.data.SalesInvoiceLineEntity).
              | Expected:
              |$_infoSalesInvoiceLines
              | Found:
              |$_existingSalesInvoiceLines
              """.trimMargin())
        }
        // Expected shape of sales_payments: five columns, with reference nullable.
        val _columnsSalesPayments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSalesPayments.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesPayments.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesPayments.put("method", TableInfo.Column("method", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesPayments.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSalesPayments.put("reference", TableInfo.Column("reference", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSalesPayments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The payment-to-invoice link with RESTRICT.
        _foreignKeysSalesPayments.add(TableInfo.ForeignKey("sales_invoices", "RESTRICT", "NO ACTION",
            listOf("invoiceId"), listOf("id")))
        val _indicesSalesPayments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSalesPayments.add(TableInfo.Index("index_sales_payments_invoiceId", false,
            listOf("invoiceId"), listOf("ASC")))
        val _infoSalesPayments: TableInfo = TableInfo("sales_payments", _columnsSalesPayments,
            _foreignKeysSalesPayments, _indicesSalesPayments)
        val _existingSalesPayments: TableInfo = read(connection, "sales_payments")
        if (!_infoSalesPayments.equals(_existingSalesPayments)) {
          return ValidationResult(false,
              """
              |sales_payments(sa.zalmetra.pos.data.SalesPaymentEntity).
              | Expected:
              |$_infoSalesPayments
              | Found:
              |$_existingSalesPayments
              """.trimMargin())
        }
        // Expected shape of printers, with many quoted defaults.
        val _columnsPrinters: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPrinters.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("transport", TableInfo.Column("transport", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("port", TableInfo.Column("port", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("paperWidthMm", TableInfo.Column("paperWidthMm", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("characterSet", TableInfo.Column("characterSet", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("templateId", TableInfo.Column("templateId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("fallbackPrinterId", TableInfo.Column("fallbackPrinterId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("showPreparationPrices",
            TableInfo.Column("showPreparationPrices", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        // 'GENERIC', 'DEFAULT', 'OFF', 'AR' and '{}' below are each compared with the DEFAULT
        // clause read from the file.
        _columnsPrinters.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, "'GENERIC'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("cutMode", TableInfo.Column("cutMode", "TEXT", true, 0, "'DEFAULT'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("drawerMode", TableInfo.Column("drawerMode", "TEXT", true, 0, "'OFF'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("autoOpenDrawer", TableInfo.Column("autoOpenDrawer", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("receiptLanguage", TableInfo.Column("receiptLanguage", "TEXT", true, 0,
            "'AR'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("layoutJson", TableInfo.Column("layoutJson", "TEXT", true, 0, "'{}'",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrinters: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrinters: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPrinters: TableInfo = TableInfo("printers", _columnsPrinters, _foreignKeysPrinters,
            _indicesPrinters)
        val _existingPrinters: TableInfo = read(connection, "printers")
        if (!_infoPrinters.equals(_existingPrinters)) {
          return ValidationResult(false,
              """
              |printers(sa.zalmetra.pos.data.PrinterEntity).
              | Expected:
              |$_infoPrinters
              | Found:
              |$_existingPrinters
              """.trimMargin())
        }
        // Expected shape of print_routes. The primary key positions 1, 2 and 3 follow PRIMARY
        // KEY(printerId, targetType, targetId).
        val _columnsPrintRoutes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPrintRoutes.put("printerId", TableInfo.Column("printerId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintRoutes.put("targetType", TableInfo.Column("targetType", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintRoutes.put("targetId", TableInfo.Column("targetId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrintRoutes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // CASCADE is the ON DELETE action here, the only one in the schema.
        _foreignKeysPrintRoutes.add(TableInfo.ForeignKey("printers", "CASCADE", "NO ACTION",
            listOf("printerId"), listOf("id")))
        val _indicesPrintRoutes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPrintRoutes.add(TableInfo.Index("index_print_routes_printerId", false,
            listOf("printerId"), listOf("ASC")))
        val _infoPrintRoutes: TableInfo = TableInfo("print_routes", _columnsPrintRoutes,
            _foreignKeysPrintRoutes, _indicesPrintRoutes)
        val _existingPrintRoutes: TableInfo = read(connection, "print_routes")
        if (!_infoPrintRoutes.equals(_existingPrintRoutes)) {
          return ValidationResult(false,
              """
              |print_routes(sa.zalmetra.pos.data.PrintRouteEntity).
              | Expected:
              |$_infoPrintRoutes
              | Found:
              |$_existingPrintRoutes
              """.trimMargin())
        }
        // Expected shape of print_jobs: no foreign keys, three indexes.
        val _columnsPrintJobs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPrintJobs.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintJobs.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintJobs.put("printerId", TableInfo.Column("printerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintJobs.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintJobs.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintJobs.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintJobs.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintJobs.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintJobs.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrintJobs.put("completedAtUtc", TableInfo.Column("completedAtUtc", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrintJobs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrintJobs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPrintJobs.add(TableInfo.Index("index_print_jobs_invoiceId", false, listOf("invoiceId"),
            listOf("ASC")))
        _indicesPrintJobs.add(TableInfo.Index("index_print_jobs_printerId", false, listOf("printerId"),
            listOf("ASC")))
        _indicesPrintJobs.add(TableInfo.Index("index_print_jobs_status", false, listOf("status"),
            listOf("ASC")))
        val _infoPrintJobs: TableInfo = TableInfo("print_jobs", _columnsPrintJobs,
            _foreignKeysPrintJobs, _indicesPrintJobs)
        val _existingPrintJobs: TableInfo = read(connection, "print_jobs")
        if (!_infoPrintJobs.equals(_existingPrintJobs)) {
          return ValidationResult(false,
              """
              |print_jobs(sa.zalmetra.pos.data.PrintJobEntity).
              | Expected:
              |$_infoPrintJobs
              | Found:
              |$_existingPrintJobs
              """.trimMargin())
        }
        // Expected shape of reprint_audit, with printerId and reason nullable.
        val _columnsReprintAudit: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReprintAudit.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReprintAudit.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReprintAudit.put("printerId", TableInfo.Column("printerId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReprintAudit.put("copyNumber", TableInfo.Column("copyNumber", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReprintAudit.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReprintAudit.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReprintAudit.put("printedAtUtc", TableInfo.Column("printedAtUtc", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReprintAudit: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReprintAudit: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReprintAudit.add(TableInfo.Index("index_reprint_audit_invoiceId", false,
            listOf("invoiceId"), listOf("ASC")))
        val _infoReprintAudit: TableInfo = TableInfo("reprint_audit", _columnsReprintAudit,
            _foreignKeysReprintAudit, _indicesReprintAudit)
        val _existingReprintAudit: TableInfo = read(connection, "reprint_audit")
        if (!_infoReprintAudit.equals(_existingReprintAudit)) {
          return ValidationResult(false,
              """
              |reprint_audit(sa.zalmetra.pos.data.ReprintAuditEntity).
              | Expected:
              |$_infoReprintAudit
              | Found:
              |$_existingReprintAudit
              """.trimMargin())
        }
        // Expected shape of suppliers; only number is uniquely indexed.
        val _columnsSuppliers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSuppliers.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSuppliers.put("number", TableInfo.Column("number", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSuppliers.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSuppliers.put("mobile", TableInfo.Column("mobile", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSuppliers.put("taxNumber", TableInfo.Column("taxNumber", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSuppliers.put("address", TableInfo.Column("address", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSuppliers.put("currentBalanceMinor", TableInfo.Column("currentBalanceMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuppliers.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSuppliers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSuppliers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSuppliers.add(TableInfo.Index("index_suppliers_number", true, listOf("number"),
            listOf("ASC")))
        val _infoSuppliers: TableInfo = TableInfo("suppliers", _columnsSuppliers,
            _foreignKeysSuppliers, _indicesSuppliers)
        val _existingSuppliers: TableInfo = read(connection, "suppliers")
        if (!_infoSuppliers.equals(_existingSuppliers)) {
          return ValidationResult(false,
              """
              |suppliers(sa.zalmetra.pos.data.SupplierEntity).
              | Expected:
              |$_infoSuppliers
              | Found:
              |$_existingSuppliers
              """.trimMargin())
        }
        // Expected shape of purchase_invoices. Its three defaults follow: '', '' and NULL.
        val _columnsPurchaseInvoices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPurchaseInvoices.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("invoiceNumber", TableInfo.Column("invoiceNumber", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("supplierInvoiceNumber",
            TableInfo.Column("supplierInvoiceNumber", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("paymentAccountId", TableInfo.Column("paymentAccountId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("supplierId", TableInfo.Column("supplierId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("invoiceDateUtc", TableInfo.Column("invoiceDateUtc", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("subtotalMinor", TableInfo.Column("subtotalMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("discountTotalMinor", TableInfo.Column("discountTotalMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("taxTotalMinor", TableInfo.Column("taxTotalMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("grandTotalMinor", TableInfo.Column("grandTotalMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("paidTotalMinor", TableInfo.Column("paidTotalMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("dueTotalMinor", TableInfo.Column("dueTotalMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("createdByUserId", TableInfo.Column("createdByUserId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("shiftId", TableInfo.Column("shiftId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("supplierName", TableInfo.Column("supplierName", "TEXT", true, 0,
            "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoices.put("supplierTaxNumber", TableInfo.Column("supplierTaxNumber", "TEXT",
            true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        // The text NULL for supplierDocumentDate's DEFAULT NULL.
        _columnsPurchaseInvoices.put("supplierDocumentDate",
            TableInfo.Column("supplierDocumentDate", "TEXT", false, 0, "NULL",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPurchaseInvoices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPurchaseInvoices: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPurchaseInvoices.add(TableInfo.Index("index_purchase_invoices_invoiceNumber", true,
            listOf("invoiceNumber"), listOf("ASC")))
        _indicesPurchaseInvoices.add(TableInfo.Index("index_purchase_invoices_supplierId", false,
            listOf("supplierId"), listOf("ASC")))
        val _infoPurchaseInvoices: TableInfo = TableInfo("purchase_invoices",
            _columnsPurchaseInvoices, _foreignKeysPurchaseInvoices, _indicesPurchaseInvoices)
        val _existingPurchaseInvoices: TableInfo = read(connection, "purchase_invoices")
        if (!_infoPurchaseInvoices.equals(_existingPurchaseInvoices)) {
          return ValidationResult(false,
              """
              |purchase_invoices(sa.zalmetra.pos.data.PurchaseInvoiceEntity).
              | Expected:
              |$_infoPurchaseInvoices
              | Found:
              |$_existingPurchaseInvoices
              """.trimMargin())
        }
        // Expected shape of purchase_invoice_lines: ten required columns and two plain indexes.
        val _columnsPurchaseInvoiceLines: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPurchaseInvoiceLines.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoiceLines.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoiceLines.put("productId", TableInfo.Column("productId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoiceLines.put("productName", TableInfo.Column("productName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoiceLines.put("quantityMilli", TableInfo.Column("quantityMilli", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoiceLines.put("unitPriceMinor", TableInfo.Column("unitPriceMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoiceLines.put("discountMinor", TableInfo.Column("discountMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoiceLines.put("taxRateBasisPoints",
            TableInfo.Column("taxRateBasisPoints", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoiceLines.put("taxMinor", TableInfo.Column("taxMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPurchaseInvoiceLines.put("lineTotalMinor", TableInfo.Column("lineTotalMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPurchaseInvoiceLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPurchaseInvoiceLines: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPurchaseInvoiceLines.add(TableInfo.Index("index_purchase_invoice_lines_invoiceId",
            false, listOf("invoiceId"), listOf("ASC")))
        _indicesPurchaseInvoiceLines.add(TableInfo.Index("index_purchase_invoice_lines_productId",
            false, listOf("productId"), listOf("ASC")))
        val _infoPurchaseInvoiceLines: TableInfo = TableInfo("purchase_invoice_lines",
            _columnsPurchaseInvoiceLines, _foreignKeysPurchaseInvoiceLines,
            _indicesPurchaseInvoiceLines)
        val _existingPurchaseInvoiceLines: TableInfo = read(connection, "purchase_invoice_lines")
        if (!_infoPurchaseInvoiceLines.equals(_existingPurchaseInvoiceLines)) {
          return ValidationResult(false,
              """
              |purchase_invoice_lines(sa.zalmetra.pos.data.PurchaseInvoiceLineEntity).
              | Expected:
              |$_infoPurchaseInvoiceLines
              | Found:
              |$_existingPurchaseInvoiceLines
              """.trimMargin())
        }
        // Expected shape of financial_accounts, with a unique index on number.
        val _columnsFinancialAccounts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFinancialAccounts.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFinancialAccounts.put("number", TableInfo.Column("number", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFinancialAccounts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFinancialAccounts.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFinancialAccounts.put("balanceMinor", TableInfo.Column("balanceMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFinancialAccounts.put("showOnDashboard", TableInfo.Column("showOnDashboard", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFinancialAccounts.put("isSystem", TableInfo.Column("isSystem", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFinancialAccounts.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFinancialAccounts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFinancialAccounts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFinancialAccounts.add(TableInfo.Index("index_financial_accounts_number", true,
            listOf("number"), listOf("ASC")))
        val _infoFinancialAccounts: TableInfo = TableInfo("financial_accounts",
            _columnsFinancialAccounts, _foreignKeysFinancialAccounts, _indicesFinancialAccounts)
        val _existingFinancialAccounts: TableInfo = read(connection, "financial_accounts")
        if (!_infoFinancialAccounts.equals(_existingFinancialAccounts)) {
          return ValidationResult(false,
              """
              |financial_accounts(sa.zalmetra.pos.data.FinancialAccountEntity).
              | Expected:
              |$_infoFinancialAccounts
              | Found:
              |$_existingFinancialAccounts
              """.trimMargin())
        }
        // Expected shape of account_entries; description is the only nullable column.
        val _columnsAccountEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAccountEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountEntries.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountEntries.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountEntries.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountEntries.put("balanceBeforeMinor", TableInfo.Column("balanceBeforeMinor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountEntries.put("balanceAfterMinor", TableInfo.Column("balanceAfterMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountEntries.put("referenceType", TableInfo.Column("referenceType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountEntries.put("referenceId", TableInfo.Column("referenceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountEntries.put("description", TableInfo.Column("description", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountEntries.put("entryDateUtc", TableInfo.Column("entryDateUtc", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAccountEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccountEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAccountEntries.add(TableInfo.Index("index_account_entries_accountId", false,
            listOf("accountId"), listOf("ASC")))
        _indicesAccountEntries.add(TableInfo.Index("index_account_entries_referenceId", false,
            listOf("referenceId"), listOf("ASC")))
        _indicesAccountEntries.add(TableInfo.Index("index_account_entries_entryDateUtc", false,
            listOf("entryDateUtc"), listOf("ASC")))
        val _infoAccountEntries: TableInfo = TableInfo("account_entries", _columnsAccountEntries,
            _foreignKeysAccountEntries, _indicesAccountEntries)
        val _existingAccountEntries: TableInfo = read(connection, "account_entries")
        if (!_infoAccountEntries.equals(_existingAccountEntries)) {
          return ValidationResult(false,
              """
              |account_entries(sa.zalmetra.pos.data.AccountEntryEntity).
              | Expected:
              |$_infoAccountEntries
              | Found:
              |$_existingAccountEntries
              """.trimMargin())
        }
        // Expected shape of vouchers; purpose has the default 'GENERAL'.
        val _columnsVouchers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVouchers.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("number", TableInfo.Column("number", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("counterAccountId", TableInfo.Column("counterAccountId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("customerId", TableInfo.Column("customerId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("supplierId", TableInfo.Column("supplierId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("partyName", TableInfo.Column("partyName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("externalReference", TableInfo.Column("externalReference", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("purpose", TableInfo.Column("purpose", "TEXT", true, 0, "'GENERAL'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("voucherDateUtc", TableInfo.Column("voucherDateUtc", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("shiftId", TableInfo.Column("shiftId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("isVoided", TableInfo.Column("isVoided", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVouchers.put("createdByUserId", TableInfo.Column("createdByUserId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVouchers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVouchers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesVouchers.add(TableInfo.Index("index_vouchers_number", true, listOf("number"),
            listOf("ASC")))
        _indicesVouchers.add(TableInfo.Index("index_vouchers_accountId", false, listOf("accountId"),
            listOf("ASC")))
        val _infoVouchers: TableInfo = TableInfo("vouchers", _columnsVouchers, _foreignKeysVouchers,
            _indicesVouchers)
        val _existingVouchers: TableInfo = read(connection, "vouchers")
        if (!_infoVouchers.equals(_existingVouchers)) {
          return ValidationResult(false,
              """
              |vouchers(sa.zalmetra.pos.data.VoucherEntity).
              | Expected:
              |$_infoVouchers
              | Found:
              |$_existingVouchers
              """.trimMargin())
        }
        // Expected shape of cash_shifts; the nullable columns are closedAtUtc, actualCardMinor,
        // actualTransferMinor and notes.
        val _columnsCashShifts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCashShifts.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("number", TableInfo.Column("number", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("openedAtUtc", TableInfo.Column("openedAtUtc", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("closedAtUtc", TableInfo.Column("closedAtUtc", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("openingCashMinor", TableInfo.Column("openingCashMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("cashSalesMinor", TableInfo.Column("cashSalesMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("cardSalesMinor", TableInfo.Column("cardSalesMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("transferSalesMinor", TableInfo.Column("transferSalesMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("receiptsMinor", TableInfo.Column("receiptsMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("paymentsMinor", TableInfo.Column("paymentsMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("expensesMinor", TableInfo.Column("expensesMinor", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("cashPurchasesMinor", TableInfo.Column("cashPurchasesMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("cashAdjustmentMinor", TableInfo.Column("cashAdjustmentMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("cardAdjustmentMinor", TableInfo.Column("cardAdjustmentMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("transferAdjustmentMinor",
            TableInfo.Column("transferAdjustmentMinor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("actualCardMinor", TableInfo.Column("actualCardMinor", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("actualTransferMinor", TableInfo.Column("actualTransferMinor", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("expectedCashMinor", TableInfo.Column("expectedCashMinor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("actualCashMinor", TableInfo.Column("actualCashMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("differenceMinor", TableInfo.Column("differenceMinor", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCashShifts.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The empty-string default of balancesSnapshotJson, written as two quotes.
        _columnsCashShifts.put("balancesSnapshotJson",
            TableInfo.Column("balancesSnapshotJson", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCashShifts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCashShifts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCashShifts.add(TableInfo.Index("index_cash_shifts_userId", false, listOf("userId"),
            listOf("ASC")))
        _indicesCashShifts.add(TableInfo.Index("index_cash_shifts_status", false, listOf("status"),
            listOf("ASC")))
        val _infoCashShifts: TableInfo = TableInfo("cash_shifts", _columnsCashShifts,
            _foreignKeysCashShifts, _indicesCashShifts)
        val _existingCashShifts: TableInfo = read(connection, "cash_shifts")
        if (!_infoCashShifts.equals(_existingCashShifts)) {
          return ValidationResult(false,
              """
              |cash_shifts(sa.zalmetra.pos.data.CashShiftEntity).
              | Expected:
              |$_infoCashShifts
              | Found:
              |$_existingCashShifts
              """.trimMargin())
        }
        // Expected shape of users, with two unique indexes.
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsers.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("username", TableInfo.Column("username", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("email", TableInfo.Column("email", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("passwordHash", TableInfo.Column("passwordHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("passwordSalt", TableInfo.Column("passwordSalt", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("pinHash", TableInfo.Column("pinHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("permissionsCsv", TableInfo.Column("permissionsCsv", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("googleSubject", TableInfo.Column("googleSubject", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesUsers.add(TableInfo.Index("index_users_username", true, listOf("username"),
            listOf("ASC")))
        // The email index is unique even though email is nullable.
        _indicesUsers.add(TableInfo.Index("index_users_email", true, listOf("email"), listOf("ASC")))
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        val _existingUsers: TableInfo = read(connection, "users")
        if (!_infoUsers.equals(_existingUsers)) {
          return ValidationResult(false,
              """
              |users(sa.zalmetra.pos.data.UserEntity).
              | Expected:
              |$_infoUsers
              | Found:
              |$_existingUsers
              """.trimMargin())
        }
        // Expected shape of audit_log and its three non-unique indexes.
        val _columnsAuditLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAuditLog.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("action", TableInfo.Column("action", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("entityId", TableInfo.Column("entityId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("beforeJson", TableInfo.Column("beforeJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("afterJson", TableInfo.Column("afterJson", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLog.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuditLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuditLog: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAuditLog.add(TableInfo.Index("index_audit_log_entityType", false,
            listOf("entityType"), listOf("ASC")))
        _indicesAuditLog.add(TableInfo.Index("index_audit_log_entityId", false, listOf("entityId"),
            listOf("ASC")))
        _indicesAuditLog.add(TableInfo.Index("index_audit_log_createdAtUtc", false,
            listOf("createdAtUtc"), listOf("ASC")))
        val _infoAuditLog: TableInfo = TableInfo("audit_log", _columnsAuditLog, _foreignKeysAuditLog,
            _indicesAuditLog)
        val _existingAuditLog: TableInfo = read(connection, "audit_log")
        if (!_infoAuditLog.equals(_existingAuditLog)) {
          return ValidationResult(false,
              """
              |audit_log(sa.zalmetra.pos.data.AuditLogEntity).
              | Expected:
              |$_infoAuditLog
              | Found:
              |$_existingAuditLog
              """.trimMargin())
        }
        // Expected shape of tax_config: four required columns.
        val _columnsTaxConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTaxConfig.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTaxConfig.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTaxConfig.put("rateBasisPoints", TableInfo.Column("rateBasisPoints", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaxConfig.put("pricesIncludeTax", TableInfo.Column("pricesIncludeTax", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTaxConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTaxConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTaxConfig: TableInfo = TableInfo("tax_config", _columnsTaxConfig,
            _foreignKeysTaxConfig, _indicesTaxConfig)
        val _existingTaxConfig: TableInfo = read(connection, "tax_config")
        if (!_infoTaxConfig.equals(_existingTaxConfig)) {
          return ValidationResult(false,
              """
              |tax_config(sa.zalmetra.pos.data.TaxConfigEntity).
              | Expected:
              |$_infoTaxConfig
              | Found:
              |$_existingTaxConfig
              """.trimMargin())
        }
        // Expected shape of loyalty_config, whose numeric defaults are compared as text.
        val _columnsLoyaltyConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLoyaltyConfig.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyConfig.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyConfig.put("rewardRateBasisPoints",
            TableInfo.Column("rewardRateBasisPoints", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyConfig.put("mode", TableInfo.Column("mode", "TEXT", true, 0, "'SPEND'",
            TableInfo.CREATED_FROM_ENTITY))
        // 10000 is matched as the text of the DEFAULT clause, not as a number.
        _columnsLoyaltyConfig.put("spendThresholdMinor",
            TableInfo.Column("spendThresholdMinor", "INTEGER", true, 0, "10000",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyConfig.put("invoiceThreshold", TableInfo.Column("invoiceThreshold", "INTEGER",
            true, 0, "10", TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyConfig.put("minimumInvoiceMinor",
            TableInfo.Column("minimumInvoiceMinor", "INTEGER", true, 0, "1000",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyConfig.put("rewardPoints", TableInfo.Column("rewardPoints", "INTEGER", true, 0,
            "10", TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyConfig.put("pointValueMinor", TableInfo.Column("pointValueMinor", "INTEGER",
            true, 0, "100", TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyConfig.put("programId", TableInfo.Column("programId", "TEXT", true, 0,
            "'initial'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLoyaltyConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLoyaltyConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLoyaltyConfig: TableInfo = TableInfo("loyalty_config", _columnsLoyaltyConfig,
            _foreignKeysLoyaltyConfig, _indicesLoyaltyConfig)
        val _existingLoyaltyConfig: TableInfo = read(connection, "loyalty_config")
        if (!_infoLoyaltyConfig.equals(_existingLoyaltyConfig)) {
          return ValidationResult(false,
              """
              |loyalty_config(sa.zalmetra.pos.data.LoyaltyConfigEntity).
              | Expected:
              |$_infoLoyaltyConfig
              | Found:
              |$_existingLoyaltyConfig
              """.trimMargin())
        }
        // Expected shape of company_profile; businessActivity defaults to 'UNSPECIFIED'.
        val _columnsCompanyProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCompanyProfile.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("companyName", TableInfo.Column("companyName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("branchName", TableInfo.Column("branchName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("taxNumber", TableInfo.Column("taxNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("address", TableInfo.Column("address", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("receiptFooter", TableInfo.Column("receiptFooter", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("logoUri", TableInfo.Column("logoUri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("logoWidthPercent", TableInfo.Column("logoWidthPercent", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("receiptFields", TableInfo.Column("receiptFields", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("dailyOrderLabel", TableInfo.Column("dailyOrderLabel", "TEXT", true,
            0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("diningLocations", TableInfo.Column("diningLocations", "TEXT", true,
            0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("serviceTypesJson", TableInfo.Column("serviceTypesJson", "TEXT",
            true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("commercialRegistration",
            TableInfo.Column("commercialRegistration", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCompanyProfile.put("businessActivity", TableInfo.Column("businessActivity", "TEXT",
            true, 0, "'UNSPECIFIED'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCompanyProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCompanyProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCompanyProfile: TableInfo = TableInfo("company_profile", _columnsCompanyProfile,
            _foreignKeysCompanyProfile, _indicesCompanyProfile)
        val _existingCompanyProfile: TableInfo = read(connection, "company_profile")
        if (!_infoCompanyProfile.equals(_existingCompanyProfile)) {
          return ValidationResult(false,
              """
              |company_profile(sa.zalmetra.pos.data.CompanyProfileEntity).
              | Expected:
              |$_infoCompanyProfile
              | Found:
              |$_existingCompanyProfile
              """.trimMargin())
        }
        // Expected shape of closing_report_config; telegramQueriesEnabled is its only default.
        val _columnsClosingReportConfig: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClosingReportConfig.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClosingReportConfig.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClosingReportConfig.put("channel", TableInfo.Column("channel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClosingReportConfig.put("telegramBotToken",
            TableInfo.Column("telegramBotToken", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsClosingReportConfig.put("telegramChatId", TableInfo.Column("telegramChatId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClosingReportConfig.put("emailAddress", TableInfo.Column("emailAddress", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClosingReportConfig.put("telegramQueriesEnabled",
            TableInfo.Column("telegramQueriesEnabled", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClosingReportConfig: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClosingReportConfig: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClosingReportConfig: TableInfo = TableInfo("closing_report_config",
            _columnsClosingReportConfig, _foreignKeysClosingReportConfig,
            _indicesClosingReportConfig)
        val _existingClosingReportConfig: TableInfo = read(connection, "closing_report_config")
        if (!_infoClosingReportConfig.equals(_existingClosingReportConfig)) {
          return ValidationResult(false,
              """
              |closing_report_config(sa.zalmetra.pos.data.ClosingReportConfigEntity).
              | Expected:
              |$_infoClosingReportConfig
              | Found:
              |$_existingClosingReportConfig
              """.trimMargin())
        }
        // Expected shape of report_deliveries; error is the only nullable column.
        val _columnsReportDeliveries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReportDeliveries.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportDeliveries.put("shiftId", TableInfo.Column("shiftId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportDeliveries.put("channel", TableInfo.Column("channel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportDeliveries.put("destination", TableInfo.Column("destination", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportDeliveries.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportDeliveries.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportDeliveries.put("error", TableInfo.Column("error", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReportDeliveries.put("nextChunk", TableInfo.Column("nextChunk", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReportDeliveries.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReportDeliveries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReportDeliveries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReportDeliveries: TableInfo = TableInfo("report_deliveries",
            _columnsReportDeliveries, _foreignKeysReportDeliveries, _indicesReportDeliveries)
        val _existingReportDeliveries: TableInfo = read(connection, "report_deliveries")
        if (!_infoReportDeliveries.equals(_existingReportDeliveries)) {
          return ValidationResult(false,
              """
              |report_deliveries(sa.zalmetra.pos.data.ReportDeliveryEntity).
              | Expected:
              |$_infoReportDeliveries
              | Found:
              |$_existingReportDeliveries
              """.trimMargin())
        }
        // Expected shape of promotions; weekdaysMask defaults to 0.
        val _columnsPromotions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPromotions.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("startsAt", TableInfo.Column("startsAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("endsAt", TableInfo.Column("endsAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("value", TableInfo.Column("value", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("targetType", TableInfo.Column("targetType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("targetIds", TableInfo.Column("targetIds", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("includeExtras", TableInfo.Column("includeExtras", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("printName", TableInfo.Column("printName", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPromotions.put("weekdaysMask", TableInfo.Column("weekdaysMask", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPromotions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPromotions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPromotions: TableInfo = TableInfo("promotions", _columnsPromotions,
            _foreignKeysPromotions, _indicesPromotions)
        val _existingPromotions: TableInfo = read(connection, "promotions")
        if (!_infoPromotions.equals(_existingPromotions)) {
          return ValidationResult(false,
              """
              |promotions(sa.zalmetra.pos.data.PromotionEntity).
              | Expected:
              |$_infoPromotions
              | Found:
              |$_existingPromotions
              """.trimMargin())
        }
        // Expected shape of loyalty_entries: eleven required columns and three indexes.
        val _columnsLoyaltyEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLoyaltyEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("customerId", TableInfo.Column("customerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("invoiceNumber", TableInfo.Column("invoiceNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("programId", TableInfo.Column("programId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("points", TableInfo.Column("points", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("units", TableInfo.Column("units", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("threshold", TableInfo.Column("threshold", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("reward", TableInfo.Column("reward", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLoyaltyEntries.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLoyaltyEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLoyaltyEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLoyaltyEntries.add(TableInfo.Index("index_loyalty_entries_customerId", false,
            listOf("customerId"), listOf("ASC")))
        _indicesLoyaltyEntries.add(TableInfo.Index("index_loyalty_entries_invoiceId", false,
            listOf("invoiceId"), listOf("ASC")))
        _indicesLoyaltyEntries.add(TableInfo.Index("index_loyalty_entries_programId", false,
            listOf("programId"), listOf("ASC")))
        val _infoLoyaltyEntries: TableInfo = TableInfo("loyalty_entries", _columnsLoyaltyEntries,
            _foreignKeysLoyaltyEntries, _indicesLoyaltyEntries)
        val _existingLoyaltyEntries: TableInfo = read(connection, "loyalty_entries")
        if (!_infoLoyaltyEntries.equals(_existingLoyaltyEntries)) {
          return ValidationResult(false,
              """
              |loyalty_entries(sa.zalmetra.pos.data.LoyaltyEntryEntity).
              | Expected:
              |$_infoLoyaltyEntries
              | Found:
              |$_existingLoyaltyEntries
              """.trimMargin())
        }
        // Expected shape of number_sequences: two columns, no indexes.
        val _columnsNumberSequences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNumberSequences.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNumberSequences.put("lastNumber", TableInfo.Column("lastNumber", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNumberSequences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNumberSequences: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNumberSequences: TableInfo = TableInfo("number_sequences", _columnsNumberSequences,
            _foreignKeysNumberSequences, _indicesNumberSequences)
        val _existingNumberSequences: TableInfo = read(connection, "number_sequences")
        if (!_infoNumberSequences.equals(_existingNumberSequences)) {
          return ValidationResult(false,
              """
              |number_sequences(sa.zalmetra.pos.data.NumberSequenceEntity).
              | Expected:
              |$_infoNumberSequences
              | Found:
              |$_existingNumberSequences
              """.trimMargin())
        }
        // Expected shape of fiscal_alerts, keyed by the column named key.
        val _columnsFiscalAlerts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalAlerts.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalAlerts.put("level", TableInfo.Column("level", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalAlerts.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalAlerts.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalAlerts.put("resolvedAtUtc", TableInfo.Column("resolvedAtUtc", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalAlerts.put("notified", TableInfo.Column("notified", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // telegram defaults to the quoted text 'NONE'.
        _columnsFiscalAlerts.put("telegram", TableInfo.Column("telegram", "TEXT", true, 0, "'NONE'",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalAlerts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFiscalAlerts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFiscalAlerts.add(TableInfo.Index("index_fiscal_alerts_resolvedAtUtc", false,
            listOf("resolvedAtUtc"), listOf("ASC")))
        val _infoFiscalAlerts: TableInfo = TableInfo("fiscal_alerts", _columnsFiscalAlerts,
            _foreignKeysFiscalAlerts, _indicesFiscalAlerts)
        val _existingFiscalAlerts: TableInfo = read(connection, "fiscal_alerts")
        if (!_infoFiscalAlerts.equals(_existingFiscalAlerts)) {
          return ValidationResult(false,
              """
              |fiscal_alerts(sa.zalmetra.pos.data.FiscalAlertEntity).
              | Expected:
              |$_infoFiscalAlerts
              | Found:
              |$_existingFiscalAlerts
              """.trimMargin())
        }
        // Expected shape of fiscal_unit_transitions, with two single-column unique indexes.
        val _columnsFiscalUnitTransitions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalUnitTransitions.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalUnitTransitions.put("oldUnitId", TableInfo.Column("oldUnitId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalUnitTransitions.put("newUnitId", TableInfo.Column("newUnitId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalUnitTransitions.put("oldLastNumber",
            TableInfo.Column("oldLastNumber", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalUnitTransitions.put("oldUnreported",
            TableInfo.Column("oldUnreported", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalUnitTransitions.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalUnitTransitions.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalUnitTransitions.put("createdAtUtc",
            TableInfo.Column("createdAtUtc", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalUnitTransitions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFiscalUnitTransitions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFiscalUnitTransitions.add(TableInfo.Index("index_fiscal_unit_transitions_oldUnitId",
            true, listOf("oldUnitId"), listOf("ASC")))
        _indicesFiscalUnitTransitions.add(TableInfo.Index("index_fiscal_unit_transitions_newUnitId",
            true, listOf("newUnitId"), listOf("ASC")))
        val _infoFiscalUnitTransitions: TableInfo = TableInfo("fiscal_unit_transitions",
            _columnsFiscalUnitTransitions, _foreignKeysFiscalUnitTransitions,
            _indicesFiscalUnitTransitions)
        val _existingFiscalUnitTransitions: TableInfo =
            read(connection, "fiscal_unit_transitions")
        if (!_infoFiscalUnitTransitions.equals(_existingFiscalUnitTransitions)) {
          return ValidationResult(false,
              """
              |fiscal_unit_transitions(sa.zalmetra.pos.data.FiscalUnitTransitionEntity).
              | Expected:
              |$_infoFiscalUnitTransitions
              | Found:
              |$_existingFiscalUnitTransitions
              """.trimMargin())
        }
        // Expected shape of fiscal_unit_environments, keyed by unitId.
        val _columnsFiscalUnitEnvironments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalUnitEnvironments.put("unitId", TableInfo.Column("unitId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalUnitEnvironments.put("environment",
            TableInfo.Column("environment", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalUnitEnvironments.put("recordedAtUtc",
            TableInfo.Column("recordedAtUtc", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalUnitEnvironments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFiscalUnitEnvironments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFiscalUnitEnvironments: TableInfo = TableInfo("fiscal_unit_environments",
            _columnsFiscalUnitEnvironments, _foreignKeysFiscalUnitEnvironments,
            _indicesFiscalUnitEnvironments)
        val _existingFiscalUnitEnvironments: TableInfo =
            read(connection, "fiscal_unit_environments")
        if (!_infoFiscalUnitEnvironments.equals(_existingFiscalUnitEnvironments)) {
          return ValidationResult(false,
              """
              |fiscal_unit_environments(sa.zalmetra.pos.data.FiscalUnitEnvironmentEntity).
              | Expected:
              |$_infoFiscalUnitEnvironments
              | Found:
              |$_existingFiscalUnitEnvironments
              """.trimMargin())
        }
        // Expected shape of fiscal_corrections and its three unique indexes, the last table
        // checked.
        val _columnsFiscalCorrections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFiscalCorrections.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("saleId", TableInfo.Column("saleId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("rootDocumentId", TableInfo.Column("rootDocumentId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("rejectedDocumentId",
            TableInfo.Column("rejectedDocumentId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("replacementDocumentId",
            TableInfo.Column("replacementDocumentId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("authorityIssuesJson",
            TableInfo.Column("authorityIssuesJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("changedFieldsJson", TableInfo.Column("changedFieldsJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalCorrections.put("createdAtUtc", TableInfo.Column("createdAtUtc", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalCorrections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFiscalCorrections: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFiscalCorrections.add(TableInfo.Index("index_fiscal_corrections_rejectedDocumentId",
            true, listOf("rejectedDocumentId"), listOf("ASC")))
        _indicesFiscalCorrections.add(TableInfo.Index("index_fiscal_corrections_replacementDocumentId",
            true, listOf("replacementDocumentId"), listOf("ASC")))
        // The composite unique index on rootDocumentId and attempt, both ascending.
        _indicesFiscalCorrections.add(TableInfo.Index("index_fiscal_corrections_rootDocumentId_attempt",
            true, listOf("rootDocumentId", "attempt"), listOf("ASC", "ASC")))
        val _infoFiscalCorrections: TableInfo = TableInfo("fiscal_corrections",
            _columnsFiscalCorrections, _foreignKeysFiscalCorrections,
            _indicesFiscalCorrections)
        val _existingFiscalCorrections: TableInfo = read(connection, "fiscal_corrections")
        if (!_infoFiscalCorrections.equals(_existingFiscalCorrections)) {
          return ValidationResult(false,
              """
              |fiscal_corrections(sa.zalmetra.pos.fiscal.FiscalCorrectionEntity).
              | Expected:
              |$_infoFiscalCorrections
              | Found:
              |$_existingFiscalCorrections
              """.trimMargin())
        }
        // Reached only when every table matched; null means there is no error message.
        return ValidationResult(true, null)
      }

      // Empty, so after the tables are first built this delegate adds no rows beyond the identity
      // row written in createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Empty, so nothing runs after migrations and validation.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    // The delegate is handed to Room, which calls its methods in its own order.
    return _openDelegate
  }
  /**
   * Observers subscribe by table name. A write to any table named here marks that table invalid,
   * so the queries that depend on it run again. A table left out of this list would never trigger
   * a refresh.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty, because no shadow table is mapped to a content table; every tracked name stands for
    // itself.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty, because no database view is tracked; no view name expands into the tables it reads.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These are the same 48 names passed to performClear, in a different order. The tracker only
    // cares about which tables are in the set.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "purchase_returns", "purchase_return_lines", "sales_returns", "sales_return_lines", "sales_return_payments", "shift_variance_settlements", "ordinary_credit_sales", "ordinary_credit_collections", "receivable_allocations", "operational_closings", "fiscal_documents", "fiscal_lines", "fiscal_effects", "fiscal_packets", "fiscal_transmission_events", "fiscal_clearances", "fiscal_config", "categories", "products", "customers", "sales_invoices", "sales_invoice_lines", "sales_payments", "printers", "print_routes", "print_jobs", "reprint_audit", "suppliers", "purchase_invoices", "purchase_invoice_lines", "financial_accounts", "account_entries", "vouchers", "cash_shifts", "users", "audit_log", "tax_config", "loyalty_config", "company_profile", "closing_report_config", "report_deliveries", "promotions", "loyalty_entries", "number_sequences", "fiscal_alerts", "fiscal_unit_transitions", "fiscal_unit_environments", "fiscal_corrections")
  }

  /**
   * Deletes every row from every table but keeps the schema, so the database ends up empty while
   * still at its current version.
   */
  public override fun clearAllTables() {
    // The true flag tells Room that the schema declares foreign keys. Compared with the tracker
    // list, the order here is rearranged so that some child tables come before their headers.
    // Examples are sales_return_lines and sales_return_payments before sales_returns, fiscal_lines
    // through fiscal_packets before fiscal_documents, and sales_invoice_lines and sales_payments
    // before sales_invoices.
    super.performClear(true, "purchase_returns", "purchase_return_lines", "sales_return_lines", "sales_return_payments", "sales_returns", "shift_variance_settlements", "ordinary_credit_sales", "ordinary_credit_collections", "receivable_allocations", "operational_closings", "fiscal_lines", "fiscal_effects", "fiscal_packets", "fiscal_documents", "fiscal_transmission_events", "fiscal_clearances", "fiscal_config", "categories", "products", "customers", "sales_invoice_lines", "sales_payments", "sales_invoices", "printers", "print_routes", "print_jobs", "reprint_audit", "suppliers", "purchase_invoices", "purchase_invoice_lines", "financial_accounts", "account_entries", "vouchers", "cash_shifts", "users", "audit_log", "tax_config", "loyalty_config", "company_profile", "closing_report_config", "report_deliveries", "promotions", "loyalty_entries", "number_sequences", "fiscal_alerts", "fiscal_unit_transitions", "fiscal_unit_environments", "fiscal_corrections")
  }

  /**
   * Room compares this map with the converter instances given to its builder and fails setup when
   * a listed converter class is missing. A DAO whose list is empty requires no converters.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each key is the DAO interface, not its implementation. Each value comes from the matching
    // _Impl class's getRequiredConverters(), so 24 DAOs give 24 entries.
    _typeConvertersMap.put(SalesReturnDao::class, SalesReturnDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PurchaseReturnDao::class, PurchaseReturnDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ShiftVarianceDao::class, ShiftVarianceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OrdinaryCreditDao::class, OrdinaryCreditDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalAlertDao::class, FiscalAlertDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalUnitTransitionDao::class, FiscalUnitTransitionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalUnitEnvironmentDao::class, FiscalUnitEnvironmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalCorrectionDao::class, FiscalCorrectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReceivableAllocationDao::class, ReceivableAllocationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClosingArchiveDao::class, ClosingArchiveDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalDocumentDao::class, FiscalDocumentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalTransmissionDao::class, FiscalTransmissionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FiscalDao::class, FiscalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProgramsDao::class, ProgramsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReportDeliveryDao::class, ReportDeliveryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SalesDao::class, SalesDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PrintingDao::class, PrintingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PartnerDao::class, PartnerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PurchaseDao::class, PurchaseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FinanceDao::class, FinanceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ShiftDao::class, ShiftDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SecurityDao::class, SecurityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SettingsDao::class, SettingsDao_Impl.getRequiredConverters())
    // put replaces the value for an existing key, so a DAO listed twice would keep only its last
    // converter list.
    return _typeConvertersMap
  }

  /**
   * No AutoMigrationSpec class is declared, so Room has no spec instances to create or look up.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The spec map passed in is ignored and an empty list is returned. Any version upgrade therefore
   * has to come from Migration objects handed to the Room builder, or from its fallback settings.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Marked internal, unlike the other accessors, so salesReturns() can be called only from within
   * this module. Reading value builds the DAO on first use.
   */
  internal override fun salesReturns(): SalesReturnDao = _salesReturnDao.value

  public override fun purchaseReturns(): PurchaseReturnDao = _purchaseReturnDao.value

  public override fun shiftVariances(): ShiftVarianceDao = _shiftVarianceDao.value

  public override fun ordinaryCredit(): OrdinaryCreditDao = _ordinaryCreditDao.value

  public override fun fiscalAlerts(): FiscalAlertDao = _fiscalAlertDao.value

  public override fun fiscalUnitTransitions(): FiscalUnitTransitionDao = _fiscalUnitTransitionDao.value

  public override fun fiscalUnitEnvironments(): FiscalUnitEnvironmentDao = _fiscalUnitEnvironmentDao.value

  public override fun fiscalCorrections(): FiscalCorrectionDao = _fiscalCorrectionDao.value

  public override fun receivableAllocations(): ReceivableAllocationDao = _receivableAllocationDao.value

  public override fun closingArchive(): ClosingArchiveDao = _closingArchiveDao.value

  public override fun fiscalDocuments(): FiscalDocumentDao = _fiscalDocumentDao.value

  public override fun fiscalTransmission(): FiscalTransmissionDao = _fiscalTransmissionDao.value

  /**
   * Accessors may be called from any thread. The first call pays the construction cost, and later
   * calls only read the cached instance.
   */
  public override fun fiscalDao(): FiscalDao = _fiscalDao.value

  public override fun programsDao(): ProgramsDao = _programsDao.value

  public override fun reportDeliveryDao(): ReportDeliveryDao = _reportDeliveryDao.value

  public override fun catalogDao(): CatalogDao = _catalogDao.value

  public override fun salesDao(): SalesDao = _salesDao.value

  public override fun printingDao(): PrintingDao = _printingDao.value

  public override fun partnerDao(): PartnerDao = _partnerDao.value

  public override fun purchaseDao(): PurchaseDao = _purchaseDao.value

  public override fun financeDao(): FinanceDao = _financeDao.value

  public override fun shiftDao(): ShiftDao = _shiftDao.value

  public override fun securityDao(): SecurityDao = _securityDao.value

  /**
   * Every accessor returns the cached instance, so a caller can keep a DAO reference for the life
   * of this database object instead of calling the accessor again.
   */
  public override fun settingsDao(): SettingsDao = _settingsDao.value
}
