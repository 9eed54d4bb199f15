/*
 * An alert is active while resolvedAtUtc is null; these queries stamp it to resolve, clear it to
 * reopen, and track notified and telegram state per key.
 */
package sa.zalmetra.pos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FiscalAlertDao {
    /**
     * A conflicting row is skipped and -1 is returned, so an existing alert keeps its state.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(value: FiscalAlertEntity): Long

    /**
     * Re-emits on table changes: CRITICAL, then WARNING, then other levels, oldest first within
     * each.
     */
    @Query(
        "SELECT * FROM fiscal_alerts WHERE resolvedAtUtc IS NULL " +
            "ORDER BY CASE level WHEN 'CRITICAL' THEN 0 WHEN 'WARNING' THEN 1 ELSE 2 END, createdAtUtc"
    )
    fun observeActive(): Flow<List<FiscalAlertEntity>>

    @Query("SELECT * FROM fiscal_alerts WHERE resolvedAtUtc IS NULL")
    suspend fun active(): List<FiscalAlertEntity>

    @Query("SELECT * FROM fiscal_alerts WHERE telegram='PENDING' ORDER BY createdAtUtc")
    suspend fun telegramPending(): List<FiscalAlertEntity>

    /**
     * Newest first, 200 rows unless a limit is given.
     */
    @Query("SELECT * FROM fiscal_alerts ORDER BY createdAtUtc DESC LIMIT :limit")
    suspend fun history(limit: Int = 200): List<FiscalAlertEntity>

    /**
     * Resolves open alerts not in keep: keep=[A] closes open B and C and leaves A open.
     */
    @Query("UPDATE fiscal_alerts SET resolvedAtUtc=:at WHERE resolvedAtUtc IS NULL AND `key` NOT IN (:keep)")
    suspend fun resolveAllExcept(keep: List<String>, at: Long)

    @Query("UPDATE fiscal_alerts SET resolvedAtUtc=:at WHERE resolvedAtUtc IS NULL")
    suspend fun resolveAll(at: Long)

    @Query("UPDATE fiscal_alerts SET resolvedAtUtc=NULL WHERE `key`=:key")
    suspend fun reopen(key: String)

    @Query("UPDATE fiscal_alerts SET notified=1 WHERE `key`=:key")
    suspend fun markNotified(key: String)

    @Query("UPDATE fiscal_alerts SET telegram=:state WHERE `key`=:key")
    suspend fun setTelegram(key: String, state: String)
}
