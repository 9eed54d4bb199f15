/*
 * Maps purchase invoices and their lines between Kotlin entity objects and two SQLite tables,
 * purchase_invoices and purchase_invoice_lines, through the RoomDatabase passed to the
 * constructor. Writes go through two insert adapters that bind each entity property to a fixed
 * positional placeholder. Every suspend call runs inside performSuspending: inserts get a writable
 * connection inside a transaction, and queries get a read-only connection with no transaction.
 * Each read method prepares a statement, binds its arguments, finds column positions by name,
 * steps through the rows to rebuild entities, and closes the statement in a finally block.
 * observePurchases instead returns a Flow that runs its query again whenever purchase_invoices
 * changes. Because insertInvoice and insertLines each open their own transaction, an invoice and
 * its lines written by two calls are committed separately.
 */
package sa.zalmetra.pos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements PurchaseDao against __db. Its only state is __db and the two insert adapters, which
 * are built once with the instance. Every method borrows a connection from __db for the length of
 * its own call only.
 */
@Suppress( "UNCHECKED_CAST",  "RedundantVisibilityModifier",  "UNUSED_PARAMETER",  "ClassName",  "REDUNDANT_PROJECTION",  "LocalVariableName",  "RedundantSuppression",  "ObjectPropertyName")
public class PurchaseDao_Impl (
     private val __db: RoomDatabase ,
) : PurchaseDao {
    /**
     * Builds and binds the INSERT for one purchase_invoices row. Bind positions 1 to 19 follow the
     * column list in createQuery, so adding, removing or reordering a column means changing the
     * SQL text and every bind index below together.
     */
    private val __insertAdapterOfPurchaseInvoiceEntity: EntityInsertAdapter<PurchaseInvoiceEntity>  = object : EntityInsertAdapter<PurchaseInvoiceEntity> ()  { 
        // OR ABORT makes a constraint violation, such as a duplicate on a unique key, abort only
        // this statement and raise an error. That error surfaces as an exception from
        // insertInvoice. No existing row is replaced or ignored.
        protected override fun createQuery(): String { 
            return "INSERT OR ABORT INTO `purchase_invoices` (`id`,`invoiceNumber`,`supplierInvoiceNumber`,`paymentAccountId`,`supplierId`,`invoiceDateUtc`,`subtotalMinor`,`discountTotalMinor`,`taxTotalMinor`,`grandTotalMinor`,`paidTotalMinor`,`dueTotalMinor`,`status`,`notes`,`createdByUserId`,`shiftId`,`supplierName`,`supplierTaxNumber`,`supplierDocumentDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
         } 

        // Required columns are bound directly from properties that bindText and bindLong accept as
        // non-null. Each nullable property is first copied to a local, so the null check and the
        // bind see the same value. A null becomes SQL NULL through bindNull rather than being
        // stored as text.
        protected override fun bind(statement: SQLiteStatement, entity: PurchaseInvoiceEntity) { 
            // id and invoiceNumber are the two text keys that later queries match on: findInvoice
            // filters by id and numberCount by invoiceNumber.
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.invoiceNumber)
            // supplierInvoiceNumber may be absent; it goes to position 3 as NULL in that case.
            val _tmpSupplierInvoiceNumber: String? = entity.supplierInvoiceNumber 
            if (_tmpSupplierInvoiceNumber == null) { 
                statement.bindNull(3)
            } else { 
                statement.bindText(3, _tmpSupplierInvoiceNumber)
            } 
            val _tmpPaymentAccountId: String? = entity.paymentAccountId 
            if (_tmpPaymentAccountId == null) { 
                statement.bindNull(4)
            } else { 
                statement.bindText(4, _tmpPaymentAccountId)
            } 
            statement.bindText(5, entity.supplierId)
            // invoiceDateUtc is bound as a raw Long with no conversion. shiftReview compares it
            // numerically with from and until, and observePurchases sorts on it, so the unit
            // stored here must match what callers pass there.
            statement.bindLong(6, entity.invoiceDateUtc)
            // All Minor amounts are stored as whole Long values, so totals stay exact integers in
            // SQL. shiftReview tests the stored paidTotalMinor against zero directly.
            statement.bindLong(7, entity.subtotalMinor)
            statement.bindLong(8, entity.discountTotalMinor)
            statement.bindLong(9, entity.taxTotalMinor)
            statement.bindLong(10, entity.grandTotalMinor)
            statement.bindLong(11, entity.paidTotalMinor)
            statement.bindLong(12, entity.dueTotalMinor)
            // status is stored as free text; nothing here checks its value.
            statement.bindText(13, entity.status)
            // notes is optional and goes to position 14 as NULL when absent.
            val _tmpNotes: String? = entity.notes 
            if (_tmpNotes == null) { 
                statement.bindNull(14)
            } else { 
                statement.bindText(14, _tmpNotes)
            } 
            // createdByUserId is required. shiftReview matches it against its user argument for
            // rows without a shiftId.
            statement.bindText(15, entity.createdByUserId)
            // shiftId may be NULL. shiftReview treats a NULL shiftId differently from a set one,
            // so binding NULL rather than text here decides which of its branches a row can match.
            val _tmpShiftId: String? = entity.shiftId 
            if (_tmpShiftId == null) { 
                statement.bindNull(16)
            } else { 
                statement.bindText(16, _tmpShiftId)
            } 
            // supplierName and supplierTaxNumber are required text, while supplierDocumentDate at
            // position 19 may be NULL.
            statement.bindText(17, entity.supplierName)
            statement.bindText(18, entity.supplierTaxNumber)
            val _tmpSupplierDocumentDate: String? = entity.supplierDocumentDate 
            if (_tmpSupplierDocumentDate == null) { 
                statement.bindNull(19)
            } else { 
                statement.bindText(19, _tmpSupplierDocumentDate)
            } 
        } 
    } 

    /**
     * Same pattern for purchase_invoice_lines: ten placeholders bound in column order. invoiceId
     * at position 2 is the value that lines() later filters on.
     */
    private val __insertAdapterOfPurchaseInvoiceLineEntity: EntityInsertAdapter<PurchaseInvoiceLineEntity> =
            object : EntityInsertAdapter<PurchaseInvoiceLineEntity>() {
                // OR ABORT again: a constraint failure on any line throws out of insertLines
                // instead of skipping that row.
                protected override fun createQuery(): String =
                        "INSERT OR ABORT INTO `purchase_invoice_lines` (`id`,`invoiceId`,`productId`,`productName`,`quantityMilli`,`unitPriceMinor`,`discountMinor`,`taxRateBasisPoints`,`taxMinor`,`lineTotalMinor`) VALUES (?,?,?,?,?,?,?,?,?,?)"

                // Every line column is bound without a null branch, because bindText and bindLong
                // receive the non-null property values directly.
                protected override fun bind(statement: SQLiteStatement,
                        entity: PurchaseInvoiceLineEntity) {
                    // Positions 1 to 4 are text and 5 to 10 are integers, matching the column
                    // order in the query above.
                    statement.bindText(1, entity.id)
                    statement.bindText(2, entity.invoiceId)
                    statement.bindText(3, entity.productId)
                    statement.bindText(4, entity.productName)
                    statement.bindLong(5, entity.quantityMilli)
                    statement.bindLong(6, entity.unitPriceMinor)
                    statement.bindLong(7, entity.discountMinor)
                    // taxRateBasisPoints is an Int on the entity and is widened to Long for
                    // binding. lines() narrows it back with toInt, so 1500 goes in as 1500L and
                    // comes back as 1500.
                    statement.bindLong(8, entity.taxRateBasisPoints.toLong())
                    statement.bindLong(9, entity.taxMinor)
                    statement.bindLong(10, entity.lineTotalMinor)
                }
            }

    /**
     * Writes one invoice row using performSuspending(__db, false, true): a writable connection
     * inside a transaction. The caller stays suspended until the insert commits or throws.
     */
    public override suspend fun insertInvoice(`value`: PurchaseInvoiceEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfPurchaseInvoiceEntity.insert(_connection, value)
    }

    /**
     * Inserts all given lines on one connection and in one transaction, with the adapter handling
     * every element of the list. An empty list writes nothing. If one row aborts, the exception
     * ends the transaction, so rows already inserted by the same call are not committed.
     */
    public override suspend fun insertLines(values: List<PurchaseInvoiceLineEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfPurchaseInvoiceLineEntity.insert(_connection, values)
    }

    /**
     * Counts invoices whose invoiceNumber equals number exactly, case and whitespace included. It
     * runs on a read-only connection outside a transaction. A result of 0 means no stored invoice
     * has that number; 1 or more means at least one does.
     */
    public override suspend fun numberCount(number: String): Int = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM purchase_invoices WHERE invoiceNumber=?")
        // The try/finally closes the statement whether binding, stepping or reading throws, so no
        // prepared statement outlives the call.
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, number)
            val _result: Int
            // COUNT(*) yields exactly one row even when nothing matches, so step() returns true
            // here and the else branch is only a fallback.
            if (_stmt.step()) {
                val _tmp: Int
                // Column 0 holds the count. It is read as Long and narrowed to Int; for example, 3
                // matching rows read as 3L and return 3.
                _tmp = _stmt.getLong(0).toInt()
                _result = _tmp
            } else {
                _result = 0
            }
            _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * Looks up one invoice by id and returns null when no row matches. Only the first row is read,
     * so if several rows shared an id, only one would come back.
     */
    public override suspend fun findInvoice(id: String): PurchaseInvoiceEntity? = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM purchase_invoices WHERE id=?")
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, id)
            // Column positions are resolved by name before stepping, so the column order of SELECT
            // * does not matter. getColumnIndexOrThrow throws if the table lacks a named column,
            // which exposes a schema mismatch at the first query instead of producing a wrong
            // read.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
            val _columnIndexOfSupplierInvoiceNumber: Int = getColumnIndexOrThrow(_stmt,
                    "supplierInvoiceNumber")
            val _columnIndexOfPaymentAccountId: Int = getColumnIndexOrThrow(_stmt, "paymentAccountId")
            val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
            val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
            val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
            val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt, "discountTotalMinor")
            val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
            val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
            val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
            val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
            val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
            val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
            val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
            val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
            val _columnIndexOfSupplierName: Int = getColumnIndexOrThrow(_stmt, "supplierName")
            val _columnIndexOfSupplierTaxNumber: Int = getColumnIndexOrThrow(_stmt, "supplierTaxNumber")
            val _columnIndexOfSupplierDocumentDate: Int = getColumnIndexOrThrow(_stmt,
                    "supplierDocumentDate")
            // step() is called once. true positions the statement on the first matching row; false
            // means no match.
            val _result: PurchaseInvoiceEntity?
            if (_stmt.step()) {
                // Non-null columns are read directly with getText or getLong. Each nullable column
                // is checked with isNull first, so SQL NULL becomes Kotlin null instead of being
                // read as a value.
                val _tmpId: String
                _tmpId = _stmt.getText(_columnIndexOfId)
                val _tmpInvoiceNumber: String
                _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
                val _tmpSupplierInvoiceNumber: String?
                if (_stmt.isNull(_columnIndexOfSupplierInvoiceNumber)) {
                    _tmpSupplierInvoiceNumber = null
                } else {
                    _tmpSupplierInvoiceNumber = _stmt.getText(_columnIndexOfSupplierInvoiceNumber)
                }
                val _tmpPaymentAccountId: String?
                if (_stmt.isNull(_columnIndexOfPaymentAccountId)) {
                    _tmpPaymentAccountId = null
                } else {
                    _tmpPaymentAccountId = _stmt.getText(_columnIndexOfPaymentAccountId)
                }
                val _tmpSupplierId: String
                _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
                val _tmpInvoiceDateUtc: Long
                _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
                val _tmpSubtotalMinor: Long
                _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
                val _tmpDiscountTotalMinor: Long
                _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
                val _tmpTaxTotalMinor: Long
                _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
                val _tmpGrandTotalMinor: Long
                _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
                val _tmpPaidTotalMinor: Long
                _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
                val _tmpDueTotalMinor: Long
                _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
                val _tmpStatus: String
                _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                val _tmpNotes: String?
                if (_stmt.isNull(_columnIndexOfNotes)) {
                    _tmpNotes = null
                } else {
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                }
                val _tmpCreatedByUserId: String
                _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
                val _tmpShiftId: String?
                if (_stmt.isNull(_columnIndexOfShiftId)) {
                    _tmpShiftId = null
                } else {
                    _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
                }
                val _tmpSupplierName: String
                _tmpSupplierName = _stmt.getText(_columnIndexOfSupplierName)
                val _tmpSupplierTaxNumber: String
                _tmpSupplierTaxNumber = _stmt.getText(_columnIndexOfSupplierTaxNumber)
                val _tmpSupplierDocumentDate: String?
                if (_stmt.isNull(_columnIndexOfSupplierDocumentDate)) {
                    _tmpSupplierDocumentDate = null
                } else {
                    _tmpSupplierDocumentDate = _stmt.getText(_columnIndexOfSupplierDocumentDate)
                }
                // The entity is rebuilt with named arguments, so the constructor's parameter order
                // need not match the column order.
                _result = PurchaseInvoiceEntity(
                    id = _tmpId,
                    invoiceNumber = _tmpInvoiceNumber,
                    supplierInvoiceNumber = _tmpSupplierInvoiceNumber,
                    paymentAccountId = _tmpPaymentAccountId,
                    supplierId = _tmpSupplierId,
                    invoiceDateUtc = _tmpInvoiceDateUtc,
                    subtotalMinor = _tmpSubtotalMinor,
                    discountTotalMinor = _tmpDiscountTotalMinor,
                    taxTotalMinor = _tmpTaxTotalMinor,
                    grandTotalMinor = _tmpGrandTotalMinor,
                    paidTotalMinor = _tmpPaidTotalMinor,
                    dueTotalMinor = _tmpDueTotalMinor,
                    status = _tmpStatus,
                    notes = _tmpNotes,
                    createdByUserId = _tmpCreatedByUserId,
                    shiftId = _tmpShiftId,
                    supplierName = _tmpSupplierName,
                    supplierTaxNumber = _tmpSupplierTaxNumber,
                    supplierDocumentDate = _tmpSupplierDocumentDate,
                )
            } else {
                // No row for this id gives a null result instead of an exception.
                _result = null
            }
            _result
        } finally {
            // The statement is closed even when a column lookup throws or an entity cannot be
            // built.
            _stmt.close()
        }
    }

    /**
     * Reads every invoice with no WHERE, ORDER BY or LIMIT. The list order follows SQLite's table
     * scan, and the list grows with the table; an empty table gives an empty list.
     */
    public override suspend fun allPurchases(): List<PurchaseInvoiceEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM purchase_invoices")
        try {
            // Column lookup happens once per query, not once per row.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
            val _columnIndexOfSupplierInvoiceNumber: Int = getColumnIndexOrThrow(_stmt,
                    "supplierInvoiceNumber")
            val _columnIndexOfPaymentAccountId: Int = getColumnIndexOrThrow(_stmt, "paymentAccountId")
            val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
            val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
            val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
            val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt, "discountTotalMinor")
            val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
            val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
            val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
            val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
            val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
            val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
            val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
            val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
            val _columnIndexOfSupplierName: Int = getColumnIndexOrThrow(_stmt, "supplierName")
            val _columnIndexOfSupplierTaxNumber: Int = getColumnIndexOrThrow(_stmt, "supplierTaxNumber")
            val _columnIndexOfSupplierDocumentDate: Int = getColumnIndexOrThrow(_stmt,
                    "supplierDocumentDate")
            // A fresh list per call, so callers may keep or change it without affecting later
            // results.
            val _result: MutableList<PurchaseInvoiceEntity> = mutableListOf()
            // Each step() moves to the next row and returns false after the last one, which ends
            // the loop. The column positions found above are reused for every row.
            while (_stmt.step()) {
                val _item: PurchaseInvoiceEntity
                val _tmpId: String
                _tmpId = _stmt.getText(_columnIndexOfId)
                val _tmpInvoiceNumber: String
                _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
                val _tmpSupplierInvoiceNumber: String?
                if (_stmt.isNull(_columnIndexOfSupplierInvoiceNumber)) {
                    _tmpSupplierInvoiceNumber = null
                } else {
                    _tmpSupplierInvoiceNumber = _stmt.getText(_columnIndexOfSupplierInvoiceNumber)
                }
                val _tmpPaymentAccountId: String?
                if (_stmt.isNull(_columnIndexOfPaymentAccountId)) {
                    _tmpPaymentAccountId = null
                } else {
                    _tmpPaymentAccountId = _stmt.getText(_columnIndexOfPaymentAccountId)
                }
                val _tmpSupplierId: String
                _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
                val _tmpInvoiceDateUtc: Long
                _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
                val _tmpSubtotalMinor: Long
                _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
                val _tmpDiscountTotalMinor: Long
                _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
                val _tmpTaxTotalMinor: Long
                _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
                val _tmpGrandTotalMinor: Long
                _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
                val _tmpPaidTotalMinor: Long
                _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
                val _tmpDueTotalMinor: Long
                _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
                val _tmpStatus: String
                _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                val _tmpNotes: String?
                if (_stmt.isNull(_columnIndexOfNotes)) {
                    _tmpNotes = null
                } else {
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                }
                val _tmpCreatedByUserId: String
                _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
                val _tmpShiftId: String?
                if (_stmt.isNull(_columnIndexOfShiftId)) {
                    _tmpShiftId = null
                } else {
                    _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
                }
                val _tmpSupplierName: String
                _tmpSupplierName = _stmt.getText(_columnIndexOfSupplierName)
                val _tmpSupplierTaxNumber: String
                _tmpSupplierTaxNumber = _stmt.getText(_columnIndexOfSupplierTaxNumber)
                val _tmpSupplierDocumentDate: String?
                if (_stmt.isNull(_columnIndexOfSupplierDocumentDate)) {
                    _tmpSupplierDocumentDate = null
                } else {
                    _tmpSupplierDocumentDate = _stmt.getText(_columnIndexOfSupplierDocumentDate)
                }
                _item = PurchaseInvoiceEntity(
                    id = _tmpId,
                    invoiceNumber = _tmpInvoiceNumber,
                    supplierInvoiceNumber = _tmpSupplierInvoiceNumber,
                    paymentAccountId = _tmpPaymentAccountId,
                    supplierId = _tmpSupplierId,
                    invoiceDateUtc = _tmpInvoiceDateUtc,
                    subtotalMinor = _tmpSubtotalMinor,
                    discountTotalMinor = _tmpDiscountTotalMinor,
                    taxTotalMinor = _tmpTaxTotalMinor,
                    grandTotalMinor = _tmpGrandTotalMinor,
                    paidTotalMinor = _tmpPaidTotalMinor,
                    dueTotalMinor = _tmpDueTotalMinor,
                    status = _tmpStatus,
                    notes = _tmpNotes,
                    createdByUserId = _tmpCreatedByUserId,
                    shiftId = _tmpShiftId,
                    supplierName = _tmpSupplierName,
                    supplierTaxNumber = _tmpSupplierTaxNumber,
                    supplierDocumentDate = _tmpSupplierDocumentDate,
                )
                _result.add(_item)
            }
            _result
        } finally {
            // The statement is closed here whether the loop finished or a read threw part-way.
            _stmt.close()
        }
    }

    /**
     * Returns any invoice whose shiftId equals shift, plus invoices with no shiftId that user
     * created inside the time window and that have something paid. Trace with shift "S1", user
     * "U1", from 1000, until 2000: a row with shiftId "S1" is included whatever its user, date or
     * payment. A row with shiftId NULL, createdByUserId "U1", invoiceDateUtc 1999 and
     * paidTotalMinor 50 is included. The same row dated 2000, or with paidTotalMinor 0, is not. A
     * row with shiftId "S2" never matches the second branch.
     */
    public override suspend fun shiftReview(
        shift: String,
        user: String,
        from: Long,
        until: Long,
    ): List<PurchaseInvoiceEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM purchase_invoices WHERE shiftId=? OR (shiftId IS NULL AND createdByUserId=? AND invoiceDateUtc>=? AND invoiceDateUtc<? AND paidTotalMinor>0) LIMIT 10001")
        // The SQL caps the result at 10001 rows and has no ORDER BY. If more rows match, the SQL
        // does not define which ones are returned; callers can compare the list size with that
        // cap.
        try {
            var _argIndex: Int = 1
            // Arguments bind in placeholder order: 1 is shift, 2 is user, 3 is from (inclusive)
            // and 4 is until (exclusive). If from is not below until, the time branch matches
            // nothing, but rows with the given shiftId still come back.
            _stmt.bindText(_argIndex, shift)
            _argIndex = 2
            _stmt.bindText(_argIndex, user)
            _argIndex = 3
            _stmt.bindLong(_argIndex, from)
            _argIndex = 4
            _stmt.bindLong(_argIndex, until)
            // Same name-based column lookup as the other invoice queries, done after binding and
            // before the first step.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
            val _columnIndexOfSupplierInvoiceNumber: Int = getColumnIndexOrThrow(_stmt,
                    "supplierInvoiceNumber")
            val _columnIndexOfPaymentAccountId: Int = getColumnIndexOrThrow(_stmt, "paymentAccountId")
            val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
            val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
            val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
            val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt, "discountTotalMinor")
            val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
            val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
            val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
            val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
            val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
            val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
            val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
            val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
            val _columnIndexOfSupplierName: Int = getColumnIndexOrThrow(_stmt, "supplierName")
            val _columnIndexOfSupplierTaxNumber: Int = getColumnIndexOrThrow(_stmt, "supplierTaxNumber")
            val _columnIndexOfSupplierDocumentDate: Int = getColumnIndexOrThrow(_stmt,
                    "supplierDocumentDate")
            // Rows are collected in the order SQLite returns them, which this query does not fix.
            val _result: MutableList<PurchaseInvoiceEntity> = mutableListOf()
            while (_stmt.step()) {
                val _item: PurchaseInvoiceEntity
                val _tmpId: String
                _tmpId = _stmt.getText(_columnIndexOfId)
                val _tmpInvoiceNumber: String
                _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
                val _tmpSupplierInvoiceNumber: String?
                if (_stmt.isNull(_columnIndexOfSupplierInvoiceNumber)) {
                    _tmpSupplierInvoiceNumber = null
                } else {
                    _tmpSupplierInvoiceNumber = _stmt.getText(_columnIndexOfSupplierInvoiceNumber)
                }
                val _tmpPaymentAccountId: String?
                if (_stmt.isNull(_columnIndexOfPaymentAccountId)) {
                    _tmpPaymentAccountId = null
                } else {
                    _tmpPaymentAccountId = _stmt.getText(_columnIndexOfPaymentAccountId)
                }
                val _tmpSupplierId: String
                _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
                val _tmpInvoiceDateUtc: Long
                _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
                val _tmpSubtotalMinor: Long
                _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
                val _tmpDiscountTotalMinor: Long
                _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
                val _tmpTaxTotalMinor: Long
                _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
                val _tmpGrandTotalMinor: Long
                _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
                val _tmpPaidTotalMinor: Long
                _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
                val _tmpDueTotalMinor: Long
                _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
                val _tmpStatus: String
                _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                val _tmpNotes: String?
                if (_stmt.isNull(_columnIndexOfNotes)) {
                    _tmpNotes = null
                } else {
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                }
                val _tmpCreatedByUserId: String
                _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
                val _tmpShiftId: String?
                if (_stmt.isNull(_columnIndexOfShiftId)) {
                    _tmpShiftId = null
                } else {
                    _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
                }
                val _tmpSupplierName: String
                _tmpSupplierName = _stmt.getText(_columnIndexOfSupplierName)
                val _tmpSupplierTaxNumber: String
                _tmpSupplierTaxNumber = _stmt.getText(_columnIndexOfSupplierTaxNumber)
                val _tmpSupplierDocumentDate: String?
                if (_stmt.isNull(_columnIndexOfSupplierDocumentDate)) {
                    _tmpSupplierDocumentDate = null
                } else {
                    _tmpSupplierDocumentDate = _stmt.getText(_columnIndexOfSupplierDocumentDate)
                }
                _item = PurchaseInvoiceEntity(
                    id = _tmpId,
                    invoiceNumber = _tmpInvoiceNumber,
                    supplierInvoiceNumber = _tmpSupplierInvoiceNumber,
                    paymentAccountId = _tmpPaymentAccountId,
                    supplierId = _tmpSupplierId,
                    invoiceDateUtc = _tmpInvoiceDateUtc,
                    subtotalMinor = _tmpSubtotalMinor,
                    discountTotalMinor = _tmpDiscountTotalMinor,
                    taxTotalMinor = _tmpTaxTotalMinor,
                    grandTotalMinor = _tmpGrandTotalMinor,
                    paidTotalMinor = _tmpPaidTotalMinor,
                    dueTotalMinor = _tmpDueTotalMinor,
                    status = _tmpStatus,
                    notes = _tmpNotes,
                    createdByUserId = _tmpCreatedByUserId,
                    shiftId = _tmpShiftId,
                    supplierName = _tmpSupplierName,
                    supplierTaxNumber = _tmpSupplierTaxNumber,
                    supplierDocumentDate = _tmpSupplierDocumentDate,
                )
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * Not a suspend function: it returns a Flow, and nothing runs until that Flow is collected. On
     * collection the query runs once, then again after each committed change to purchase_invoices,
     * and each run emits a fresh full list. Changes that touch only purchase_invoice_lines do not
     * trigger a new emission, because only purchase_invoices is observed.
     */
    public override fun observePurchases(): Flow<List<PurchaseInvoiceEntity>> {
        // Sorts newest first by invoiceDateUtc. Rows with equal dates have no defined order
        // relative to each other.
        val _sql: String = "SELECT * FROM purchase_invoices ORDER BY invoiceDateUtc DESC"
        // false means the query block does not run inside a transaction. The array names the
        // tables whose changes cause the block to run again.
        return createFlow(__db, false, arrayOf("purchase_invoices")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The statement is prepared and closed on every run, so none is held between
            // emissions.
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
                val _columnIndexOfSupplierInvoiceNumber: Int = getColumnIndexOrThrow(_stmt,
                        "supplierInvoiceNumber")
                val _columnIndexOfPaymentAccountId: Int = getColumnIndexOrThrow(_stmt,
                        "paymentAccountId")
                val _columnIndexOfSupplierId: Int = getColumnIndexOrThrow(_stmt, "supplierId")
                val _columnIndexOfInvoiceDateUtc: Int = getColumnIndexOrThrow(_stmt, "invoiceDateUtc")
                val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
                val _columnIndexOfDiscountTotalMinor: Int = getColumnIndexOrThrow(_stmt,
                        "discountTotalMinor")
                val _columnIndexOfTaxTotalMinor: Int = getColumnIndexOrThrow(_stmt, "taxTotalMinor")
                val _columnIndexOfGrandTotalMinor: Int = getColumnIndexOrThrow(_stmt, "grandTotalMinor")
                val _columnIndexOfPaidTotalMinor: Int = getColumnIndexOrThrow(_stmt, "paidTotalMinor")
                val _columnIndexOfDueTotalMinor: Int = getColumnIndexOrThrow(_stmt, "dueTotalMinor")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfCreatedByUserId: Int = getColumnIndexOrThrow(_stmt, "createdByUserId")
                val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
                val _columnIndexOfSupplierName: Int = getColumnIndexOrThrow(_stmt, "supplierName")
                val _columnIndexOfSupplierTaxNumber: Int = getColumnIndexOrThrow(_stmt,
                        "supplierTaxNumber")
                val _columnIndexOfSupplierDocumentDate: Int = getColumnIndexOrThrow(_stmt,
                        "supplierDocumentDate")
                val _result: MutableList<PurchaseInvoiceEntity> = mutableListOf()
                // An empty table gives an empty list, which is still emitted.
                while (_stmt.step()) {
                    val _item: PurchaseInvoiceEntity
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpInvoiceNumber: String
                    _tmpInvoiceNumber = _stmt.getText(_columnIndexOfInvoiceNumber)
                    val _tmpSupplierInvoiceNumber: String?
                    if (_stmt.isNull(_columnIndexOfSupplierInvoiceNumber)) {
                        _tmpSupplierInvoiceNumber = null
                    } else {
                        _tmpSupplierInvoiceNumber = _stmt.getText(_columnIndexOfSupplierInvoiceNumber)
                    }
                    val _tmpPaymentAccountId: String?
                    if (_stmt.isNull(_columnIndexOfPaymentAccountId)) {
                        _tmpPaymentAccountId = null
                    } else {
                        _tmpPaymentAccountId = _stmt.getText(_columnIndexOfPaymentAccountId)
                    }
                    val _tmpSupplierId: String
                    _tmpSupplierId = _stmt.getText(_columnIndexOfSupplierId)
                    val _tmpInvoiceDateUtc: Long
                    _tmpInvoiceDateUtc = _stmt.getLong(_columnIndexOfInvoiceDateUtc)
                    val _tmpSubtotalMinor: Long
                    _tmpSubtotalMinor = _stmt.getLong(_columnIndexOfSubtotalMinor)
                    val _tmpDiscountTotalMinor: Long
                    _tmpDiscountTotalMinor = _stmt.getLong(_columnIndexOfDiscountTotalMinor)
                    val _tmpTaxTotalMinor: Long
                    _tmpTaxTotalMinor = _stmt.getLong(_columnIndexOfTaxTotalMinor)
                    val _tmpGrandTotalMinor: Long
                    _tmpGrandTotalMinor = _stmt.getLong(_columnIndexOfGrandTotalMinor)
                    val _tmpPaidTotalMinor: Long
                    _tmpPaidTotalMinor = _stmt.getLong(_columnIndexOfPaidTotalMinor)
                    val _tmpDueTotalMinor: Long
                    _tmpDueTotalMinor = _stmt.getLong(_columnIndexOfDueTotalMinor)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpNotes: String?
                    if (_stmt.isNull(_columnIndexOfNotes)) {
                        _tmpNotes = null
                    } else {
                        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    }
                    val _tmpCreatedByUserId: String
                    _tmpCreatedByUserId = _stmt.getText(_columnIndexOfCreatedByUserId)
                    val _tmpShiftId: String?
                    if (_stmt.isNull(_columnIndexOfShiftId)) {
                        _tmpShiftId = null
                    } else {
                        _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
                    }
                    val _tmpSupplierName: String
                    _tmpSupplierName = _stmt.getText(_columnIndexOfSupplierName)
                    val _tmpSupplierTaxNumber: String
                    _tmpSupplierTaxNumber = _stmt.getText(_columnIndexOfSupplierTaxNumber)
                    val _tmpSupplierDocumentDate: String?
                    if (_stmt.isNull(_columnIndexOfSupplierDocumentDate)) {
                        _tmpSupplierDocumentDate = null
                    } else {
                        _tmpSupplierDocumentDate = _stmt.getText(_columnIndexOfSupplierDocumentDate)
                    }
                    _item = PurchaseInvoiceEntity(
                        id = _tmpId,
                        invoiceNumber = _tmpInvoiceNumber,
                        supplierInvoiceNumber = _tmpSupplierInvoiceNumber,
                        paymentAccountId = _tmpPaymentAccountId,
                        supplierId = _tmpSupplierId,
                        invoiceDateUtc = _tmpInvoiceDateUtc,
                        subtotalMinor = _tmpSubtotalMinor,
                        discountTotalMinor = _tmpDiscountTotalMinor,
                        taxTotalMinor = _tmpTaxTotalMinor,
                        grandTotalMinor = _tmpGrandTotalMinor,
                        paidTotalMinor = _tmpPaidTotalMinor,
                        dueTotalMinor = _tmpDueTotalMinor,
                        status = _tmpStatus,
                        notes = _tmpNotes,
                        createdByUserId = _tmpCreatedByUserId,
                        shiftId = _tmpShiftId,
                        supplierName = _tmpSupplierName,
                        supplierTaxNumber = _tmpSupplierTaxNumber,
                        supplierDocumentDate = _tmpSupplierDocumentDate,
                    )
                    _result.add(_item)
                }
                // The list built by this run becomes the next value the Flow emits.
                _result
            } finally {
                // Closing here happens before the Flow emits, on every run, including runs that
                // fail.
                _stmt.close()
            }
        }
    }

    /**
     * Returns every line whose invoiceId equals the argument, in no defined order. An invoiceId
     * with no lines gives an empty list rather than null. This needs a read-only connection only,
     * so it can run alongside findInvoice for the same id.
     */
    public override suspend fun lines(invoiceId: String): List<PurchaseInvoiceLineEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM purchase_invoice_lines WHERE invoiceId=?")
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, invoiceId)
            // Column positions are resolved by name as in the invoice queries. All ten names must
            // exist in purchase_invoice_lines, or the call throws before any row is read.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfInvoiceId: Int = getColumnIndexOrThrow(_stmt, "invoiceId")
            val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
            val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
            val _columnIndexOfQuantityMilli: Int = getColumnIndexOrThrow(_stmt, "quantityMilli")
            val _columnIndexOfUnitPriceMinor: Int = getColumnIndexOrThrow(_stmt, "unitPriceMinor")
            val _columnIndexOfDiscountMinor: Int = getColumnIndexOrThrow(_stmt, "discountMinor")
            val _columnIndexOfTaxRateBasisPoints: Int = getColumnIndexOrThrow(_stmt,
                    "taxRateBasisPoints")
            val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
            val _columnIndexOfLineTotalMinor: Int = getColumnIndexOrThrow(_stmt, "lineTotalMinor")
            // One list per call, holding every matching line.
            val _result: MutableList<PurchaseInvoiceLineEntity> = mutableListOf()
            while (_stmt.step()) {
                val _item: PurchaseInvoiceLineEntity
                val _tmpId: String
                _tmpId = _stmt.getText(_columnIndexOfId)
                val _tmpInvoiceId: String
                _tmpInvoiceId = _stmt.getText(_columnIndexOfInvoiceId)
                val _tmpProductId: String
                _tmpProductId = _stmt.getText(_columnIndexOfProductId)
                val _tmpProductName: String
                _tmpProductName = _stmt.getText(_columnIndexOfProductName)
                val _tmpQuantityMilli: Long
                _tmpQuantityMilli = _stmt.getLong(_columnIndexOfQuantityMilli)
                val _tmpUnitPriceMinor: Long
                _tmpUnitPriceMinor = _stmt.getLong(_columnIndexOfUnitPriceMinor)
                val _tmpDiscountMinor: Long
                _tmpDiscountMinor = _stmt.getLong(_columnIndexOfDiscountMinor)
                val _tmpTaxRateBasisPoints: Int
                // The value is stored as a 64-bit integer but held as Int, so it is narrowed with
                // toInt. Values written by the line adapter started as Int, so they round-trip
                // unchanged.
                _tmpTaxRateBasisPoints = _stmt.getLong(_columnIndexOfTaxRateBasisPoints).toInt()
                val _tmpTaxMinor: Long
                _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
                val _tmpLineTotalMinor: Long
                _tmpLineTotalMinor = _stmt.getLong(_columnIndexOfLineTotalMinor)
                _item = PurchaseInvoiceLineEntity(
                    id = _tmpId,
                    invoiceId = _tmpInvoiceId,
                    productId = _tmpProductId,
                    productName = _tmpProductName,
                    quantityMilli = _tmpQuantityMilli,
                    unitPriceMinor = _tmpUnitPriceMinor,
                    discountMinor = _tmpDiscountMinor,
                    taxRateBasisPoints = _tmpTaxRateBasisPoints,
                    taxMinor = _tmpTaxMinor,
                    lineTotalMinor = _tmpLineTotalMinor,
                )
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        /**
         * Returns an empty list because every column maps to String, Long or Int, which the
         * statements bind and read directly without type converters.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
