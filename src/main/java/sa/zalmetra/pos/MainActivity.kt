/*
 * Hosts the point-of-sale screen. If backup recovery is required, onCreate shows only a recovery
 * screen and starts nothing else. Otherwise it starts several loops tied to the lifecycle:
 * start/stop tracking, a 30-second sales retry, a 2-second image drain and menu auto-connect. Each
 * runs only while the activity is at least STARTED and is cancelled when it stops. It then
 * initializes preference singletons and composes the UI, choosing between the activation pane, a
 * spinner, a read-only archive or the full PosApp based on the commercial license mode.
 */
package sa.zalmetra.pos

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import sa.zalmetra.pos.backup.BackupService
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.licensing.ActivationPane
import sa.zalmetra.pos.licensing.ActivationCompletionEffect
import sa.zalmetra.pos.licensing.ActivationResultDialog
import sa.zalmetra.pos.licensing.CommercialMode
import sa.zalmetra.pos.licensing.CommercialStatus
import sa.zalmetra.pos.menu.MenuAutoConnect
import sa.zalmetra.pos.menu.MenuBridgeService
import sa.zalmetra.pos.menu.MenuVisibility
import sa.zalmetra.pos.ui.CashierScreenAwake
import sa.zalmetra.pos.ui.FiscalAlertBanner
import sa.zalmetra.pos.ui.HeaderPreferences
import sa.zalmetra.pos.ui.LicenseNoticeBar
import sa.zalmetra.pos.ui.PosApp
import sa.zalmetra.pos.ui.PosViewModel
import sa.zalmetra.pos.ui.ReadOnlyArchivePane
import sa.zalmetra.pos.ui.SalePreferences
import sa.zalmetra.pos.ui.hideKeyboardOnTapOutside
import sa.zalmetra.pos.ui.LocalFiscalIssuance
import sa.zalmetra.pos.ui.theme.SmcoTheme
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr

