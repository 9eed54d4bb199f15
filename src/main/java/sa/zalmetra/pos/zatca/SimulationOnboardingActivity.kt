/*
 * Writes the engine's detailed diagnostic to a user-chosen content URI as UTF-8 JSON indented by
 * two spaces, then reports success or failure through the shared Compose message state.
 */
package sa.zalmetra.pos.zatca

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.ui.hideKeyboardOnTapOutside
import sa.zalmetra.pos.ui.theme.SmcoTheme


/**
 * Host for the simulation onboarding wizard. It checks access, constructs a
 * [SimulationOnboarding] over the sandbox vault, loads the stored fiscal
 * config and the saved profile, and shows the pane with a back action.
 * Any failure on the way shows a toast and closes the screen.
 */
class SimulationOnboardingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep this pane out of Recents previews and screenshots.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A missing "user" extra becomes an empty owner. That value goes unchanged to every access
        // check, sync, preparation and activation request below.
        val owner = intent.getStringExtra("user").orEmpty()
        val container = (application as SmcoPosApplication).container
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so database and profile reads are wrapped in withContext(Dispatchers.IO).
        lifecycleScope.launch {
            try {
                // Check access before building anything.
                container.repository.fiscalModes.requireDevelopmentAccess(owner)
                // Stored fiscal config (a default row is created when none
                // exists), carrying the unit's current link.
                val stored = withContext(Dispatchers.IO) {
                    // When get() returns null, a default row is inserted and read back. If the
                    // re-read is still null, requireNotNull throws, and that exception lands in
                    // the catch below.
                    val current = container.database.fiscalDao().get()
                        ?: run {
                            container.database.fiscalDao().initialize(FiscalConfigEntity())
                            requireNotNull(container.database.fiscalDao().get())
                        }
                    // Only the in-memory copy carries the link from unitToLink(); nothing here
                    // writes it back to the row.
                    current.copy(unitId = container.repository.fiscalModes.unitToLink())
                }
                // The qualified this is needed because inside launch the receiver is the coroutine
                // scope, not the activity.
                val context = this@SimulationOnboardingActivity
                val environment = DeviceEnvironment.get(context)
                val vault = SandboxVault(context, environment.vaultName)
                // Evaluated on each call: an active network with validated
                // internet access.
                val networkNow = {
                    val connectivity =
                        context.getSystemService(ConnectivityManager::class.java)
                    val capabilities =
                        connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                    capabilities != null &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
                val onboarding =
                    SimulationOnboarding(vault, networkNow, {
                        container.activation.productionLicensed()
                    })
                // completion() is taken once here for the exchange pane. The sync actions below
                // call it again at the moment they run.
                val crossing = onboarding.completion()
                // The exchange pane and the main pane share this lambda, so access is checked
                // again when their actions run, not only at startup.
                val checkAccess: suspend () -> Unit = {
                    container.repository.fiscalModes.requireDevelopmentAccess(owner)
                }
                // This must run before exchangePane is read in the next statement.
                SimulationExtensions.load()
                // takeIf yields null unless the active mode is "NORMAL" and the environment is
                // SIMULATION, and the result is also null when exchangePane is null. For example,
                // mode "NORMAL" in SIMULATION with a null exchangePane gives null, and the pane is
                // shown without an exchange pane.
                val awaitableExchangePane =
                    takeIf { stored.activeMode == "NORMAL" && onboarding.environment == ZatcaEnvironment.SIMULATION }
                        ?.let { SimulationExtensions.exchangePane }
                        ?.invoke(vault, crossing, networkNow, checkAccess)
                val profile = withContext(Dispatchers.IO) { onboarding.profile() }
                // No content is set until every step above has succeeded, so a failure leaves the
                // window empty until finish().
                setContent {
                    SmcoTheme {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .hideKeyboardOnTapOutside(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            SimulationOnboardingPane(
                                initial = stored,
                                onboarding = onboarding,
                                initialProfile = profile,
                                awaitableExchangePane = awaitableExchangePane,
                                onBack = { finish() },
                                syncCompany = {
                                    withContext(Dispatchers.IO) {
                                        // Each call builds a fresh SimulationCompanySync with the
                                        // completion current at that moment.
                                        SimulationCompanySync(container.database, container.repository, onboarding.completion()).sync(owner)
                                    }
                                },
                                checkAccess = checkAccess,
                                beginAwaitableOnboarding = if (stored.activeMode == "NORMAL") {
                                    { eligible: Boolean ->
                                        withContext(Dispatchers.IO) {
                                            // The sync runs first so the row read next reflects
                                            // what it wrote, since savePreparation copies its
                                            // seller name, VAT number, address and identifier.
                                            SimulationCompanySync(container.database, container.repository, onboarding.completion()).sync(owner)
                                            val company = requireNotNull(container.database.fiscalDao().get())
                                            // eligible sets confirmed. The lambda returns the
                                            // readiness value from its last line.
                                            container.repository.fiscalModes.savePreparation(
                                                requested = FiscalMode.PHASE_TWO,
                                                name = company.sellerName,
                                                vat = company.vatNumber,
                                                address = company.address,
                                                identifier = company.sellerIdentifier,
                                                confirmed = eligible,
                                                userId = owner,
                                            )
                                            container.repository.fiscalModes.readiness(FiscalMode.PHASE_TWO)
                                        }
                                    }
                                } else {
                                    // Outside NORMAL mode the pane gets no begin action.
                                    null
                                },
                                requestPhaseTwo = if (stored.activeMode == "NORMAL") {
                                    {
                                        withContext(Dispatchers.IO) {
                                            // The activation request's result is returned to the
                                            // pane.
                                            container.repository.fiscalModes.requestActivation(FiscalMode.PHASE_TWO, owner)
                                        }
                                    }
                                } else {
                                    null
                                },
                            )
                        }
                    }
                }
            } catch (cause: Exception) {
                // This catches failures from the setup steps only. The action lambdas handed to
                // the pane run later, outside this try, so their exceptions never reach this
                // handler.
                Toast.makeText(
                    this@SimulationOnboardingActivity,
                    "تعذر فتح تجهيز الربط؛ راجع صلاحية الربط أو حالة الخزنة",
                    Toast.LENGTH_LONG,
                ).show()
                // The screen closes after the toast, whichever step failed.
                finish()
            }
        }
    }
}
