/*
 * Syncs stored fiscal alerts with what the rules derive from the current monitor snapshot, and
 * returns only the alerts newly inserted by this refresh.
 */
package sa.zalmetra.pos.zatca

import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalAlertEntity

class FiscalAlertCenter(
    private val db: AppDatabase,
    private val snapshot: suspend (Long) -> FiscalMonitorSnapshot?,
    private val telegramWanted: () -> Boolean = { false }
) {
    suspend fun refresh(now: Long = System.currentTimeMillis()): List<FiscalAlertEntity> {
        val dao = db.fiscalAlerts()
        val observed = snapshot(now)?.let { FiscalAlertRules.evaluate(it, now) }.orEmpty()
        // A missing snapshot counts as no alerts, so every open alert is resolved.
        if (observed.isEmpty()) {
            dao.resolveAll(now)
            return emptyList()
        }
        val inserted = mutableListOf<FiscalAlertEntity>()
        observed.forEach { alert ->
            val row = FiscalAlertEntity(
                key = alert.key,
                level = alert.level,
                message = alert.message,
                createdAtUtc = now,
                telegram = if (alert.level != "INFO" && telegramWanted()) "PENDING" else "NONE"
            )
            // A result of -1L means the key is already stored, so that row is reopened and not
            // returned. For example, observed A and B against stored open A and C reopens A,
            // inserts and returns B, and resolves C.
            if (dao.insertIfAbsent(row) != -1L) inserted += row else dao.reopen(alert.key)
        }
        // Resolve every stored open alert whose key is no longer observed.
        dao.resolveAllExcept(observed.map(FiscalAlert::key), now)
        return inserted
    }
}
