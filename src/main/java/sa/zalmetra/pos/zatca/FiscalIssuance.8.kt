/*
 * Builds a read-only monitoring snapshot of fiscal invoice transmission from the app database.
 * monitor first requires a phase-two fiscal config, then builds a completion object through the
 * injected factory on every call and combines its environment and certificate expiry with per-unit
 * transmission counts and timestamps. isOnline separately checks that the active network is
 * validated for internet.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import sa.zalmetra.pos.data.AppDatabase

class FiscalIssuance(
    private val db: AppDatabase,
    private val completionFactory: () -> SimulationCompletion,
) {
    companion object {
        /** True when the active network has internet capability and has been validated. */
        fun isOnline(context: Context): Boolean {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            // A null capabilities result, as when there is no active network, counts as offline.
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    /**
     * A read-only snapshot for the operations monitor. Returns null unless a fiscal config
     * exists and its active mode is phase two.
     */
    suspend fun monitor(now: Long): FiscalMonitorSnapshot? {
        val config = db.fiscalDao().get() ?: return null
        // The mode must equal this exact string, and any other value ends the snapshot with null.
        if (config.activeMode != "PHASE_TWO") return null

        val dao = db.fiscalTransmission()
        val unitId = config.unitId
        // A failing completion factory is reported as non-production.
        val completion = runCatching { completionFactory() }.getOrNull()
        val production = completion?.environment == ZatcaEnvironment.PRODUCTION
        // The transmission queries are all scoped to the config's unitId, while retiredUnreported
        // is read without a unit argument.
        return FiscalMonitorSnapshot(
            production = production,
            billingCounter = dao.issuedCount(unitId),
            queue = status(),
            oldestPendingCreatedAt = dao.oldestPending(unitId),
            oldestPendingStandardCreatedAt = dao.oldestPendingStandard(unitId),
            lastSuccessAt = dao.lastSuccessAt(unitId),
            lastFailure = dao.lastFailure(unitId),
            failuresSinceSuccess = dao.failuresSinceSuccess(unitId),
            unitCertificateNotAfter = runCatching { completion?.unitCertificateNotAfter() }.getOrNull(),
            problems = dao.problems(unitId),
            retiredUnreported = db.fiscalUnitTransitions().retiredUnreported(),
            minted = needsNewUnit(config),
            unitNotFiscallyReady = !unitReadyHere(config),
            validationUnknown = renewalState() == "UNKNOWN",
        )
    }

}
