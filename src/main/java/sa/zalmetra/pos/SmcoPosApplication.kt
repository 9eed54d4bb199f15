/*
 * Runs process-wide startup. It initializes language, currency font and interface scale, then
 * applies any pending simulation wipe and backup restore. If recovery is then required, it cancels
 * this app's scheduled jobs and stops there. Otherwise it builds the AppContainer and, on a
 * background IO coroutine, seeds data and schedules the periodic jobs.
 */
package sa.zalmetra.pos

import android.app.Application
import android.app.job.JobScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import sa.zalmetra.pos.backup.BackupJob
import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.backup.CloudBackupJob
import sa.zalmetra.pos.followup.FollowupJob
import sa.zalmetra.pos.licensing.ActivationReceiptJob
import sa.zalmetra.pos.licensing.LicenseFileBackup
import sa.zalmetra.pos.licensing.SimulationWipe
import sa.zalmetra.pos.reporting.ReportDeliveryJob
import sa.zalmetra.pos.support.FiscalDiagnosticsJob
import sa.zalmetra.pos.ui.AppInterfaceScale
import sa.zalmetra.pos.ui.InstallThemePreferences
import sa.zalmetra.pos.zatca.FiscalAlertJob
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.CurrencyFont

class SmcoPosApplication : Application() {
    /**
     * Only assigned on the normal startup path, so reading it after a recovery-mode start throws
     * because the lateinit property is uninitialized.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        AppLanguage.initialize(this)
        CurrencyFont.initialize(this)
        AppInterfaceScale.initialize(this)
        // The wipe and restore both run before AppContainer is constructed.
        SimulationWipe.applyPending(this)
        BackupService.applyPendingRestore(this)
        if (BackupService.recoveryRequired) {
            val jobScheduler = getSystemService(JobScheduler::class.java)
            jobScheduler.cancelAll()
            // In recovery mode all scheduled jobs are cancelled and the rest
            // of the startup is skipped.
            return
        }
        InstallThemePreferences.initialize(this)
        container = AppContainer(this)
        // All steps run in sequence in one coroutine, so an exception from any step not wrapped in
        // runCatching skips every step after it.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            container.repository.seedEssentials()
            container.operations.seedDefaults()
            runCatching { container.updates.cleanupAfterHealthyLaunch() }
            FiscalDiagnosticsJob.schedule(
                context = this@SmcoPosApplication,
                enabled = container.fiscalDiagnostics.enabled,
            )
            // The flag is true only when the configured interval in days is above zero; for
            // example, 0 days passes false.
            BackupJob.schedule(
                this@SmcoPosApplication,
                container.scheduledBackup.status.value.days > 0,
            )
            runCatching { container.scheduledBackup.runDue() }
            CloudBackupJob.rescheduleIfConfigured(this@SmcoPosApplication)
            // The delivery job is scheduled only when at least one pending delivery row exists.
            if (container.database.reportDeliveryDao().pending().isNotEmpty()) {
                ReportDeliveryJob.schedule(this@SmcoPosApplication)
            }
            val fiscalConfig = container.database.fiscalDao().get()
            // The safe call makes a missing fiscal config count as not PHASE_TWO. Dispatch and
            // alerts need that exact mode string.
            if (fiscalConfig?.activeMode == "PHASE_TWO") {
                container.fiscalIssuance.scheduleDispatch()
                FiscalAlertJob.schedule(this@SmcoPosApplication)
                runCatching { container.runFiscalAlerts() }
            }
            runCatching {
                LicenseFileBackup(
                    context = this@SmcoPosApplication,
                    manager = container.activation,
                ).saveIfConfigured()
            }
            runCatching { ActivationReceiptJob.schedule(this@SmcoPosApplication) }
            FollowupJob.schedule(
                context = this@SmcoPosApplication,
                enabled = container.followup.configured(),
            )
        }
    }
}
