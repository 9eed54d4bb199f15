/*
 * Answers fiscal-unit readiness and renewal questions by combining database records with the
 * completion state machine, and runs the operations that change the unit under the shared chain
 * mutex. Query methods catch any Throwable and return a neutral value (false, "NONE", an empty
 * string or a null prepared unit), so callers see "not ready" rather than an error. Mutating
 * methods take the lock and then clear the cached seller and unit so the next use recomputes them.
 * needsNewUnit builds on unitReadyHere, which also records the unit's environment.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.FiscalUnitEnvironmentEntity
import sa.zalmetra.pos.fiscal.FiscalParty
import sa.zalmetra.pos.fiscal.FiscalPendingDocument

class FiscalIssuance(
    private val db: AppDatabase,
    /** Supplies the completion state machine for each operation. */
    private val completionFactory: () -> SimulationCompletion,
    private val chain: Mutex
) {
    /**
     * Volatile so a clear done under the lock is visible to readers on other threads;
     * relinkSameUnit resets it.
     */
    @Volatile
    private var cachedSeller: Pair<String, FiscalParty>? = null

    /**
     * Reset by both resolveRenewalNotDone and relinkSameUnit after they change the unit, so a
     * stale unit is not reused.
     */
    @Volatile
    private var usableUnit: Pair<String, Long>? = null

    /**
     * التجديد:
     *  - [renewalState]    حالة جولة التجديد الحالية، أو NONE عند التعذّر؛
     *  - [renewalReply]    رد آخر محاولة تجديد، أو نص فارغ عند التعذّر؛
     *  - [resolveRenewalNotDone] يمرّر ملاحظة المسؤول تحت قفل التسلسل ويُسقط الوحدة المخزّنة.
     */
    fun renewalState(): String =
        try { completionFactory().renewalState() } catch (_: Throwable) { "NONE" }

    fun renewalReply(): String = try {
        // A missing "renewal" object or any parse failure goes to the catch and yields "".
        completionFactory().summary().getJSONObject("renewal").optString("reply")
    } catch (_: Throwable) { "" }

    suspend fun resolveRenewalNotDone(note: String) = chain.withLock {
        completionFactory().resolveRenewalNotDone(note)
        // The reset happens inside the lock, so no other chained operation sees the old unit
        // between the resolve and the clear.
        usableUnit = null
    }

    /**
     * إعادة ربط الوحدة ذاتها بملاحظة المسؤول: تجري على IO تحت قفل التسلسل،
     * ثم تُسقط الوحدة والبائع المخزّنين.
     */
    suspend fun relinkSameUnit(note: String) = withContext(Dispatchers.IO) {
        // The switch to IO happens before the lock is taken, so the blocking relink runs off the
        // caller's thread while holding it.
        chain.withLock {
            completionFactory().relinkSameUnit(note)
            usableUnit = null
            cachedSeller = null
        }
    }

    /** عدد المستندات المعلّقة: غير المختومة والمنتظرة والمجهولة والموقوفة عن الإعادة. */
    suspend fun pendingCount(): Int {
        val s = status()
        // For example, 2 unsealed, 1 waiting, 0 unknown and 3 paused gives 6.
        return s.unsealed + s.waiting + s.unknown + s.retryPaused
    }

    /** الإعدادات <-> الجلسة: هل هذه الوحدة هي المُعدّة فعليًا؟ */
    suspend fun unitOwnedHere(config: FiscalConfigEntity): Boolean =
        try { completionFactory().preparedUnitId() == config.unitId } catch (_: Throwable) { false }

    /**
     * A failure reports the certificate as usable (false), whereas the readiness checks fail
     * closed.
     */
    fun certificateUnusable(): Boolean =
        try { completionFactory().certificateUnusable() } catch (_: Throwable) { false }

    /**
     * هل الوحدة جاهزة هنا وشهادتها لوحدة الإعدادات؟ عند الجاهزية تُسجَّل بيئتها
     * مرة واحدة. أي فشل يعيد false.
     */
    suspend fun unitReadyHere(config: FiscalConfigEntity): Boolean = try {
        val c = completionFactory()
        // Both conditions must hold: UNIT_READY with verified data for a different unitId gives
        // false.
        val ready = c.state() == "UNIT_READY" &&
            c.verifiedCompanyData().first.unitId == config.unitId
        if (ready)
            // A failure while recording also lands in the catch, so a ready unit whose record
            // fails reports false.
            db.fiscalUnitEnvironments().recordOnce(
                FiscalUnitEnvironmentEntity(
                    config.unitId,
                    c.environment.name,
                    System.currentTimeMillis()
                )
            )
        ready
    } catch (_: Throwable) { false }

    /** البيئة المسجّلة لهذه الوحدة؛ وإلا البيئة الحالية إن كانت هي وحدة الإعدادات؛ وإلا null. */
    internal suspend fun environmentOf(unitId: String): ZatcaEnvironment? =
         db.fiscalUnitEnvironments().environmentOf(unitId)?.let {
                // valueOf throws for an unrecognised stored name, and this method has no catch, so
                // the exception reaches the caller.
                ZatcaEnvironment.valueOf(it)
            }
            ?: environment.takeIf { db.fiscalDao().get()?.unitId == unitId }

    /**
     * هل تحتاج الإعدادات وحدة جديدة؟ true في وضع PHASE_TWO حين صدرت مستندات
     * للوحدة، وهي غير جاهزة هنا، ولا تطابق الوحدة المُعدّة في الجلسة.
     */
    suspend fun needsNewUnit(config: FiscalConfigEntity): Boolean {
        if (config.activeMode != "PHASE_TWO") return false
        if (db.fiscalDocuments().lastNumber(config.unitId) <= 0) return false // لم يصدر بها شيء
        if (unitReadyHere(config)) return false     // جاهزة هنا
        // Example: PHASE_TWO, lastNumber 5, not ready, prepared unit "U2" against config "U1"
        // returns true; a failing lookup gives null, which does not match a non-null unitId.
        val hasChain = (try { completionFactory().preparedUnitId() } catch (_: Throwable) { null }) == config.unitId
        return !hasChain
    }

    companion object {
        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // No active network or no capabilities means offline.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // VALIDATED is required as well as INTERNET, so a network that has not passed
            // connectivity validation counts as offline.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    /**
     * Reads the transition records directly, without the chain lock or any caching.
     */
    suspend fun retiredUnreported(): List<FiscalPendingDocument> =
        db.fiscalUnitTransitions().retiredUnreportedList()
}
