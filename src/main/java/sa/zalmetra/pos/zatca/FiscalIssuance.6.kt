/*
 * Decides whether this device may issue Phase-2 fiscal documents, and renews the signing unit's
 * certificate. requireUnitUsable runs before issuance: it refuses while the renewal outcome is
 * unknown, checks the unit is ready here, and caches the unit id with its certificate expiry.
 * renewCertificate holds the chain lock, seals pending documents and requires an empty queue
 * before renewing. It then clears both caches so the next check reads the new expiry.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalAlertEntity
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.fiscal.FiscalParty

/**
 * Gates Phase-2 fiscal issuance and certificate renewal on the signing
 * unit bound to this device.
 */
class FiscalIssuance(
    context: Context,
    db: AppDatabase,
) {
    internal val db: AppDatabase = db
    /**
     * Builds a new SimulationCompletion on each call, using the application context.
     */
    private val completionFactory: () -> SimulationCompletion = {
        SimulationCompletion(context.applicationContext, db)
    }
    /**
     * Makes concurrent renewCertificate calls run their seal, check and renew steps one after
     * another.
     */
    private val chain = Mutex()
    /**
     * Unit id paired with its certificate expiry; the expiry is null when reading it threw.
     */
    @Volatile
    private var usableUnit: Pair<String, Long?>? = null
    @Volatile
    private var cachedSeller: Pair<String, FiscalParty>? = null

    /** In Phase-2 mode a document may be issued ONLY through the unit bound
     *  to this device whose certificate has not expired. The result is
     *  cached per unit id together with the certificate expiry. */
    suspend fun requireUnitUsable(config: FiscalConfigEntity, now: Long) {
        // Modes other than PHASE_TWO skip every check and return normally.
        if (config.activeMode != "PHASE_TWO") return
        // Reject issuance while the renewal outcome is unknown; the cached
        // result is dropped as well.
        if (renewalState() == "UNKNOWN") {
            usableUnit = null
            throw IllegalArgumentException(
                "نتيجة تجديد الشهادة مجهولة؛ لا فواتير أو مرتجعات ضريبية " +
                    "جديدة حتى يتحقق المدير من بوابة فاتورة ويسجّل القرار")
        }
        // The cached pair is reused only for the same unitId; a different unit id forces a fresh
        // readiness check.
        val cached = usableUnit?.takeIf { it.first == config.unitId }
        val carriedExpiry = cached ?: run {
            if (!unitReadyHere(config)) throw IllegalArgumentException(
                if (needsNewUnit(config))
                    "وحدة الفوترة غير مربوطة على هذا الجهاز؛ اربط وحدة جديدة " +
                        "بـ OTP جديد قبل أي فاتورة أو مرتجع ضريبي"
                else
                    "وحدة الفوترة غير جاهزة على هذا الجهاز؛ أكمل تجهيزها " +
                        "أو جدّد شهادتها قبل أي فاتورة أو مرتجع ضريبي")
            // A failure reading the expiry becomes null, and a null expiry skips the expiry test
            // below.
            val pair = config.unitId to runCatching {
                completionFactory().unitCertificateNotAfter
            }.getOrNull()
            usableUnit = pair
            pair
        }
        // The cached expiry is checked on every call.
        val expiry = carriedExpiry.second
        // The expiry instant itself is rejected: with expiry 1000, now 1000 throws while 999
        // passes.
        if (expiry != null && now >= expiry) {
            usableUnit = null // re-validate next time
            throw IllegalArgumentException(
                "انتهت شهادة وحدة الفوترة؛ جدّدها قبل إصدار فواتير أو " +
                    "مرتجعات ضريبية جديدة. الفواتير السابقة محفوظة.")
        }
    }

    /** Renews the unit certificate with the given OTP: the OTP buffer is
     *  zeroed on EVERY outcome, and the queue must be sealed and empty
     *  first. */
    suspend fun renewCertificate(otp: CharArray) = withContext(Dispatchers.IO) {
        chain.withLock {
            try {
                val config = db.fiscalDao().get()
                    ?.takeIf { it.activeMode == "PHASE_TWO" }
                    ?: throw IllegalArgumentException(
                        "التجديد للمرحلة الثانية فقط")
                if (!unitReadyHere(config)) {
                    throw IllegalArgumentException(
                        "الوحدة غير مربوطة على هذا الجهاز؛ التجديد يتم على " +
                            "جهاز الوحدة")
                }
                // Seal pending documents before checking the queue.
                dispatcher().sealPending(config.unitId)
                // All four counters must be zero; one waiting document alone aborts before renew
                // is attempted.
                val status = status()
                if (status.unsealed != 0 || status.waiting != 0 ||
                    status.unknown != 0 || status.retryPaused != 0) {
                    throw IllegalArgumentException(
                        "أرسل كل الفواتير المعلّقة وعالج النتائج المجهولة " +
                            "قبل تجديد الشهادة")
                }
                completionFactory().renew(otp)
                // The caches are cleared only after renew returns; if renew throws, they keep
                // their previous values.
                usableUnit = null // expiry changed — re-validate
                cachedSeller = null
            } finally {
                // Runs even when an earlier step throws, so the caller's buffer is wiped on
                // success and failure alike.
                otp.fill('\u0000')
            }
        }
    }

    fun activeAlerts(): Flow<List<FiscalAlertEntity>> =
        db.fiscalAlerts().observeActive()

    companion object {
        // Status names for callers to test against; nothing in this class reads the set.
        val REPLACEABLE = setOf(
            "PREPARED_REPLACEABLE", "REJECTED", "EXPIRED", "SUPERSEDED",
        )

        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // No active network, or no capabilities for it, counts as offline.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // Both INTERNET and VALIDATED are required, so a network the system has not validated
            // counts as offline.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }
}
