/*
 * Reads and appends the fiscal transmission archive through Room: each sealed document gets one
 * packet, each submission attempt appends an ordered event, and a final accepted response adds a
 * clearance row. Most queries take a packet's current state from its highest-ordinal event. A
 * packet stays open while it has no clearance. Unit-scoped queries walk packets in icv order, so
 * the oldest open one always comes first. Rows are only inserted, never updated, through this
 * interface.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FiscalTransmissionDao {
    /**
     * ABORT makes a duplicate key fail the insert instead of overwriting a row; the schema's
     * triggers also abort any insert that would reuse a packet's document, uuid, unit icv or
     * payload hash.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertPacket(value: FiscalPacketEntity)
    /**
     * Events must be inserted in ordinal order, with each previousEventHash set to the prior
     * event's eventHash, or a schema trigger aborts the insert.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertEvent(value: FiscalTransmissionEventEntity)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertClearance(value: FiscalClearanceEntity)
    @Query("SELECT * FROM fiscal_packets WHERE documentId=:documentId") suspend fun packet(documentId: String): FiscalPacketEntity?
    @Query("SELECT * FROM fiscal_packets WHERE unitId=:unitId ORDER BY icv ASC") suspend fun packets(unitId: String): List<FiscalPacketEntity>
    /**
     * Returns the packet with the highest icv, which the unique (unitId, icv) index keeps single;
     * returns null when the unit has no packets.
     */
    @Query("SELECT * FROM fiscal_packets WHERE unitId=:unitId ORDER BY icv DESC LIMIT 1") suspend fun lastPacket(unitId: String): FiscalPacketEntity?
    @Query("SELECT * FROM fiscal_packets p WHERE p.unitId=:unitId AND NOT EXISTS(SELECT 1 FROM fiscal_clearances c WHERE c.documentId=p.documentId) ORDER BY p.icv ASC LIMIT 1") suspend fun firstOpen(unitId: String): FiscalPacketEntity?
    @Query("SELECT * FROM fiscal_transmission_events WHERE documentId=:documentId ORDER BY ordinal ASC") suspend fun events(documentId: String): List<FiscalTransmissionEventEntity>
    /**
     * The latest attempt is chosen by ordinal, not by timestamp, so clock changes between attempts
     * cannot reorder it.
     */
    @Query("SELECT * FROM fiscal_transmission_events WHERE documentId=:documentId ORDER BY ordinal DESC LIMIT 1") suspend fun lastEvent(documentId: String): FiscalTransmissionEventEntity?
    @Query("SELECT e.* FROM fiscal_transmission_events e JOIN fiscal_packets p ON p.documentId=e.documentId WHERE p.unitId=:unitId AND e.state NOT IN('CLEARED','REPORTED') ORDER BY e.createdAtUtc DESC,e.ordinal DESC LIMIT 1") suspend fun lastFailure(unitId: String): FiscalTransmissionEventEntity?
    @Query("SELECT * FROM fiscal_clearances WHERE documentId=:documentId") suspend fun clearance(documentId: String): FiscalClearanceEntity?
    @Query("SELECT * FROM fiscal_documents WHERE unitId=:unitId AND voids IS NULL AND voidReversal=0 AND NOT EXISTS(SELECT 1 FROM fiscal_packets p WHERE p.documentId=fiscal_documents.id) ORDER BY sequence ASC LIMIT :limit") suspend fun unsealed(unitId: String, limit: Int): List<FiscalDocumentEntity>
    /**
     * Counts the same documents that unsealed selects, without the limit: documents that void no
     * other document, are not a void reversal and have no packet yet.
     */
    @Query("SELECT COUNT(*) FROM fiscal_documents WHERE unitId=:unitId AND voids IS NULL AND voidReversal=0 AND NOT EXISTS(SELECT 1 FROM fiscal_packets p WHERE p.documentId=fiscal_documents.id)") suspend fun unsealedCount(unitId: String): Int
    /**
     * Spans all units. A packet counts once it has any REJECTED event, even if a later attempt
     * reached another state, as long as it has no clearance.
     */
    @Query("SELECT COUNT(*) FROM fiscal_packets p WHERE NOT EXISTS(SELECT 1 FROM fiscal_clearances c WHERE c.documentId=p.documentId) AND EXISTS(SELECT 1 FROM fiscal_transmission_events e WHERE e.documentId=p.documentId AND e.state='REJECTED')") suspend fun rejectedCount(): Int
    /**
     * A packet with no events makes the state subquery NULL, so it is never counted here.
     */
    @Query("SELECT COUNT(*) FROM fiscal_packets p WHERE p.unitId=:unitId AND NOT EXISTS(SELECT 1 FROM fiscal_clearances c WHERE c.documentId=p.documentId) AND (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1)='RETRY_PAUSED'") suspend fun retryPausedCount(unitId: String): Int
    /**
     * Returns the oldest document by icv from the same set that retryPausedCount counts.
     */
    @Query("SELECT p.documentId FROM fiscal_packets p WHERE p.unitId=:unitId AND NOT EXISTS(SELECT 1 FROM fiscal_clearances c WHERE c.documentId=p.documentId) AND (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1)='RETRY_PAUSED' ORDER BY p.icv ASC LIMIT 1") suspend fun firstRetryPaused(unitId: String): String?
    @Query("SELECT COUNT(*) FROM fiscal_transmission_events WHERE documentId=:documentId") suspend fun attemptCount(documentId: String): Int
    // Failed attempts recorded after the unit's most recent accepted submission
    @Query("SELECT COUNT(*) FROM fiscal_transmission_events e JOIN fiscal_packets p ON p.documentId=e.documentId WHERE p.unitId=:unitId AND e.state NOT IN('CLEARED','REPORTED') AND e.createdAtUtc>COALESCE((SELECT MAX(s.createdAtUtc) FROM fiscal_transmission_events s JOIN fiscal_packets sp ON sp.documentId=s.documentId WHERE sp.unitId=:unitId AND s.state IN('CLEARED','REPORTED')),0)") suspend fun failuresSinceSuccess(unitId: String): Int
    /**
     * Counts every packet ever sealed for the unit, whether or not it was cleared.
     */
    @Query("SELECT COUNT(*) FROM fiscal_packets WHERE unitId=:unitId") suspend fun issuedCount(unitId: String): Int
    /**
     * Uses the same selection as firstRetryPaused, but for a latest state of UNKNOWN_EXCEPTION.
     */
    @Query("SELECT p.documentId FROM fiscal_packets p WHERE p.unitId=:unitId AND NOT EXISTS(SELECT 1 FROM fiscal_clearances c WHERE c.documentId=p.documentId) AND (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1)='UNKNOWN_EXCEPTION' ORDER BY p.icv ASC LIMIT 1") suspend fun firstUnknown(unitId: String): String?
    @Query("SELECT e.issuesJson FROM fiscal_transmission_events e JOIN fiscal_packets p ON p.documentId=e.documentId WHERE p.unitId=:unitId AND e.state NOT IN('CLEARED','REPORTED') ORDER BY e.createdAtUtc DESC,e.ordinal DESC LIMIT 1") suspend fun lastIssues(unitId: String): String?
    @Query("SELECT p.documentId AS documentId, (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) AS state, (SELECT e.issuesJson FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) AS issuesJson, (SELECT e.httpStatus FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) AS httpStatus, p.icv AS icv FROM fiscal_packets p WHERE p.unitId=:unitId AND (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) IN ('REJECTED','UNKNOWN') AND NOT EXISTS(SELECT 1 FROM fiscal_corrections c WHERE c.rejectedDocumentId=p.documentId) ORDER BY p.icv DESC LIMIT :limit") suspend fun problems(unitId: String, limit: Int = 100): List<FiscalProblem>
    /**
     * Returns the oldest packet whose latest event is not CLEARED. A packet with no events makes
     * the subquery NULL, which COALESCE turns into 0, so it counts as pending. For example, latest
     * states REPORTED at icv 5 and CLEARED at icv 6 give icv 5.
     */
    @Query("SELECT p.documentId,p.icv,p.createdAtUtc FROM fiscal_packets p WHERE p.unitId=:unitId AND COALESCE((SELECT state='CLEARED' FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1),0)=0 ORDER BY p.icv ASC LIMIT 1") suspend fun oldestPending(unitId: String): FiscalPendingDocument?
    @Query("SELECT p.documentId,p.icv,p.createdAtUtc FROM fiscal_packets p WHERE p.unitId=:unitId AND COALESCE((SELECT state='CLEARED' OR state='REPORTED' FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1),0)=0 ORDER BY p.icv ASC LIMIT 1") suspend fun oldestPendingStandard(unitId: String): FiscalPendingDocument?
    @Query("SELECT MAX(e.createdAtUtc) FROM fiscal_transmission_events e JOIN fiscal_packets p ON p.documentId=e.documentId WHERE p.unitId=:unitId AND e.state IN('CLEARED','REPORTED')") suspend fun lastSuccessAt(unitId: String): Long?
    @Query("SELECT (SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=p.documentId ORDER BY e.ordinal DESC LIMIT 1) AS state,COUNT(*) AS count FROM fiscal_packets p WHERE p.unitId=:unitId GROUP BY state") suspend fun stateCounts(unitId: String): List<FiscalStateCount>
    /**
     * Spans all units over the half-open range, including from and excluding until; state is NULL
     * for documents with no events.
     */
    @Query("SELECT d.id AS documentId,(SELECT e.state FROM fiscal_transmission_events e WHERE e.documentId=d.id ORDER BY e.ordinal DESC LIMIT 1) AS state FROM fiscal_documents d WHERE d.createdAtUtc>=:from AND d.createdAtUtc<:until ORDER BY d.sequence ASC")
    suspend fun documentStateRows(from: Long, until: Long): List<FiscalDocumentState>

    // Loads the rows for the VAT report and rejects an incomplete result
    suspend fun documentStates(from: Long, until: Long): List<FiscalDocumentState> {
        val rows = documentStateRows(from, until)
        FiscalVatReport.requireCompleteSize(rows.size)
        return rows
    }

    @Query("SELECT COUNT(*) FROM fiscal_packets") suspend fun packetCount(): Int
    /**
     * Unlike rejectedCount, a row appears only when the packet's latest event by ordinal is
     * REJECTED. The join on that event's id gives one row per packet, and limit with offset pages
     * through the rows in document sequence order.
     */
    @Query("SELECT p.documentId,d.sequence,p.certificateFingerprint,p.endpointKind,d.voids,e.state,e.eventHash,e.createdAtUtc,e.issuesJson FROM fiscal_packets p JOIN fiscal_documents d ON d.id=p.documentId JOIN fiscal_transmission_events e ON e.id=(SELECT id FROM fiscal_transmission_events t WHERE t.documentId=p.documentId ORDER BY t.ordinal DESC LIMIT 1) WHERE NOT EXISTS(SELECT 1 FROM fiscal_clearances c WHERE c.documentId=p.documentId) AND e.state='REJECTED' ORDER BY d.sequence ASC LIMIT :limit OFFSET :offset") suspend fun rejectedPage(limit: Int, offset: Int): List<FiscalRejectedRow>
}
