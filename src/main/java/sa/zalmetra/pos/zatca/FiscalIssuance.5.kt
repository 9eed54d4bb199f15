/*
 * Reads the fiscal transmission queue and authorizes retries of rejected documents. Page and count
 * queries run on the IO dispatcher. authorizeRetry holds the shared chain mutex, so it never
 * overlaps other holders of that lock. status folds per-state counts for the configured unit into
 * one FiscalQueueStatus.
 */
package sa.zalmetra.pos.zatca

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.fiscal.FiscalCorrectionEntity
import sa.zalmetra.pos.fiscal.FiscalRejectedRow
import sa.zalmetra.pos.fiscal.FiscalTransmissionEventEntity

class FiscalIssuance(
    private val db: AppDatabase,
    private val chain: Mutex
) {
    suspend fun rejectedPage(page: Int, size: Int = 20): List<FiscalRejectedRow> = withContext(Dispatchers.IO) {
        // Size is clamped to 1..100 and a negative page becomes 0, so page 3 with size 500 reads
        // 100 rows at offset 300. multiplyExact throws ArithmeticException if the offset overflows
        // Int.
        db.fiscalTransmission().rejectedPage(size.coerceIn(1, 100), Math.multiplyExact(page.coerceAtLeast(0), size.coerceIn(1, 100)))
    }

    suspend fun rejectedCount(): Int = withContext(Dispatchers.IO) { db.fiscalTransmission().rejectedCount() }

    suspend fun corrections(rootId: String): List<FiscalCorrectionEntity> = db.fiscalCorrections().chain(rootId)

    suspend fun authorizeRetry(documentId: String, reason: String, userId: String): FiscalTransmissionEventEntity = chain.withLock {
        dispatcher().authorizeRetry(documentId, reason, userId)
    }

    suspend fun status(): FiscalQueueStatus {
        // With no configuration, or a mode other than PHASE_TWO, every count is zero.
        val configuration = db.fiscalDao().get() ?: return FiscalQueueStatus("NORMAL", 0, 0, 0, 0, 0, "")
        if (configuration.activeMode != "PHASE_TWO") return FiscalQueueStatus(configuration.activeMode, 0, 0, 0, 0, 0, "")
        val transmissions = db.fiscalTransmission()
        val unsealed = transmissions.unsealedCount(configuration.unitId)
        // A row with a null state throws IllegalArgumentException.
        val byState = transmissions.stateCounts(configuration.unitId).associate { requireNotNull(it.state) to it.count }
        val paused = transmissions.retryPausedCount(configuration.unitId)
        return FiscalQueueStatus(
            activeMode = configuration.activeMode,
            unsealedSales = unsealed,
            queuedSubmissions = (byState.statusCount("PACKAGED", "RETRY_AUTHORIZED", "SENDING") - paused).coerceAtLeast(0),
            unknownOutcomes = byState.statusCount("UNKNOWN"),
            // Rejections that already have a correction no longer count as open.
            rejectedOutcomes = (
                byState.statusCount("REJECTED") - db.fiscalCorrections().correctedIn(configuration.unitId)
                ).coerceAtLeast(0),
            reportedOutcomes = byState.statusCount("REPORTED", "CLEARED"),
            lastIssue = transmissions.lastIssues(configuration.unitId).orEmpty().take(500),
            authorizationNeeded = paused
        )
    }

    /**
     * A state with no row adds 0.
     */
    private fun Map<String, Int>.statusCount(vararg states: String): Int = states.sumOf { this[it] ?: 0 }
}
