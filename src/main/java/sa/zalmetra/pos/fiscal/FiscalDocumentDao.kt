/*
 * Room DAO that writes a fiscal document, its lines and its effects through separate inserts. It
 * reads them back by id, by operation key, by issue-time window, or through correctionOfId, which
 * links credits and shift void documents to another id. lastNumber yields null for a unit with no
 * documents, since MAX over no rows is NULL.
 */
package sa.zalmetra.pos.fiscal

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao interface FiscalDocumentDao {
    /**
     * ABORT makes a duplicate key throw instead of replacing, so a stored document is never
     * overwritten by these inserts.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertDocument(value: FiscalDocumentEntity)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertLines(values: List<FiscalLineEntity>)
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertEffects(values: List<FiscalEffectEntity>)
    /**
     * Returns null when no document has this id.
     */
    @Query("SELECT * FROM fiscal_documents WHERE id=:id") suspend fun document(id: String): FiscalDocumentEntity?
    @Query("SELECT * FROM fiscal_documents WHERE operationKey=:key") suspend fun byOperation(key: String): FiscalDocumentEntity?
    @Query("SELECT * FROM fiscal_documents WHERE issuedAtUtc BETWEEN :from AND :until ORDER BY id") suspend fun periodDocuments(from: Long, until: Long): List<FiscalDocumentEntity>
    /**
     * Filters on each line's own issuedAtUtc, and BETWEEN includes both bounds.
     */
    @Query("SELECT * FROM fiscal_document_lines WHERE issuedAtUtc BETWEEN :from AND :until ORDER BY id") suspend fun periodLines(from: Long, until: Long): List<FiscalLineEntity>
    /**
     * Returns an empty list when the document has no effects.
     */
    @Query("SELECT * FROM fiscal_effects WHERE documentId=:id") suspend fun effects(id: String): List<FiscalEffectEntity>
    /** Effetti dei documenti fiscali emessi nel periodo indicato. */
    @Query(
        "SELECT e.* FROM fiscal_effects e JOIN fiscal_documents d ON d.id=e.documentId " +
            "WHERE d.issuedAtUtc BETWEEN :from AND :until",
    )
    suspend fun periodEffects(from: Long, until: Long): List<FiscalEffectEntity>
    /**
     * Ordering of the returned lines is not defined by the query.
     */
    @Query("SELECT * FROM fiscal_document_lines WHERE documentId=:id") suspend fun lines(id: String): List<FiscalLineEntity>
    /** Progressivo corrente dell'unità. */
    @Query("SELECT MAX(sequentialNumber) FROM fiscal_documents WHERE unitCode=:unit")
    suspend fun lastNumber(unit: String): Long?

    /** Effetti di annullo collegati al turno indicato. */
    @Query(
        "SELECT e.* FROM fiscal_effects e JOIN fiscal_documents d ON d.id=e.documentId " +
            "WHERE e.kind IN ('VOID_ACCESS','VOID_PAYMENT') AND d.correctionOfId=:shift",
    )
    /**
     * The shift id is matched against the documents' correctionOfId, and only VOID_ACCESS and
     * VOID_PAYMENT effects are returned.
     */
    suspend fun shiftSettlementEffects(shift: String): List<FiscalEffectEntity>

    /** Documenti che accreditano righe della fiscale indicata, dal più recente. */
    @Query(
        "SELECT d.* FROM fiscal_documents d " +
            "JOIN fiscal_document_lines l ON l.documentId=d.id " +
            "WHERE d.correctionOfId=:id AND l.originalLineId IS NOT NULL " +
            "GROUP BY d.id ORDER BY d.sequentialNumber DESC",
    )
    /**
     * GROUP BY returns each credit document once even when several of its lines point at original
     * lines.
     */
    suspend fun credits(id: String): List<FiscalDocumentEntity>

    @Query(
        "SELECT l.* FROM fiscal_document_lines l " +
            "JOIN fiscal_documents d ON d.id=l.documentId " +
            "WHERE d.correctionOfId=:id AND l.originalLineId IS NOT NULL",
    )
    /**
     * Collects the crediting lines across all credit documents of this fiscal, with no ordering.
     */
    suspend fun creditedLines(id: String): List<FiscalLineEntity>

    @Query("SELECT COUNT(*) FROM fiscal_documents") suspend fun count(): Int
    /**
     * Newest first by sequentialNumber, at most limit rows.
     */
    @Query("SELECT * FROM fiscal_documents WHERE unitCode=:unit ORDER BY sequentialNumber DESC LIMIT :limit") suspend fun latest(unit: String, limit: Int): List<FiscalDocumentEntity>
}
