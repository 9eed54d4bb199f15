/*
 * Builds the content for binding this device as a new fiscal unit and then runs that registration.
 * The user picks a simulation or production environment, types an OTP, and presses a button. The
 * button only raises a confirmation flag; confirmRegisterUnit is the step that actually registers,
 * and it is called once that flag is confirmed. Both functions share their state through
 * MutableState holders that the caller owns: environment, draft, pendingRegister, busy and
 * errorMessage. The small helpers read or write the value of a single holder.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.fiscal.FiscalPendingDocument
import sa.zalmetra.pos.licensing.ActivationManager
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.pos.zatca.ZatcaEnvironment
import sa.zalmetra.shared.tr

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

@PublishedApi
internal fun setFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readPendingDocuments(state: MutableState<List<FiscalPendingDocument>>): List<FiscalPendingDocument> = state.value

@PublishedApi
internal fun readDraft(state: MutableState<String>): String = state.value

private fun readDialogFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readErrorMessage(state: MutableState<String?>): String? = state.value

private fun readEnvironment(state: MutableState<ZatcaEnvironment>): ZatcaEnvironment = state.value

/**
 * Draws in the caller's column and never registers anything itself. Its chips, field and button
 * only write to the shared holders.
 */
@Composable
private fun ColumnScope.newUnitCardContent(
    context: Context,
    manager: ActivationManager,
    environment: MutableState<ZatcaEnvironment>,
    draft: MutableState<String>,
    pendingRegister: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            tr("\u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u064a\u062d\u062a\u0627\u062c \u0648\u062d\u062f\u0629 \u0641\u0648\u062a\u0631\u0629 \u062c\u062f\u064a\u062f\u0629"),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            tr("\u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0645\u0646\u0642\u0648\u0644\u0629 \u0645\u0646 \u062c\u0647\u0627\u0632 \u0622\u062e\u0631 (\u0623\u0648 \u0641\u064f\u0642\u062f \u0645\u0641\u062a\u0627\u062d \u0627\u0644\u0648\u062d\u062f\u0629). \u0641\u0648\u0627\u062a\u064a\u0631 \u0627\u0644\u062c\u0647\u0627\u0632 \u0627\u0644\u0633\u0627\u0628\u0642 \u062a\u0628\u0642\u0649 \u0623\u0631\u0634\u064a\u0641\u064b\u0627 \u0643\u0645\u0627 \u0647\u064a. \u064a\u064f\u0631\u0628\u0637 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0643\u0648\u062d\u062f\u0629 \u062c\u062f\u064a\u062f\u0629 \u0628\u0640 OTP \u062c\u062f\u064a\u062f \u0645\u0646 \u0628\u0648\u0627\u0628\u0629 \u0641\u0627\u062a\u0648\u0631\u0629\u060c \u0648\u062a\u0628\u062f\u0623 \u062a\u0633\u0644\u0633\u0644\u0647\u0627 \u0627\u0644\u062e\u0627\u0635. \u0644\u0627 \u062a\u0635\u062f\u0631 \u0641\u0648\u0627\u062a\u064a\u0631 \u0636\u0631\u064a\u0628\u064a\u0629 \u062c\u062f\u064a\u062f\u0629 \u0642\u0628\u0644 \u0630\u0644\u0643.")
        )
        Text(
            tr("\u0642\u0628\u0644 \u0627\u0644\u0645\u062a\u0627\u0628\u0639\u0629: \u0623\u0648\u0642\u0641 \u0627\u0644\u062c\u0647\u0627\u0632 \u0627\u0644\u0633\u0627\u0628\u0642 \u0639\u0646 \u0627\u0644\u0625\u0635\u062f\u0627\u0631\u060c \u0648\u0623\u0644\u063a\u0650 \u0648\u062d\u062f\u062a\u0647 \u0645\u0646 \u0628\u0648\u0627\u0628\u0629 \u0641\u0627\u062a\u0648\u0631\u0629."),
            color = MaterialTheme.colorScheme.error
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SettingsChoiceChip(
                readEnvironment(environment) == ZatcaEnvironment.SIMULATION,
                {
                    // The choice is saved for the device first and then mirrored into the state
                    // holder, so the selected chip matches what is saved.
                    DeviceEnvironment.set(context, ZatcaEnvironment.SIMULATION)
                    setEnvironment(environment, ZatcaEnvironment.SIMULATION)
                }
            ) {
                Text(tr("محاكاة"))
            }
            // Production can only be chosen when the licence allows it.
            SettingsChoiceChip(
                readEnvironment(environment) == ZatcaEnvironment.PRODUCTION,
                {
                    DeviceEnvironment.set(context, ZatcaEnvironment.PRODUCTION)
                    setEnvironment(environment, ZatcaEnvironment.PRODUCTION)
                },
                enabled = manager.productionLicensed()
            ) {
                Text(tr("إنتاج"))
            }
        }
        // Input is capped at 300 characters; registering needs at least 5 after trimming.
        OutlinedTextField(
            value = readDraft(draft),
            onValueChange = { setDraft(draft, it.take(300)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("OTP") }
        )
        // Pressing the button only sets pendingRegister to true. A draft of "  1234 " trims to
        // four characters, so the button stays disabled.
        SettingsPrimaryButton(
            onClick = { setDialogFlag(pendingRegister, true) },
            enabled = readDraft(draft).trim().length >= 5
        ) {
            Text(tr("تسجيل وحدة جديدة"))
        }
        // Nothing is drawn while the message is null, so clearing errorMessage hides any earlier
        // failure.
        readErrorMessage(errorMessage)?.let { Text(it) }
    }
}

/**
 * Closes the confirmation and registers in the background, using the OTP currently held in draft.
 * The busy holder is true for the whole attempt, and errorMessage carries the result of a failure.
 */
private fun confirmRegisterUnit(
    scope: CoroutineScope,
    pendingRegister: MutableState<Boolean>,
    issuance: FiscalIssuance,
    fiscalModeRepository: FiscalModeRepository,
    companyNumber: String,
    draft: MutableState<String>,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // The flag is cleared before the coroutine starts, so the confirmation closes at once instead
    // of staying open while registration runs.
    setDialogFlag(pendingRegister, false)
    scope.launch {
        setFlag(busy, true)
        // Clearing the old error first means a retry does not show the message left by the
        // previous attempt.
        errorMessage.value = null
        try {
            // The draft is trimmed here just as the button check does, so "  12345 " is sent as
            // "12345".
            issuance.registerNewUnit(fiscalModeRepository, companyNumber, readDraft(draft).trim())
        } catch (e: Exception) {
            // Any Exception is turned into its message. If that message is null, errorMessage
            // stays null and no text appears.
            errorMessage.value = e.message
        } finally {
            // Runs on success and on failure, so busy always returns to false when the attempt
            // ends.
            setFlag(busy, false)
        }
    }
}
