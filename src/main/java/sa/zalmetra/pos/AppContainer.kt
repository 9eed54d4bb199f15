/*
 * Builds the app's shared services once per Application and wires them together. Activation and
 * the database feed a commercial access gate, and its write, settlement and Telegram checks reach
 * repositories, backup and reporting as lambdas, so each check is evaluated at call time rather
 * than at construction. The init block sets up the menu bridge, records menu usage, and starts
 * three IO coroutines that keep menu access, Telegram query scheduling and menu order archiving in
 * step with status and database flows. runFiscalAlerts chains alert refresh, local notification
 * and Telegram queueing. Declaration order matters because later properties read earlier ones
 * while the container is being built.
 */
package sa.zalmetra.pos

import android.app.Application
import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.backup.GoogleDriveBackup
import sa.zalmetra.pos.backup.ProductsCopyService
import sa.zalmetra.pos.backup.ScheduledBackup
import sa.zalmetra.pos.data.AppDatabase
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.data.OperationsRepository
import sa.zalmetra.pos.data.PosRepository
import sa.zalmetra.pos.followup.CustomerWorkspace
import sa.zalmetra.pos.followup.FollowupService
import sa.zalmetra.pos.licensing.ActivationManager
import sa.zalmetra.pos.licensing.CommercialAccess
import sa.zalmetra.pos.licensing.MenuCommercialAccess
import sa.zalmetra.pos.licensing.TelegramCommercialAccess
import sa.zalmetra.pos.menu.MenuBridge
import sa.zalmetra.pos.printing.InvoicePrinter
import sa.zalmetra.pos.reporting.ClosingReportService
import sa.zalmetra.pos.reporting.TelegramQueries
import sa.zalmetra.pos.reporting.TelegramQueryJob
import sa.zalmetra.pos.support.FiscalDiagnostics
import sa.zalmetra.pos.updates.AppUpdates
import sa.zalmetra.pos.zatca.FiscalAlertCenter
import sa.zalmetra.pos.zatca.FiscalAlertJob
import sa.zalmetra.pos.zatca.FiscalIssuance

class AppContainer(application: Application) {
    val activation = ActivationManager(application)
    val database = AppDatabase.create(application)
    val commercialAccess = CommercialAccess(database, activation)
    /**
     * A SupervisorJob scope, so one failed child coroutine does not cancel the others; it is
     * passed only to telegramAccess.
     */
    private val accessScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val telegramAccess = TelegramCommercialAccess(commercialAccess, activation, accessScope)
    internal val menuAccess = MenuCommercialAccess(commercialAccess, activation)
    internal val followup = FollowupService(application, database, activation)
    /**
     * Created on first access. It receives the container itself, and the repository reaches it
     * only through the configured() lambda, so it is not built during construction.
     */
    internal val customerWorkspace: CustomerWorkspace by lazy { CustomerWorkspace(application, this) }
    /**
     * The production licence is re-checked on every call to the lambda, not captured once.
     */
    val fiscalIssuance = FiscalIssuance(application, database) { activation.productionLicensed() }
    /**
     * The two "appearance" preference lambdas re-read on every call, so toggling them takes effect
     * without rebuilding. If unset, credit sales default to enabled and out-of-stock blocking
     * defaults to off.
     */
    val repository = PosRepository(
        database,
        FiscalModeRepository(
            database = database,
            integrationAvailable = activation.integrationAvailable,
            integrationProtection = { commercialAccess.requireWrite() },
            taxAvailable = activation.taxAvailable,
            taxLicensed = { activation.taxLicensed() },
            readiness = fiscalIssuance::phaseTwoReadiness,
            unitReadyHere = fiscalIssuance::unitReadyHere,
            startupProtectionConfirmed = { activation.integrationLicensed() }
        ),
        commercialAccess,
        { application.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("credit_sales_enabled", true) },
        { application.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("block_out_of_stock", false) },
        fiscalIssuance::seller,
        fiscalIssuance::requireIssueAllowed,
        { fiscalIssuance.requireUnitUsable(it) },
        { customerWorkspace.configured() },
    )
    /**
     * The three guards go in this order: settlement permission, Telegram availability and write
     * permission.
     */
    val operations = OperationsRepository(database, { commercialAccess.requireSettlement() }, { telegramAccess.allowed() }, { commercialAccess.requireWrite() })
    val invoicePrinter = InvoicePrinter(application, database, fiscalIssuance::receipt)
    val backupService = BackupService(application, database) { commercialAccess.requireWrite() }
    val productsCopy = ProductsCopyService(application, database) { commercialAccess.requireWrite() }
    val scheduledBackup = ScheduledBackup(application, database, backupService)
    internal val cloudBackup: GoogleDriveBackup by lazy { GoogleDriveBackup(application, database, backupService) }
    val updates = AppUpdates(application, database, backupService)
    val fiscalDiagnostics = FiscalDiagnostics(application, database, activation, fiscalIssuance)
    val closingReportService = ClosingReportService(
        application,
        database,
    ) { telegramAccess.allowed() }
    val telegramQueries = TelegramQueries(application, database) { telegramAccess.queriesAllowed() }

