/*
 * Decides whether the device may issue new sales: fully licensed, on a trial of 100 invoices, or
 * read-only. The status flow re-runs the decision whenever the activation flags, the stored trial
 * counter or the fiscal state change. Before a sale, callers use prepareIssue, which counts the
 * sale as a trial sale or not. Afterwards, they pass that result to commitIssue, which adds one to
 * the trial counter.
 */
package sa.zalmetra.pos.licensing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.NumberSequenceEntity

/** Persisted 100-invoice evaluation gate and local commercial admission decisions. */
class CommercialAccess(
    private val db: AppDatabase,
    private val activation: ActivationManager,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val TRIAL_KEY = "TRIAL:SALES"
        const val LIMIT = 100L
        const val EXPIRED_MESSAGE = "انتهى الاشتراك ومهلة السماح؛ إصدار المبيعات الجديدة متوقف حتى تفعيل ترخيص سارٍ. التقارير وتحصيل الآجل والمرتجعات وإرسال الفواتير السابقة مستمرة."
    }


    val status: Flow<CommercialStatus> = combine(
        activation.activated,
        activation.licenseRecorded,
        db.programsDao().observeTrialIssued(),
        db.fiscalDao().observe(),
    ) { _, _, trialIssued, _ ->
        evaluate(trialIssued)
    }

    // The stored counter wins once it exists. Before that, the invoice count stands in (no row and
    // 37 invoices gives 37). The result is never below zero.
    private suspend fun issued(): Long = maxOf(db.programsDao().lastNumber(TRIAL_KEY) ?: db.salesDao().invoiceCount().toLong(), 0L)

    private suspend fun evaluate(issued: Long): CommercialStatus {
        // The order matters here. An active license wins. A license that was recorded but is no
        // longer active means it expired, so the device goes read-only and gets no trial.
        if (activation.isActive(now())) return CommercialStatus(CommercialMode.LICENSED, issued)
        if (activation.hasRecordedLicense()) return CommercialStatus(CommercialMode.READ_ONLY, issued, expiredLicense = true)
        val state = db.fiscalDao().get()
        // Non-normal fiscal modes or already protected documents mark the device as having fiscal history.
        val historical = (state != null && (state.activeMode != "NORMAL" || state.minimumMode != "NORMAL")) || db.fiscalDao().hasProtectedDocuments()
        // The trial holds only while issued stays below 100: 99 gives TRIAL, 100 gives READ_ONLY.
        return if (issued < LIMIT && !historical) CommercialStatus(CommercialMode.TRIAL, issued, trialEligible = historical.not())
        else CommercialStatus(CommercialMode.READ_ONLY, issued, trialEligible = historical.not())
    }

    suspend fun currentStatus(): CommercialStatus = withContext(Dispatchers.IO) { evaluate(issued()) }
    suspend fun requireWrite() {
        val status = evaluate(issued())
        require(status.mode == CommercialMode.LICENSED || status.mode == CommercialMode.TRIAL) {
            if (status.expiredLicense) EXPIRED_MESSAGE else "انتهت تجربة 100 فاتورة؛ الفواتير متاحة للقراءة. فعّل الجهاز لإجراء عمليات جديدة."
        }
    }
    // An expired license still allows settlements, but a used-up trial blocks them.
    suspend fun requireSettlement() { if (!evaluate(issued()).expiredLicense) requireWrite() }
    // Returns false for licensed sales, so commitIssue leaves the counter alone.
    suspend fun prepareIssue(): Boolean { requireWrite(); if (activation.isActive(now())) return false; if (db.programsDao().lastNumber(TRIAL_KEY)== null) db.programsDao().saveSequence(NumberSequenceEntity(TRIAL_KEY, issued())); return true }
    suspend fun commitIssue(trial: Boolean) {
        requireWrite()
        if (!trial) return
        val current = requireNotNull(db.programsDao().lastNumber(TRIAL_KEY))
        // Throws IllegalArgumentException instead of pushing the counter past LIMIT.
        require(current in 0 until LIMIT)
        db.programsDao().saveSequence(NumberSequenceEntity(TRIAL_KEY, current + 1))
    }
}
