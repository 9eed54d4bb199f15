/*
 * Declares queries over fiscal_unit_transitions, where a row records that oldUnitId was replaced
 * by newUnitId. It also declares queries over issued PHASE_TWO fiscal documents that still await a
 * final transmission outcome. A unit counts as retired once any transition names it as oldUnitId.
 * The retired-unit count and list apply that same test through a subquery on the transitions
 * table.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import sa.zalmetra.pos.fiscal.FiscalPendingDocument

@Dao
interface FiscalUnitTransitionDao {
    /**
     * ABORT makes a second transition with an existing id throw instead of replacing the stored
     * record.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(value: FiscalUnitTransitionEntity)

    @Query("SELECT * FROM fiscal_unit_transitions ORDER BY createdAtUtc")
    suspend fun all(): List<FiscalUnitTransitionEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM fiscal_unit_transitions WHERE oldUnitId=:unitId)")
    suspend fun isRetired(unitId: String): Boolean

    @Query("SELECT * FROM fiscal_unit_transitions WHERE oldUnitId=:unitId")
    suspend fun fromUnit(unitId: String): FiscalUnitTransitionEntity?

    @Query(
        "SELECT COUNT(*) FROM fiscal_documents d WHERE d.unitId=:unitId " +
            "AND d.lifecycle='ISSUED' AND d.mode='PHASE_TWO' AND " +
            "COALESCE((SELECT e.state FROM fiscal_transmission_events e " +
            "WHERE e.documentId=d.id ORDER BY e.ordinal DESC LIMIT 1),'') NOT IN " +
            "('REPORTED','CLEARED','REJECTED')"
    )
    /**
     * The latest event is the one with the highest ordinal. A document with no events gets an
     * empty state through COALESCE and is still counted. A document whose latest event is REPORTED
     * is excluded even if earlier events held other states.
     */
    suspend fun unreportedOf(unitId: String): Int

    @Query(
        "SELECT COUNT(*) FROM fiscal_documents d WHERE d.lifecycle='ISSUED' " +
            "AND d.mode='PHASE_TWO' AND d.unitId IN (SELECT oldUnitId FROM fiscal_unit_transitions) " +
            "AND COALESCE((SELECT e.state FROM fiscal_transmission_events e " +
            "WHERE e.documentId=d.id ORDER BY e.ordinal DESC LIMIT 1),'') NOT IN " +
            "('REPORTED','CLEARED','REJECTED')"
    )
    suspend fun retiredUnreported(): Int

    @Query(
        "SELECT d.id AS documentId, d.subtype AS subtype, d.issuedAtUtc AS issuedAtUtc " +
            "FROM fiscal_documents d WHERE d.lifecycle='ISSUED' AND d.mode='PHASE_TWO' " +
            "AND d.unitId IN (SELECT oldUnitId FROM fiscal_unit_transitions) " +
            "AND COALESCE((SELECT e.state FROM fiscal_transmission_events e " +
            "WHERE e.documentId=d.id ORDER BY e.ordinal DESC LIMIT 1),'') NOT IN " +
            "('REPORTED','CLEARED','REJECTED') ORDER BY d.issuedAtUtc LIMIT :limit"
    )
    suspend fun retiredUnreportedList(limit: Int = 500): List<FiscalPendingDocument>
}