    private val appContext = application.applicationContext
    /**
     * Telegram delivery of fiscal alerts needs both the Telegram grant and the
     * fiscal_alerts_telegram preference, which defaults to false.
     */
    val fiscalAlerts = FiscalAlertCenter(database, fiscalIssuance::monitor) {
        activation.telegramGranted() &&
            application.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean("fiscal_alerts_telegram", false)
    }

    /**
     * Assigned only at the end of the init block, after the bridge has its providers set.
     */
    val menuBridge: MenuBridge

    init {
        val bridge = MenuBridge(
            application,
            database,
            licenseAllowed = menuAccess::newRequestsAllowed,
            followUpAllowed = menuAccess::continuationAllowed,
        )
        // The limit and pairing hint are given as function references, so they reflect menuAccess
        // at each call.
        bridge.menuDeviceLimitProvider = menuAccess::deviceLimit
        bridge.pairingAvailabilityHint = menuAccess::pairingHint
        bridge.trialRemaining = menuAccess.trialRemaining
        // The menu counts as used once a device is paired or the menu has been enabled.
        activation.recordMenuUsageOnce {
            // Counts as used if any device is paired or menu_enabled is true. Whether this lambda
            // runs more than once is up to recordMenuUsageOnce.
            bridge.store.devices().isNotEmpty() || application.getSharedPreferences(
                "appearance", Context.MODE_PRIVATE
            ).getBoolean("menu_enabled", false)
        }
        menuBridge = bridge

        // Keeps menu access in step with the commercial status.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Collects for the life of the process, pushing every commercial status change into
            // menuAccess.
            commercialAccess.status.collect { menuAccess.observe(it) }
        }
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // combine emits once both flows have a value and again whenever either changes. For
            // example, if allowed is true but the config is null, the query job is scheduled with
            // false.
            combine(
                database.settingsDao().observeClosingReportConfig(),
                telegramAccess.available,
            ) { config, allowed -> config to allowed }.collect { (config, allowed) ->
                TelegramQueryJob.schedule(
                    application,
                    allowed && config?.telegramQueriesEnabled == true,
                )
                // Runs on every emission while allowed, so pending closing reports are rescheduled
                // after each config or access change.
                if (allowed) closingReportService.schedulePending()
            }
        }

        // Archives completed menu orders up to the most recent shift close.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            database.shiftDao().observeShifts().collect { shifts ->
                val latestClosed = shifts.mapNotNull { it.closedAtUtc }.maxOrNull() ?: return@collect
                menuBridge.store.archiveCompleted(latestClosed)
            }
        }
    }

    /**
     * Refreshes fiscal alerts, posts local notifications and marks the notified ones;
     * when Telegram is granted, queues the pending alerts for Telegram delivery.
     */
    suspend fun runFiscalAlerts() {
        val candidates = fiscalAlerts.refresh()
        // Only keys that notify returns are marked. Any other candidate stays unmarked for the
        // next run.
        for (key in FiscalAlertJob.notify(appContext, candidates)) {
            database.fiscalAlerts().markNotified(key)
        }
        if (activation.telegramGranted()) {
            for (alert in database.fiscalAlerts().telegramPending()) {
                // The key is prefixed with "FISCAL:", and the enqueue result sets the alert's
                // Telegram state to QUEUED or NONE.
                val queued = closingReportService.enqueueText("FISCAL:${alert.key}", "Acme • ${alert.message}")
                database.fiscalAlerts().setTelegram(alert.key, if (queued) "QUEUED" else "NONE")
            }
        }
    }
}
