/*
 * Implements FiscalTransmissionDao on Room for a fiscal transmission pipeline. It writes three
 * kinds of row: the signed packet of a document, an append-only list of transmission events per
 * document, and the clearance result returned for a document. Every query treats a document's
 * current state as the state of its event with the highest ordinal, read again by a correlated
 * subquery each time it is needed. Methods that filter by unit join events to fiscal_packets, so
 * an event only counts there once its document has a packet row. Every method runs its SQL through
 * performSuspending: inserts run writable inside a transaction, and reads run read-only without
 * one.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Silences warnings for unchecked casts and for the underscore-prefixed locals used throughout.
 * This changes no behaviour.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class FiscalTransmissionDao_Impl(
  __db: RoomDatabase,
) : FiscalTransmissionDao {
  /**
   * The only database handle the DAO holds. Every method passes it to performSuspending, which
   * takes a connection for the duration of the block. The class keeps no other mutable state.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Binds one FiscalPacketEntity into a single-row insert. It is built once and reused by
   * insertPacket on each call.
   */
  private val __insertAdapterOfFiscalPacketEntity: EntityInsertAdapter<FiscalPacketEntity> = object : EntityInsertAdapter<FiscalPacketEntity>() {
    // OR ABORT means a row that breaks a table constraint makes the insert throw and leaves the
    // existing row untouched. A packet is never overwritten by a second insert for the same key.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `fiscal_packets` (`documentId`,`unitId`,`uuid`,`icv`,`invoiceHash`,`previousInvoiceHash`,`signedXml`,`payloadSha256`,`certificateFingerprint`,`endpointKind`,`createdAtUtc`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    // Positions are 1-based and must follow the column list in createQuery. Adding or reordering a
    // column means changing both together, or values land in the wrong column.
    protected override fun bind(statement: SQLiteStatement, entity: FiscalPacketEntity) {
      statement.bindText(1, entity.documentId)
      statement.bindText(2, entity.unitId)
      statement.bindText(3, entity.uuid)
      // icv is a Long here and is read back with getLong. The unit queries sort on it, so
      // lastPacket and packets depend on it growing from one packet to the next within a unit.
      statement.bindLong(4, entity.icv)
      statement.bindText(5, entity.invoiceHash)
      statement.bindText(6, entity.previousInvoiceHash)
      // The signed XML is stored as raw bytes in a blob, not as text. It comes back unchanged as a
      // ByteArray through getBlob.
      statement.bindBlob(7, entity.signedXml)
      statement.bindText(8, entity.payloadSha256)
      statement.bindText(9, entity.certificateFingerprint)
      statement.bindText(10, entity.endpointKind)
      statement.bindLong(11, entity.createdAtUtc)
    }
  }

  /**
   * Binds one event row. Events are only ever inserted here and never updated, so a document's
   * history is the ordered set of its rows by ordinal.
   */
  private val __insertAdapterOfFiscalTransmissionEventEntity: EntityInsertAdapter<FiscalTransmissionEventEntity> = object : EntityInsertAdapter<FiscalTransmissionEventEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `fiscal_transmission_events` (`id`,`documentId`,`ordinal`,`state`,`requestHash`,`httpStatus`,`authorityStatus`,`issuesJson`,`previousEventHash`,`eventHash`,`createdAtUtc`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FiscalTransmissionEventEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.documentId)
      // ordinal is an Int on the entity and widens to Long for binding. The queries read the
      // highest ordinal per document as its current state, so each new event for a document needs
      // a larger ordinal than the one before.
      statement.bindLong(3, entity.ordinal.toLong())
      statement.bindText(4, entity.state)
      statement.bindText(5, entity.requestHash)
      // httpStatus is the one nullable field in this adapter. A missing status is stored as SQL
      // NULL, not as 0, so the readers can turn it back into null with isNull.
      val _tmpHttpStatus: Int? = entity.httpStatus
      if (_tmpHttpStatus == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpHttpStatus.toLong())
      }
      statement.bindText(7, entity.authorityStatus)
      statement.bindText(8, entity.issuesJson)
      statement.bindText(9, entity.previousEventHash)
      statement.bindText(10, entity.eventHash)
      statement.bindLong(11, entity.createdAtUtc)
    }
  }

  /**
   * Binds the cleared XML bytes with their digest and receive time. The row is keyed by
   * documentId, which is how clearance looks it up later.
   */
  private val __insertAdapterOfFiscalClearanceEntity: EntityInsertAdapter<FiscalClearanceEntity> = object : EntityInsertAdapter<FiscalClearanceEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `fiscal_clearances` (`documentId`,`clearedXml`,`clearedPayloadSha256`,`receivedAtUtc`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FiscalClearanceEntity) {
      statement.bindText(1, entity.documentId)
      statement.bindBlob(2, entity.clearedXml)
      statement.bindText(3, entity.clearedPayloadSha256)
      statement.bindLong(4, entity.receivedAtUtc)
    }
  }

  /**
   * Runs writable (isReadOnly false) inside a transaction (inTransaction true). If the insert
   * throws, the exception reaches the caller and the transaction is not committed.
   */
  public override suspend fun insertPacket(value: FiscalPacketEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFiscalPacketEntity.insert(_connection, value)
  }

  /**
   * Appends one event with the same transaction settings as insertPacket. The current state of the
   * document changes only when this row's ordinal is the highest for that document.
   */
  public override suspend fun insertEvent(value: FiscalTransmissionEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFiscalTransmissionEventEntity.insert(_connection, value)
  }

  /**
   * Stores a clearance row. A second insert that conflicts on a constraint aborts rather than
   * replacing the stored XML.
   */
  public override suspend fun insertClearance(value: FiscalClearanceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFiscalClearanceEntity.insert(_connection, value)
  }

  /**
   * Counts every SENDING event of the document, across its whole history and not only its latest
   * state. For example, events SENDING, UNKNOWN, SENDING give 2.
   */
  public override suspend fun attemptCount(documentId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM fiscal_transmission_events WHERE documentId=? AND state='SENDING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        val _result: Int
        // COUNT(*) returns one row even when nothing matches, so a document with no events yields
        // 0. Long.toInt keeps the low 32 bits of the count.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the packet stored for the document, or null when none exists. Only the first row that
   * step yields is read.
   */
  public override suspend fun packet(documentId: String): FiscalPacketEntity? {
    val _sql: String = "SELECT * FROM fiscal_packets WHERE documentId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        // Columns of SELECT * are found by name, so the method does not depend on the table's
        // column order. getColumnIndexOrThrow throws if a named column is missing from the result.
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfIcv: Int = getColumnIndexOrThrow(_stmt, "icv")
        val _columnIndexOfInvoiceHash: Int = getColumnIndexOrThrow(_stmt, "invoiceHash")
        val _columnIndexOfPreviousInvoiceHash: Int = getColumnIndexOrThrow(_stmt, "previousInvoiceHash")
        val _columnIndexOfSignedXml: Int = getColumnIndexOrThrow(_stmt, "signedXml")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payloadSha256")
        val _columnIndexOfCertificateFingerprint: Int = getColumnIndexOrThrow(_stmt, "certificateFingerprint")
        val _columnIndexOfEndpointKind: Int = getColumnIndexOrThrow(_stmt, "endpointKind")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: FiscalPacketEntity?
        if (_stmt.step()) {
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpIcv: Long
          _tmpIcv = _stmt.getLong(_columnIndexOfIcv)
          val _tmpInvoiceHash: String
          _tmpInvoiceHash = _stmt.getText(_columnIndexOfInvoiceHash)
          val _tmpPreviousInvoiceHash: String
          _tmpPreviousInvoiceHash = _stmt.getText(_columnIndexOfPreviousInvoiceHash)
          val _tmpSignedXml: ByteArray
          _tmpSignedXml = _stmt.getBlob(_columnIndexOfSignedXml)
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpCertificateFingerprint: String
          _tmpCertificateFingerprint = _stmt.getText(_columnIndexOfCertificateFingerprint)
          val _tmpEndpointKind: String
          _tmpEndpointKind = _stmt.getText(_columnIndexOfEndpointKind)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          // The constructor arguments are positional and must match FiscalPacketEntity's parameter
          // order. Keep them aligned with the bind order of the insert adapter.
          _result = FiscalPacketEntity(_tmpDocumentId,_tmpUnitId,_tmpUuid,_tmpIcv,_tmpInvoiceHash,_tmpPreviousInvoiceHash,_tmpSignedXml,_tmpPayloadSha256,_tmpCertificateFingerprint,_tmpEndpointKind,_tmpCreatedAtUtc)
        } else {
          // Reached when step returns false, meaning no packet row has this documentId.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the packet with the largest icv in the unit. With icv values 5, 6 and 7 it returns the
   * packet with 7, and it returns null when the unit has no packets.
   */
  public override suspend fun lastPacket(unitId: String): FiscalPacketEntity? {
    val _sql: String = "SELECT * FROM fiscal_packets WHERE unitId=? ORDER BY icv DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfIcv: Int = getColumnIndexOrThrow(_stmt, "icv")
        val _columnIndexOfInvoiceHash: Int = getColumnIndexOrThrow(_stmt, "invoiceHash")
        val _columnIndexOfPreviousInvoiceHash: Int = getColumnIndexOrThrow(_stmt, "previousInvoiceHash")
        val _columnIndexOfSignedXml: Int = getColumnIndexOrThrow(_stmt, "signedXml")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payloadSha256")
        val _columnIndexOfCertificateFingerprint: Int = getColumnIndexOrThrow(_stmt, "certificateFingerprint")
        val _columnIndexOfEndpointKind: Int = getColumnIndexOrThrow(_stmt, "endpointKind")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: FiscalPacketEntity?
        if (_stmt.step()) {
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpIcv: Long
          _tmpIcv = _stmt.getLong(_columnIndexOfIcv)
          val _tmpInvoiceHash: String
          _tmpInvoiceHash = _stmt.getText(_columnIndexOfInvoiceHash)
          val _tmpPreviousInvoiceHash: String
          _tmpPreviousInvoiceHash = _stmt.getText(_columnIndexOfPreviousInvoiceHash)
          val _tmpSignedXml: ByteArray
          _tmpSignedXml = _stmt.getBlob(_columnIndexOfSignedXml)
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpCertificateFingerprint: String
          _tmpCertificateFingerprint = _stmt.getText(_columnIndexOfCertificateFingerprint)
          val _tmpEndpointKind: String
          _tmpEndpointKind = _stmt.getText(_columnIndexOfEndpointKind)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _result = FiscalPacketEntity(_tmpDocumentId,_tmpUnitId,_tmpUuid,_tmpIcv,_tmpInvoiceHash,_tmpPreviousInvoiceHash,_tmpSignedXml,_tmpPayloadSha256,_tmpCertificateFingerprint,_tmpEndpointKind,_tmpCreatedAtUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every packet of the unit in ascending icv order, so the list can be walked as a chain
   * from oldest to newest. It returns an empty list when there are none.
   */
  public override suspend fun packets(unitId: String): List<FiscalPacketEntity> {
    val _sql: String = "SELECT * FROM fiscal_packets WHERE unitId=? ORDER BY icv"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfIcv: Int = getColumnIndexOrThrow(_stmt, "icv")
        val _columnIndexOfInvoiceHash: Int = getColumnIndexOrThrow(_stmt, "invoiceHash")
        val _columnIndexOfPreviousInvoiceHash: Int = getColumnIndexOrThrow(_stmt, "previousInvoiceHash")
        val _columnIndexOfSignedXml: Int = getColumnIndexOrThrow(_stmt, "signedXml")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payloadSha256")
        val _columnIndexOfCertificateFingerprint: Int = getColumnIndexOrThrow(_stmt, "certificateFingerprint")
        val _columnIndexOfEndpointKind: Int = getColumnIndexOrThrow(_stmt, "endpointKind")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        // Starts empty and grows by one item per row. The list is returned as is, so zero matches
        // give an empty list rather than null.
        val _result: MutableList<FiscalPacketEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalPacketEntity
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpIcv: Long
          _tmpIcv = _stmt.getLong(_columnIndexOfIcv)
          val _tmpInvoiceHash: String
          _tmpInvoiceHash = _stmt.getText(_columnIndexOfInvoiceHash)
          val _tmpPreviousInvoiceHash: String
          _tmpPreviousInvoiceHash = _stmt.getText(_columnIndexOfPreviousInvoiceHash)
          val _tmpSignedXml: ByteArray
          _tmpSignedXml = _stmt.getBlob(_columnIndexOfSignedXml)
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpCertificateFingerprint: String
          _tmpCertificateFingerprint = _stmt.getText(_columnIndexOfCertificateFingerprint)
          val _tmpEndpointKind: String
          _tmpEndpointKind = _stmt.getText(_columnIndexOfEndpointKind)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item = FiscalPacketEntity(_tmpDocumentId,_tmpUnitId,_tmpUuid,_tmpIcv,_tmpInvoiceHash,_tmpPreviousInvoiceHash,_tmpSignedXml,_tmpPayloadSha256,_tmpCertificateFingerprint,_tmpEndpointKind,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds one summary row per issued document in a time window. Each row carries the document's
   * amounts, its current transmission state and how many corrections name it as root.
   */
  public override suspend fun documentStateRows(`from`: Long, until: Long): List<FiscalDocumentState> {
    // The state subquery first looks for the replacement document of the highest-attempt
    // correction whose root is d. If there is one, it reads that document's latest event,
    // otherwise d's own. For example, with corrections attempt 1 to R1 and attempt 2 to R2, the
    // state comes from R2's last event. Documents whose operationKey starts with CORRECT: are
    // excluded; SQLite's LIKE ignores ASCII case by default. The result never exceeds 100001 rows.
    val _sql: String = "SELECT d.id AS documentId, d.originalId AS originalId, d.kind AS kind, d.mode AS mode, d.issuedAtUtc AS issuedAtUtc, " +
            "d.netMinor AS netMinor, d.taxMinor AS taxMinor, d.roundingMinor AS roundingMinor, " +
            "d.payableMinor AS payableMinor, d.phaseTwoJson AS phaseTwoJson, " +
            "(SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=COALESCE((SELECT c.replacementDocumentId FROM fiscal_corrections c WHERE c.rootDocumentId=d.id ORDER BY c.attempt DESC LIMIT 1),d.id) ORDER BY e.ordinal DESC LIMIT 1) AS state, " +
            "(SELECT COUNT(*) FROM fiscal_corrections c WHERE c.rootDocumentId=d.id) AS corrections " +
            "FROM fiscal_documents d " +
            "WHERE d.lifecycle='ISSUED' AND d.operationKey NOT LIKE 'CORRECT:%' " +
            "AND d.issuedAtUtc>=? AND d.issuedAtUtc<? " +
            "ORDER BY d.unitId, d.number LIMIT 100001"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // from is inclusive and until is exclusive. With from 1000 and until 2000, a document
        // issued at 1000 is included and one issued at 2000 is not.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        // These aliased columns are read by fixed position, not by name. Each index must match the
        // order of the SELECT list, so reordering the SQL means renumbering here.
        val _columnIndexOfDocumentId: Int = 0
        val _columnIndexOfOriginalId: Int = 1
        val _columnIndexOfKind: Int = 2
        val _columnIndexOfMode: Int = 3
        val _columnIndexOfIssuedAtUtc: Int = 4
        val _columnIndexOfNetMinor: Int = 5
        val _columnIndexOfTaxMinor: Int = 6
        val _columnIndexOfRoundingMinor: Int = 7
        val _columnIndexOfPayableMinor: Int = 8
        val _columnIndexOfPhaseTwoJson: Int = 9
        val _columnIndexOfState: Int = 10
        val _columnIndexOfCorrections: Int = 11
        val _result: MutableList<FiscalDocumentState> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalDocumentState
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          // originalId may be NULL in the table, so it is checked before reading and becomes null
          // on the row.
          val _tmpOriginalId: String?
          if (_stmt.isNull(_columnIndexOfOriginalId)) {
            _tmpOriginalId = null
          } else {
            _tmpOriginalId = _stmt.getText(_columnIndexOfOriginalId)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpPayableMinor: Long
          _tmpPayableMinor = _stmt.getLong(_columnIndexOfPayableMinor)
          val _tmpPhaseTwoJson: String
          _tmpPhaseTwoJson = _stmt.getText(_columnIndexOfPhaseTwoJson)
          // state is NULL when the chosen document has no events yet. That gives a row with a null
          // state rather than dropping the document.
          val _tmpState: String?
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState)
          }
          val _tmpCorrections: Int
          // The corrections subquery is a COUNT, so it is never NULL; a document never corrected
          // gets 0.
          _tmpCorrections = _stmt.getLong(_columnIndexOfCorrections).toInt()
          _item = FiscalDocumentState(_tmpDocumentId,_tmpOriginalId,_tmpKind,_tmpMode,_tmpIssuedAtUtc,_tmpNetMinor,_tmpTaxMinor,_tmpRoundingMinor,_tmpPayableMinor,_tmpPhaseTwoJson,_tmpState,_tmpCorrections)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns issued PHASE_TWO documents of the unit that have no packet row yet, in ascending
   * document number. SQLite treats a negative LIMIT as no limit and a LIMIT of 0 as no rows.
   */
  public override suspend fun unsealed(unitId: String, limit: Int): List<FiscalDocumentEntity> {
    val _sql: String = "SELECT d.* FROM fiscal_documents d WHERE d.unitId=? AND d.lifecycle='ISSUED' AND d.mode='PHASE_TWO' AND NOT EXISTS(SELECT 1 FROM fiscal_packets p WHERE p.documentId=d.id) ORDER BY d.number LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        _argIndex = 2
        // limit is the second placeholder, after unitId. It widens from Int to Long for binding.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Every column of fiscal_documents is resolved by name because the query selects d.*. A
        // missing column makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOperationKey: Int = getColumnIndexOrThrow(_stmt, "operationKey")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "requestHash")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSubtype: Int = getColumnIndexOrThrow(_stmt, "subtype")
        val _columnIndexOfOriginalId: Int = getColumnIndexOrThrow(_stmt, "originalId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfIssuedAtUtc: Int = getColumnIndexOrThrow(_stmt, "issuedAtUtc")
        val _columnIndexOfSupplyDate: Int = getColumnIndexOrThrow(_stmt, "supplyDate")
        val _columnIndexOfSellerJson: Int = getColumnIndexOrThrow(_stmt, "sellerJson")
        val _columnIndexOfBuyerJson: Int = getColumnIndexOrThrow(_stmt, "buyerJson")
        val _columnIndexOfNetMinor: Int = getColumnIndexOrThrow(_stmt, "netMinor")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfTotalMinor: Int = getColumnIndexOrThrow(_stmt, "totalMinor")
        val _columnIndexOfRoundingMinor: Int = getColumnIndexOrThrow(_stmt, "roundingMinor")
        val _columnIndexOfPayableMinor: Int = getColumnIndexOrThrow(_stmt, "payableMinor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfShiftId: Int = getColumnIndexOrThrow(_stmt, "shiftId")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTaxCurrency: Int = getColumnIndexOrThrow(_stmt, "taxCurrency")
        val _columnIndexOfCalculationVersion: Int = getColumnIndexOrThrow(_stmt, "calculationVersion")
        val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfLifecycle: Int = getColumnIndexOrThrow(_stmt, "lifecycle")
        val _columnIndexOfPhaseTwoJson: Int = getColumnIndexOrThrow(_stmt, "phaseTwoJson")
        val _columnIndexOfTaxBreakdownJson: Int = getColumnIndexOrThrow(_stmt, "taxBreakdownJson")
        val _result: MutableList<FiscalDocumentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalDocumentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperationKey: String
          _tmpOperationKey = _stmt.getText(_columnIndexOfOperationKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpNumber: Long
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSubtype: String
          _tmpSubtype = _stmt.getText(_columnIndexOfSubtype)
          val _tmpOriginalId: String?
          if (_stmt.isNull(_columnIndexOfOriginalId)) {
            _tmpOriginalId = null
          } else {
            _tmpOriginalId = _stmt.getText(_columnIndexOfOriginalId)
          }
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          val _tmpSupplyDate: String
          _tmpSupplyDate = _stmt.getText(_columnIndexOfSupplyDate)
          val _tmpSellerJson: String
          _tmpSellerJson = _stmt.getText(_columnIndexOfSellerJson)
          val _tmpBuyerJson: String
          _tmpBuyerJson = _stmt.getText(_columnIndexOfBuyerJson)
          val _tmpNetMinor: Long
          _tmpNetMinor = _stmt.getLong(_columnIndexOfNetMinor)
          val _tmpTaxMinor: Long
          _tmpTaxMinor = _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpTotalMinor: Long
          _tmpTotalMinor = _stmt.getLong(_columnIndexOfTotalMinor)
          val _tmpRoundingMinor: Long
          _tmpRoundingMinor = _stmt.getLong(_columnIndexOfRoundingMinor)
          val _tmpPayableMinor: Long
          _tmpPayableMinor = _stmt.getLong(_columnIndexOfPayableMinor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpShiftId: String
          _tmpShiftId = _stmt.getText(_columnIndexOfShiftId)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTaxCurrency: String
          _tmpTaxCurrency = _stmt.getText(_columnIndexOfTaxCurrency)
          val _tmpCalculationVersion: String
          _tmpCalculationVersion = _stmt.getText(_columnIndexOfCalculationVersion)
          val _tmpSnapshotVersion: Int
          _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion).toInt()
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpLifecycle: String
          _tmpLifecycle = _stmt.getText(_columnIndexOfLifecycle)
          val _tmpPhaseTwoJson: String
          _tmpPhaseTwoJson = _stmt.getText(_columnIndexOfPhaseTwoJson)
          val _tmpTaxBreakdownJson: String
          _tmpTaxBreakdownJson = _stmt.getText(_columnIndexOfTaxBreakdownJson)
          // All 28 values are passed positionally in FiscalDocumentEntity's parameter order. Only
          // originalId can be null here.
          _item = FiscalDocumentEntity(_tmpId,_tmpOperationKey,_tmpRequestHash,_tmpNumber,_tmpKind,_tmpSubtype,_tmpOriginalId,_tmpUnitId,_tmpIssuedAtUtc,_tmpSupplyDate,_tmpSellerJson,_tmpBuyerJson,_tmpNetMinor,_tmpTaxMinor,_tmpTotalMinor,_tmpRoundingMinor,_tmpPayableMinor,_tmpReason,_tmpCreatedBy,_tmpShiftId,_tmpCurrency,_tmpTaxCurrency,_tmpCalculationVersion,_tmpSnapshotVersion,_tmpMode,_tmpLifecycle,_tmpPhaseTwoJson,_tmpTaxBreakdownJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the same documents that unsealed would return, without the ordering or the limit.
   * unsealed with a limit at least this large returns them all.
   */
  public override suspend fun unsealedCount(unitId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM fiscal_documents d WHERE d.unitId=? AND d.lifecycle='ISSUED' AND d.mode='PHASE_TWO' AND NOT EXISTS(SELECT 1 FROM fiscal_packets p WHERE p.documentId=d.id)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Groups the unit's packets by the state of their latest event. For example, packets whose
   * latest states are REPORTED, REPORTED and none give (REPORTED, 2) and (null, 1). The query has
   * no ORDER BY, so the groups come back in no fixed order.
   */
  public override suspend fun stateCounts(unitId: String): List<FiscalStateCount> {
    val _sql: String = "SELECT (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) AS state, COUNT(*) AS count FROM fiscal_packets p WHERE p.unitId=? GROUP BY state"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        // state and count are read by position 0 and 1, matching the SELECT list.
        val _columnIndexOfState: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<FiscalStateCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalStateCount
          // The NULL group collects packets that have no event at all; it becomes a
          // FiscalStateCount with a null state.
          val _tmpState: String?
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState)
          }
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = FiscalStateCount(_tmpState,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the lowest-icv packet of the unit whose latest state is not one of REPORTED, CLEARED
   * or REJECTED, or null if there is none.
   */
  public override suspend fun firstOpen(unitId: String): FiscalPacketEntity? {
    // A packet with no events makes the subquery NULL, and NULL NOT IN (...) is not true, so such
    // packets are never returned here. oldestPending instead uses COALESCE to count them as
    // pending.
    val _sql: String
        = "SELECT p.* FROM fiscal_packets p WHERE p.unitId=? AND (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) NOT IN ('REPORTED','CLEARED','REJECTED') ORDER BY p.icv LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfUnitId: Int = getColumnIndexOrThrow(_stmt, "unitId")
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfIcv: Int = getColumnIndexOrThrow(_stmt, "icv")
        val _columnIndexOfInvoiceHash: Int = getColumnIndexOrThrow(_stmt, "invoiceHash")
        val _columnIndexOfPreviousInvoiceHash: Int = getColumnIndexOrThrow(_stmt, "previousInvoiceHash")
        val _columnIndexOfSignedXml: Int = getColumnIndexOrThrow(_stmt, "signedXml")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payloadSha256")
        val _columnIndexOfCertificateFingerprint: Int = getColumnIndexOrThrow(_stmt, "certificateFingerprint")
        val _columnIndexOfEndpointKind: Int = getColumnIndexOrThrow(_stmt, "endpointKind")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: FiscalPacketEntity?
        if (_stmt.step()) {
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpUnitId: String
          _tmpUnitId = _stmt.getText(_columnIndexOfUnitId)
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpIcv: Long
          _tmpIcv = _stmt.getLong(_columnIndexOfIcv)
          val _tmpInvoiceHash: String
          _tmpInvoiceHash = _stmt.getText(_columnIndexOfInvoiceHash)
          val _tmpPreviousInvoiceHash: String
          _tmpPreviousInvoiceHash = _stmt.getText(_columnIndexOfPreviousInvoiceHash)
          val _tmpSignedXml: ByteArray
          _tmpSignedXml = _stmt.getBlob(_columnIndexOfSignedXml)
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpCertificateFingerprint: String
          _tmpCertificateFingerprint = _stmt.getText(_columnIndexOfCertificateFingerprint)
          val _tmpEndpointKind: String
          _tmpEndpointKind = _stmt.getText(_columnIndexOfEndpointKind)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _result = FiscalPacketEntity(_tmpDocumentId,_tmpUnitId,_tmpUuid,_tmpIcv,_tmpInvoiceHash,_tmpPreviousInvoiceHash,_tmpSignedXml,_tmpPayloadSha256,_tmpCertificateFingerprint,_tmpEndpointKind,_tmpCreatedAtUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the documentId of the lowest-icv packet whose latest event is UNKNOWN. Packets
   * whose UNKNOWN event is followed by a later event do not match.
   */
  public override suspend fun firstUnknown(unitId: String): String? {
    val _sql: String = "SELECT p.documentId FROM fiscal_packets p WHERE p.unitId=? AND (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1)='UNKNOWN' ORDER BY p.icv LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: String?
        if (_stmt.step()) {
          // The column is checked for NULL before reading, so a NULL documentId gives null, the
          // same result as no row.
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the lowest-icv packet whose latest event has state RETRY_AUTHORIZED together with
   * authorityStatus AUTO_RETRY_PAUSED. The join keeps only the event whose ordinal equals the
   * document's MAX ordinal.
   */
  public override suspend fun firstRetryPaused(unitId: String): String? {
    // Joining on MAX(ordinal) here selects the latest event, just as the ORDER BY ordinal DESC
    // LIMIT 1 subqueries do elsewhere. It is written this way so that two columns of that one
    // event can be tested.
    val _sql: String = "SELECT p.documentId FROM fiscal_packets p " +
            "JOIN fiscal_transmission_events e ON e.documentId=p.documentId " +
            "WHERE p.unitId=? AND e.ordinal=(SELECT MAX(x.ordinal) FROM fiscal_transmission_events x WHERE x.documentId=p.documentId) " +
            "AND e.state='RETRY_AUTHORIZED' AND e.authorityStatus='AUTO_RETRY_PAUSED' ORDER BY p.icv LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same join and filters as firstRetryPaused, counted instead of limited. A result of 0
   * means firstRetryPaused returns null for the same unit.
   */
  public override suspend fun retryPausedCount(unitId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM fiscal_packets p " +
            "JOIN fiscal_transmission_events e ON e.documentId=p.documentId " +
            "WHERE p.unitId=? AND e.ordinal=(SELECT MAX(x.ordinal) FROM fiscal_transmission_events x WHERE x.documentId=p.documentId) " +
            "AND e.state='RETRY_AUTHORIZED' AND e.authorityStatus='AUTO_RETRY_PAUSED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the issuesJson of the highest-icv packet whose latest event has issues, or null when
   * no packet qualifies.
   */
  public override suspend fun lastIssues(unitId: String): String? {
    // Only each document's latest event is considered. Issues on earlier events are ignored once a
    // later event exists, and the value '[]' is compared as an exact string.
    val _sql: String = "SELECT e.issuesJson FROM fiscal_transmission_events e JOIN fiscal_packets p ON p.documentId=e.documentId WHERE p.unitId=? AND e.ordinal=(SELECT MAX(x.ordinal) FROM fiscal_transmission_events x WHERE x.documentId=e.documentId) AND e.issuesJson!='[]' ORDER BY p.icv DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts issued PHASE_TWO documents whether or not they have a packet. Subtracting unsealedCount
   * gives the number that already have one.
   */
  public override suspend fun issuedCount(unitId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM fiscal_documents WHERE unitId=? AND lifecycle='ISSUED' AND mode='PHASE_TWO'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the earliest-issued PHASE_TWO document of the unit that is still unfinished. That
   * covers documents with no packet yet and documents whose packet's latest state is not terminal.
   */
  public override suspend fun oldestPending(unitId: String): FiscalPendingDocument? {
    // The LEFT JOIN keeps documents without a packet, and p.documentId IS NULL selects them.
    // COALESCE turns a missing latest state into an empty string, and '' is not in the terminal
    // list, so a packet without events also counts as pending.
    val _sql: String = "SELECT d.id AS documentId, d.subtype AS subtype, d.issuedAtUtc AS issuedAtUtc FROM fiscal_documents d LEFT JOIN fiscal_packets p ON p.documentId=d.id WHERE d.unitId=? AND d.lifecycle='ISSUED' AND d.mode='PHASE_TWO' AND (p.documentId IS NULL OR COALESCE((SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1),'') NOT IN ('REPORTED','CLEARED','REJECTED')) ORDER BY d.issuedAtUtc LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _columnIndexOfDocumentId: Int = 0
        val _columnIndexOfSubtype: Int = 1
        val _columnIndexOfIssuedAtUtc: Int = 2
        val _result: FiscalPendingDocument?
        if (_stmt.step()) {
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpSubtype: String
          _tmpSubtype = _stmt.getText(_columnIndexOfSubtype)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          _result = FiscalPendingDocument(_tmpDocumentId,_tmpSubtype,_tmpIssuedAtUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like oldestPending, but limited to documents of subtype STANDARD that already have a packet.
   * It applies no lifecycle or mode filter.
   */
  public override suspend fun oldestPendingStandard(unitId: String): FiscalPendingDocument? {
    // The inner JOIN drops documents without a packet, and the COALESCE to '' makes a packet with
    // no events still count as pending.
    val _sql: String = "SELECT d.id AS documentId, d.subtype AS subtype, d.issuedAtUtc AS issuedAtUtc FROM fiscal_documents d JOIN fiscal_packets p ON p.documentId=d.id WHERE d.unitId=? AND d.subtype='STANDARD' AND COALESCE((SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1),'') NOT IN ('REPORTED','CLEARED','REJECTED') ORDER BY d.issuedAtUtc LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _columnIndexOfDocumentId: Int = 0
        val _columnIndexOfSubtype: Int = 1
        val _columnIndexOfIssuedAtUtc: Int = 2
        val _result: FiscalPendingDocument?
        if (_stmt.step()) {
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpSubtype: String
          _tmpSubtype = _stmt.getText(_columnIndexOfSubtype)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          _result = FiscalPendingDocument(_tmpDocumentId,_tmpSubtype,_tmpIssuedAtUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the latest createdAtUtc among the unit's REPORTED or CLEARED events, over all events
   * and not only each document's latest.
   */
  public override suspend fun lastSuccessAt(unitId: String): Long? {
    val _sql: String = "SELECT MAX(e.createdAtUtc) FROM fiscal_transmission_events e JOIN fiscal_packets p ON p.documentId=e.documentId WHERE p.unitId=? AND e.state IN ('REPORTED','CLEARED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _result: Long?
        if (_stmt.step()) {
          // MAX over no matching rows still gives one row holding NULL, and this branch turns it
          // into null.
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the most recent UNKNOWN or REJECTED event of the unit. Any event in a document's
   * history counts, even when a later event has superseded it.
   */
  public override suspend fun lastFailure(unitId: String): FiscalTransmissionEventEntity? {
    // Ties on createdAtUtc are broken by the larger ordinal. The result is the full event row, so
    // its httpStatus and issuesJson are available to the caller.
    val _sql: String
        = "SELECT e.* FROM fiscal_transmission_events e JOIN fiscal_packets p ON p.documentId=e.documentId WHERE p.unitId=? AND e.state IN ('UNKNOWN','REJECTED') ORDER BY e.createdAtUtc DESC, e.ordinal DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "requestHash")
        val _columnIndexOfHttpStatus: Int = getColumnIndexOrThrow(_stmt, "httpStatus")
        val _columnIndexOfAuthorityStatus: Int = getColumnIndexOrThrow(_stmt, "authorityStatus")
        val _columnIndexOfIssuesJson: Int = getColumnIndexOrThrow(_stmt, "issuesJson")
        val _columnIndexOfPreviousEventHash: Int = getColumnIndexOrThrow(_stmt, "previousEventHash")
        val _columnIndexOfEventHash: Int = getColumnIndexOrThrow(_stmt, "eventHash")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: FiscalTransmissionEventEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpHttpStatus: Int?
          if (_stmt.isNull(_columnIndexOfHttpStatus)) {
            _tmpHttpStatus = null
          } else {
            _tmpHttpStatus = _stmt.getLong(_columnIndexOfHttpStatus).toInt()
          }
          val _tmpAuthorityStatus: String
          _tmpAuthorityStatus = _stmt.getText(_columnIndexOfAuthorityStatus)
          val _tmpIssuesJson: String
          _tmpIssuesJson = _stmt.getText(_columnIndexOfIssuesJson)
          val _tmpPreviousEventHash: String
          _tmpPreviousEventHash = _stmt.getText(_columnIndexOfPreviousEventHash)
          val _tmpEventHash: String
          _tmpEventHash = _stmt.getText(_columnIndexOfEventHash)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _result = FiscalTransmissionEventEntity(_tmpId,_tmpDocumentId,_tmpOrdinal,_tmpState,_tmpRequestHash,_tmpHttpStatus,_tmpAuthorityStatus,_tmpIssuesJson,_tmpPreviousEventHash,_tmpEventHash,_tmpCreatedAtUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the unit's UNKNOWN and REJECTED events created strictly after the latest REPORTED or
   * CLEARED event. With successes at 100 and 250 and failures at 200, 250, 300 and 320, it returns
   * 2.
   */
  public override suspend fun failuresSinceSuccess(unitId: String): Int {
    // When the unit has no success yet, COALESCE makes the bound 0, so every failure with a
    // positive createdAtUtc is counted.
    val _sql: String
        = "SELECT COUNT(*) FROM fiscal_transmission_events e JOIN fiscal_packets p ON p.documentId=e.documentId WHERE p.unitId=? AND e.state IN ('UNKNOWN','REJECTED') AND e.createdAtUtc > COALESCE((SELECT MAX(s.createdAtUtc) FROM fiscal_transmission_events s JOIN fiscal_packets q ON q.documentId=s.documentId WHERE q.unitId=? AND s.state IN ('REPORTED','CLEARED')),0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // unitId fills two placeholders, one in the outer filter and one in the success subquery.
        // Both must be bound, in this order.
        _stmt.bindText(_argIndex, unitId)
        _argIndex = 2
        _stmt.bindText(_argIndex, unitId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the unit's packets whose latest state is REJECTED or UNKNOWN, newest icv first, up to
   * limit rows. Packets already named as rejectedDocumentId in a correction are excluded.
   */
  public override suspend fun problems(unitId: String, limit: Int): List<FiscalProblem> {
    // The four subqueries each pick the latest event again by ordinal, so state, issuesJson and
    // httpStatus all come from the same event row.
    val _sql: String = "SELECT p.documentId AS documentId, " +
            "(SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) AS state, " +
            "(SELECT e.issuesJson FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) AS issuesJson, " +
            "(SELECT e.httpStatus FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) AS httpStatus, " +
            "p.icv AS icv FROM fiscal_packets p WHERE p.unitId=? AND (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) IN ('REJECTED','UNKNOWN') " +
            "AND NOT EXISTS(SELECT 1 FROM fiscal_corrections c WHERE c.rejectedDocumentId=p.documentId) " +
            "ORDER BY p.icv DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, unitId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfDocumentId: Int = 0
        val _columnIndexOfState: Int = 1
        val _columnIndexOfIssuesJson: Int = 2
        val _columnIndexOfHttpStatus: Int = 3
        val _columnIndexOfIcv: Int = 4
        val _result: MutableList<FiscalProblem> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalProblem
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpState: String
          // The IN filter only keeps packets whose latest event exists, so state here always has a
          // value.
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpIssuesJson: String
          _tmpIssuesJson = _stmt.getText(_columnIndexOfIssuesJson)
          val _tmpHttpStatus: Int?
          if (_stmt.isNull(_columnIndexOfHttpStatus)) {
            _tmpHttpStatus = null
          } else {
            _tmpHttpStatus = _stmt.getLong(_columnIndexOfHttpStatus).toInt()
          }
          val _tmpIcv: Long
          _tmpIcv = _stmt.getLong(_columnIndexOfIcv)
          _item = FiscalProblem(_tmpDocumentId,_tmpState,_tmpIssuesJson,_tmpHttpStatus,_tmpIcv)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through rejected packets of every unit that have no correction yet, newest issue time
   * first. For example, limit 20 and offset 40 return rows 41 to 60 of that order.
   */
  public override suspend fun rejectedPage(limit: Int, offset: Int): List<FiscalRejectedRow> {
    val _sql: String = "SELECT p.documentId AS documentId, d.kind AS kind, d.number AS number, d.phaseTwoJson AS phaseTwoJson, d.issuedAtUtc AS issuedAtUtc, d.payableMinor AS payableMinor, (SELECT e.issuesJson FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) AS issuesJson FROM fiscal_packets p JOIN fiscal_documents d ON d.id=p.documentId WHERE (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1)='REJECTED' AND NOT EXISTS(SELECT 1 FROM fiscal_corrections c WHERE c.rejectedDocumentId=p.documentId) ORDER BY d.issuedAtUtc DESC, p.icv DESC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit binds to the first placeholder and offset to the second, matching LIMIT ? OFFSET ?
        // in the SQL.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfDocumentId: Int = 0
        val _columnIndexOfKind: Int = 1
        val _columnIndexOfNumber: Int = 2
        val _columnIndexOfPhaseTwoJson: Int = 3
        val _columnIndexOfIssuedAtUtc: Int = 4
        val _columnIndexOfPayableMinor: Int = 5
        val _columnIndexOfIssuesJson: Int = 6
        val _result: MutableList<FiscalRejectedRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalRejectedRow
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpNumber: Long
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber)
          val _tmpPhaseTwoJson: String
          _tmpPhaseTwoJson = _stmt.getText(_columnIndexOfPhaseTwoJson)
          val _tmpIssuedAtUtc: Long
          _tmpIssuedAtUtc = _stmt.getLong(_columnIndexOfIssuedAtUtc)
          val _tmpPayableMinor: Long
          _tmpPayableMinor = _stmt.getLong(_columnIndexOfPayableMinor)
          val _tmpIssuesJson: String
          _tmpIssuesJson = _stmt.getText(_columnIndexOfIssuesJson)
          _item = FiscalRejectedRow(_tmpDocumentId,_tmpKind,_tmpNumber,_tmpPhaseTwoJson,_tmpIssuedAtUtc,_tmpPayableMinor,_tmpIssuesJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same state and correction filters as rejectedPage to fiscal_packets alone, with no
   * join to fiscal_documents and no unit filter.
   */
  public override suspend fun rejectedCount(): Int {
    val _sql: String
        = "SELECT COUNT(*) FROM fiscal_packets p WHERE (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1)='REJECTED' AND NOT EXISTS(SELECT 1 FROM fiscal_corrections c WHERE c.rejectedDocumentId=p.documentId)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This query has no placeholders, so nothing is bound before step.
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the document's event with the highest ordinal, which is the row every state query
   * treats as current, or null if the document has no events.
   */
  public override suspend fun lastEvent(documentId: String): FiscalTransmissionEventEntity? {
    val _sql: String
        = "SELECT * FROM fiscal_transmission_events WHERE documentId=? ORDER BY ordinal DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "requestHash")
        val _columnIndexOfHttpStatus: Int = getColumnIndexOrThrow(_stmt, "httpStatus")
        val _columnIndexOfAuthorityStatus: Int = getColumnIndexOrThrow(_stmt, "authorityStatus")
        val _columnIndexOfIssuesJson: Int = getColumnIndexOrThrow(_stmt, "issuesJson")
        val _columnIndexOfPreviousEventHash: Int = getColumnIndexOrThrow(_stmt, "previousEventHash")
        val _columnIndexOfEventHash: Int = getColumnIndexOrThrow(_stmt, "eventHash")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: FiscalTransmissionEventEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpHttpStatus: Int?
          if (_stmt.isNull(_columnIndexOfHttpStatus)) {
            _tmpHttpStatus = null
          } else {
            _tmpHttpStatus = _stmt.getLong(_columnIndexOfHttpStatus).toInt()
          }
          val _tmpAuthorityStatus: String
          _tmpAuthorityStatus = _stmt.getText(_columnIndexOfAuthorityStatus)
          val _tmpIssuesJson: String
          _tmpIssuesJson = _stmt.getText(_columnIndexOfIssuesJson)
          val _tmpPreviousEventHash: String
          _tmpPreviousEventHash = _stmt.getText(_columnIndexOfPreviousEventHash)
          val _tmpEventHash: String
          _tmpEventHash = _stmt.getText(_columnIndexOfEventHash)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _result = FiscalTransmissionEventEntity(_tmpId,_tmpDocumentId,_tmpOrdinal,_tmpState,_tmpRequestHash,_tmpHttpStatus,_tmpAuthorityStatus,_tmpIssuesJson,_tmpPreviousEventHash,_tmpEventHash,_tmpCreatedAtUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the document's full event history in ascending ordinal order, so the first item is the
   * earliest event and the last matches lastEvent.
   */
  public override suspend fun events(documentId: String): List<FiscalTransmissionEventEntity> {
    val _sql: String
        = "SELECT * FROM fiscal_transmission_events WHERE documentId=? ORDER BY ordinal"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "requestHash")
        val _columnIndexOfHttpStatus: Int = getColumnIndexOrThrow(_stmt, "httpStatus")
        val _columnIndexOfAuthorityStatus: Int = getColumnIndexOrThrow(_stmt, "authorityStatus")
        val _columnIndexOfIssuesJson: Int = getColumnIndexOrThrow(_stmt, "issuesJson")
        val _columnIndexOfPreviousEventHash: Int = getColumnIndexOrThrow(_stmt, "previousEventHash")
        val _columnIndexOfEventHash: Int = getColumnIndexOrThrow(_stmt, "eventHash")
        val _columnIndexOfCreatedAtUtc: Int = getColumnIndexOrThrow(_stmt, "createdAtUtc")
        val _result: MutableList<FiscalTransmissionEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FiscalTransmissionEventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpHttpStatus: Int?
          if (_stmt.isNull(_columnIndexOfHttpStatus)) {
            _tmpHttpStatus = null
          } else {
            _tmpHttpStatus = _stmt.getLong(_columnIndexOfHttpStatus).toInt()
          }
          val _tmpAuthorityStatus: String
          _tmpAuthorityStatus = _stmt.getText(_columnIndexOfAuthorityStatus)
          val _tmpIssuesJson: String
          _tmpIssuesJson = _stmt.getText(_columnIndexOfIssuesJson)
          val _tmpPreviousEventHash: String
          _tmpPreviousEventHash = _stmt.getText(_columnIndexOfPreviousEventHash)
          val _tmpEventHash: String
          _tmpEventHash = _stmt.getText(_columnIndexOfEventHash)
          val _tmpCreatedAtUtc: Long
          _tmpCreatedAtUtc = _stmt.getLong(_columnIndexOfCreatedAtUtc)
          _item = FiscalTransmissionEventEntity(_tmpId,_tmpDocumentId,_tmpOrdinal,_tmpState,_tmpRequestHash,_tmpHttpStatus,_tmpAuthorityStatus,_tmpIssuesJson,_tmpPreviousEventHash,_tmpEventHash,_tmpCreatedAtUtc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored clearance for the document, or null if none has been inserted. The XML
   * comes back as the same bytes insertClearance stored.
   */
  public override suspend fun clearance(documentId: String): FiscalClearanceEntity? {
    val _sql: String = "SELECT * FROM fiscal_clearances WHERE documentId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, documentId)
        val _columnIndexOfDocumentId: Int = getColumnIndexOrThrow(_stmt, "documentId")
        val _columnIndexOfClearedXml: Int = getColumnIndexOrThrow(_stmt, "clearedXml")
        val _columnIndexOfClearedPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "clearedPayloadSha256")
        val _columnIndexOfReceivedAtUtc: Int = getColumnIndexOrThrow(_stmt, "receivedAtUtc")
        val _result: FiscalClearanceEntity?
        if (_stmt.step()) {
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpClearedXml: ByteArray
          _tmpClearedXml = _stmt.getBlob(_columnIndexOfClearedXml)
          val _tmpClearedPayloadSha256: String
          _tmpClearedPayloadSha256 = _stmt.getText(_columnIndexOfClearedPayloadSha256)
          val _tmpReceivedAtUtc: Long
          _tmpReceivedAtUtc = _stmt.getLong(_columnIndexOfReceivedAtUtc)
          _result = FiscalClearanceEntity(_tmpDocumentId,_tmpClearedXml,_tmpClearedPayloadSha256,_tmpReceivedAtUtc)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts packets across all units with no filter.
   */
  public override suspend fun packetCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM fiscal_packets"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a String, Long, Int or
     * ByteArray, so Room needs no type converter for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
