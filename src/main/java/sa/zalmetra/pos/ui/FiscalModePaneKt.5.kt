/*
 * Renders the card that moves a unit from the phase one simplified fiscal mode to phase two
 * integration. The card does no fiscal work itself: each button calls a helper and passes it the
 * caller's coroutine scope and the raw MutableState holders. upgradeStage decides which controls
 * appear. When it is false, the card shows the environment chips and the button that starts the
 * upgrade. When it is true, it shows the link, requirements and OTP buttons. The helpers report
 * back through upgradeMessageState, which is printed at the bottom.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.licensing.ActivationManager
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.ZatcaEnvironment
import sa.zalmetra.shared.tr

/**
 * Opt-in upgrade flow from the ZATCA phase one simplified mode to phase two
 * integration.
 */
@Composable
internal fun ColumnScope.PhaseTwoUpgradeCard(
    scope: CoroutineScope,
    scroll: ScrollState,
    repository: FiscalModeRepository,
    unitId: String,
    activation: ActivationManager,
    phaseTwoMode: FiscalMode?,
    readiness: Readiness?,
    onRefresh: () -> Unit
) {
    val context = LocalContext.current

    // Starts false, so on first composition the card shows the environment chips and start button.
    // The holder itself, not its delegated value, goes to startPhaseTwoUpgrade, so the helper
    // works on the live state object rather than a snapshot.
    val upgradeStageState = rememberSaveable { mutableStateOf(false) }
    val upgradeStage by upgradeStageState
    // Held with plain remember, so the last message is lost on a configuration change, while the
    // stage and environment survive through rememberSaveable.
    val upgradeMessageState = remember { mutableStateOf<String?>(null) }
    val upgradeMessage by upgradeMessageState
    // Seeded once from activation.uiEnvironment(); after that, only the chips below change it.
    var upgradeEnvironment by rememberSaveable { mutableStateOf(activation.uiEnvironment()) }
    var showOtpEntry by rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition, so it follows the chips and picks between the production
    // and simulation labels on the link button.
    val isProduction = upgradeEnvironment == ZatcaEnvironment.PRODUCTION

    OutlinedCard(modifier = Modifier.padding(top = 8.dp)) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(tr("الانتقال للمرحلة الثانية (الربط والتكامل)"), style = MaterialTheme.typography.titleMedium)
            Text(tr("فواتير المرحلة الأولى تبقى كما هي. تُجهَّز وحدة جديدة للمرحلة الثانية وتُربط بـ OTP خاص بها والبيع مستمر في المرحلة الأولى، ثم يتم الانتقال بخطوة تفعيل واحدة لا رجوع عنها."))
            if (!upgradeStage) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip saves the choice through DeviceEnvironment.set and also updates
                    // the local state. Without the local write, the chip highlight and the link
                    // label would stay stale until the card is recreated.
                    SettingsChoiceChip(
                        active = !isProduction,
                        onClick = {
                            DeviceEnvironment.set(context, ZatcaEnvironment.SIMULATION)
                            upgradeEnvironment = ZatcaEnvironment.SIMULATION
                        }
                    ) {
                        Text(simulationChipLabel)
                    }
                    // Production can be chosen only while activation.productionLicensed() returns
                    // true; the simulation chip has no such gate.
                    SettingsChoiceChip(
                        active = isProduction,
                        enabled = activation.productionLicensed(),
                        onClick = {
                            DeviceEnvironment.set(context, ZatcaEnvironment.PRODUCTION)
                            upgradeEnvironment = ZatcaEnvironment.PRODUCTION
                        }
                    ) {
                        Text(productionChipLabel)
                    }
                }
            }

            if (!upgradeStage) {
                SettingsPrimaryButton(onClick = {
                    startPhaseTwoUpgrade(scope, repository, unitId, upgradeStageState, upgradeMessageState)
                }) { Text(tr(PhaseTwoAr.wizardButton)) }
            } else {
                // Linking is the only helper that receives the Context. It is not passed
                // upgradeEnvironment, which this card only uses for the button label.
                SettingsOutlinedButton(onClick = {
                    linkPhaseTwoUnit(scope, repository, unitId, context, upgradeMessageState)
                }) {
                    Text(
                        if (isProduction) {
                            tr("ربط وحدة المرحلة الثانية • CSR وOTP (فعلي)")
                        } else {
                            tr("ربط وحدة المرحلة الثانية • CSR وOTP (محاكاة)")
                        }
                    )
                }

                SettingsOutlinedButton(onClick = {
                    checkPhaseTwoUpgrade(scope, repository, upgradeMessageState)
                }) { Text(tr("جلب متطلبات الاعتماد")) }

                SettingsPrimaryButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { showOtpEntry = true }) { Text(tr("إدخال رمز الاعتماد (OTP)")) }
            }

            // A delegated property cannot be smart-cast after the null check, hence the non-null
            // assertion; the getter is read twice in the same composition.
            if (upgradeMessage != null) Text(upgradeMessage!!)
        }
    }
}