class MainActivity : ComponentActivity() {
    /**
     * Built lazily on first access, with every dependency taken from the application's container.
     * The cast assumes the application is SmcoPosApplication; any other application class throws
     * ClassCastException on first use.
     */
    internal val viewModel: PosViewModel by viewModels {
        val container = (application as SmcoPosApplication).container
        PosViewModel.Factory(
            container.repository,
            container.operations,
            container.invoicePrinter,
            container.backupService,
            container.closingReportService
            ,
            container.fiscalIssuance,
            container.productsCopy
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This check runs before any loop, initializer or view model access, so the early return
        // keeps recovery mode from starting sync, image, menu or UI work.
        if (BackupService.recoveryRequired) {
            setContent { SmcoTheme { RecoveryRequiredScreen() } }
            return
        }
        lifecycleScope.launch {
            // repeatOnLifecycle reruns this block each time the activity enters STARTED and
            // cancels it on STOPPED. The callbacks are therefore registered once per started
            // period and removed in the finally block.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                val callbacks = object : android.app.Application.ActivityLifecycleCallbacks {
                    // The counter belongs to this callbacks instance, so it restarts at zero on
                    // every registration. keepAwakeForSla runs only on the 0-to-1 and 1-to-0
                    // transitions; for example, two starts followed by one stop leave the count at
                    // 1 and make no call.
                    private var started = 0
                    override fun onActivityStarted(activity: android.app.Activity) {
                        if (++started == 1) keepAwakeForSla(activity.window)
                    }
                    override fun onActivityStopped(activity: android.app.Activity) {
                        if (--started == 0) keepAwakeForSla(activity.window, false)
                    }
                    override fun onActivityCreated(activity: android.app.Activity, bundle: android.os.Bundle?) = Unit
                    override fun onActivityResumed(activity: android.app.Activity) = Unit
                    override fun onActivityPaused(activity: android.app.Activity) = Unit
                    override fun onActivitySaveInstanceState(activity: android.app.Activity, bundle: android.os.Bundle) = Unit
                    override fun onActivityDestroyed(activity: android.app.Activity) = Unit
                }
                application.registerActivityLifecycleCallbacks(callbacks)
                try {
                    // Suspends until the lifecycle block is cancelled. Without it, the finally
                    // block would run at once and unregister the callbacks immediately.
                    awaitCancellation()
                } finally {
                    application.unregisterActivityLifecycleCallbacks(callbacks)
                }
            }
        }
        // Runs on IO. Each pass retries the pending fiscal documents through their dispatch job,
        // then waits. The first pass therefore runs right away on every start, and later passes
        // follow every 30 seconds. Queued sales reach the branch workspace through its outbox,
        // which WorkspaceObserver flushes; menu orders enter a sale only when the cashier imports
        // them, so nothing links them here.
        lifecycleScope.launch(Dispatchers.IO) {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The loop ends once the block is cancelled on STOPPED; delay also throws
                // CancellationException at that point, so a waiting pass never resumes.
                while (isActive) {
                    (application as SmcoPosApplication).container.fiscalIssuance.scheduleDispatch()
                    delay(30_000)
                }
            }
        }
        // AppLanguage is initialized before setContent, because the composition reads
        // AppLanguage.english to pick the layout direction.
        AppLanguage.initialize(this)
        // Ready product images come down with each workspace refresh (WorkspaceObserver below),
        // so no separate image loop runs.
        // MenuVisibility.enabled is read by the auto-connect lambda below. All three singletons
        // are set up before composition begins.
        MenuVisibility.initialize(this)
        HeaderPreferences.initialize(this)
        SalePreferences.initialize(this)
        // Called before setContent, so the saved session is configured before the UI first reads
        // the view model.
        viewModel.configureSavedSession(this)
        val container = (application as SmcoPosApplication).container
        // The paired customer displays show the cashier's cart as it changes.
        lifecycleScope.launch { viewModel.state.collect { container.menuBridge.publishCart(it.cart, it.total.minor) } }
        // MenuAutoConnect receives only lambdas, so each check reads values at the moment it runs
        // rather than now. user looks the account up by id, and current yields null when no user
        // is set.
        val menuAutoConnect = MenuAutoConnect(
            user = UserLookupFunction(container)::lookup,
            current = { (viewModel.currentUser.value as UserEntity?)?.id },
            enabled = { MenuVisibility.enabled },
            licensed = { container.menuAccess.visible() },
            start = {
                // The bridge service is only started when no local port is bound yet.
                if (container.menuBridge.localPort() == 0) {
                    // A service launched with startForegroundService must call startForeground
                    // shortly after it starts, or the platform stops the app.
                    ContextCompat.startForegroundService(
                        this,
                        Intent(this, MenuBridgeService::class.java)
                    )
                }
            },
            failed = {
                container.menuBridge.status.value =
                    tr("تعذر بدء الاتصال؛ شغّله من إعدادات المنيو")
            }
        )
        // Each loop runs inside the lifecycle block, so it is cancelled on STOPPED and started
        // again on the next STARTED. UserLoginWatcher hands every login to menuAutoConnect.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { UserLoginWatcher(this@MainActivity, menuAutoConnect).run() }
                launch { LicenseRefreshLoop(this@MainActivity).run() }
                launch { FollowupTickLoop(this@MainActivity).run() }
                launch { WorkspaceObserver(this@MainActivity).run() }
            }
        }
        enableEdgeToEdge()
        setContent {
            // Composed outside every branch, so it applies whatever license mode or pane is
            // showing.
            CashierScreenAwake()
            // Until the status flow first emits, the UI renders whatever mode a default
            // CommercialStatus() holds.
            val licenseStatus by (application as SmcoPosApplication).container
                .commercialAccess.status.collectAsState(initial = CommercialStatus())
            // rememberSaveable keeps the activation pane open across configuration changes such as
            // rotation.
            var showActivation by rememberSaveable { mutableStateOf(false) }
            // الرجوع يغلق اللوحة بدل إغلاق POS كاملًا.
            BackHandler(showActivation) {
                showActivation = false
            }
            // The lambda closes the pane; ActivationCompletionEffect decides when it fires.
            ActivationCompletionEffect {
                showActivation = false
            }
            // The state this collects is never read here.
            viewModel.isAuthenticated.collectAsState()
            // The preferences are fetched once and kept across recompositions. Theme and grid
            // start from the stored values, defaulting to "slate", 4 columns and 3 rows. The
            // PosApp callbacks below update memory and preferences together.
            val appearance = remember { getSharedPreferences("appearance", MODE_PRIVATE) }
            var theme by remember { mutableStateOf(appearance.getString("theme", "slate") ?: "slate") }
            var gridColumns by remember { mutableStateOf(appearance.getInt("grid_columns", 4)) }
            var gridRows by remember { mutableStateOf(appearance.getInt("grid_rows", 3)) }
            SmcoTheme(theme = theme) {
                // Layout is right-to-left unless AppLanguage.english is set at composition time.
                // The container's fiscal issuance is provided to all descendants through
                // localFiscalIssuance.
                CompositionLocalProvider(
                    LocalLayoutDirection provides
                        if (AppLanguage.english) LayoutDirection.Ltr else LayoutDirection.Rtl,
                    LocalFiscalIssuance provides (application as SmcoPosApplication).container.fiscalIssuance
                ) {
                    // Sits outside the pane/mode choice, so the dialog can appear over any of
                    // them.
                    ActivationResultDialog()
                    // An open activation pane takes precedence over the license mode. This is how
                    // READ_ONLY, through onBack, and trial banners reach activation.
                    if (showActivation) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            TextButton(
                                onClick = { showActivation = false },
                                modifier = Modifier.safeDrawingPadding()
                            ) { Text(tr("رجوع")) }
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .hideKeyboardOnTapOutside()
                            ) { ActivationPane() }
                        }
                    } else when (licenseStatus.mode) {
                        // LOADING shows only a spinner, READ_ONLY shows the archive pane, and
                        // every other mode falls through to the full POS.
                        CommercialMode.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                        CommercialMode.READ_ONLY -> ReadOnlyArchivePane(
                            viewModel = viewModel,
                            status = licenseStatus,
                            activate = { showActivation = true }
                        )
                        else -> Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            LicenseNoticeBar((application as SmcoPosApplication).container.activation)
                            // remember keeps one observeActive flow across recompositions, so the
                            // banner does not get a new flow on every recomposition.
                            val fiscalAlerts = remember {
                                (application as SmcoPosApplication).container.database.fiscalAlerts().observeActive()
                            }
                            FiscalAlertBanner(fiscalAlerts)
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .hideKeyboardOnTapOutside()
                            ) {
                                // PosApp gets the current theme and grid plus callbacks that keep
                                // the in-memory state and the "appearance" preferences in step.
                                PosApp(
                                    viewModel = viewModel,
                                    theme = theme,
                                    gridColumns = gridColumns,
                                    gridRows = gridRows,
                                    onThemeChange = {
                                        theme = it
                                        appearance.edit().putString("theme", it).apply()
                                    },
                                    onLayoutChange = { columns, rows ->
                                        gridColumns = columns
                                        gridRows = rows
                                        appearance.edit().putInt("grid_columns", columns).putInt("grid_rows", rows).apply()
                                    },
                                    trialRemaining = licenseStatus.remaining.takeIf {
                                        // The remaining count is passed only in TRIAL mode; in any
                                        // other mode trialRemaining is null.
                                        licenseStatus.mode == CommercialMode.TRIAL
                                    },
                                    onActivate = { showActivation = true }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Keeps the screen on while the POS is in the foreground, and lets it sleep again when asked. */
private fun keepAwakeForSla(window: Window, on: Boolean = true) {
    if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

/** Shown instead of the POS when an interrupted restore left its rollback files for review. */
@Composable
private fun RecoveryRequiredScreen() {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(tr("الاستعادة تحتاج مراجعة"), style = MaterialTheme.typography.headlineSmall)
        Text(tr(BackupService.restoreBlockedReason ?: "تعذر استكمال استرداد الاستعادة؛ ملفات الرجوع محفوظة وتحتاج مراجعة الدعم."))
    }
}
