/*
 * Renders the e-invoicing settings pane. It reads license, integration and config flows from the
 * repository and copies the stored config into local editable state. From there the user picks a
 * target mode, fills in seller details and saves them (savePreparation), checks the saved data's
 * readiness, and makes the final switch (requestActivation) behind a confirmation dialog. Editing
 * is allowed only while both the active and minimum modes are still NORMAL. A shared busy flag
 * blocks repeated actions while a call runs, and a single alertMessage line shows the result of
 * whichever action ran last. Below the form come the cards of an active mode: the simulation wipe,
 * a new unit after a device change, the upgrade from phase one to phase two, and the certificate
 * renewal.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.fiscal.FiscalPendingDocument
import sa.zalmetra.pos.licensing.SimulationWipe
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.pos.zatca.ZatcaEnvironment
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

@Composable
fun FiscalModePane(
    repository: FiscalModeRepository,
    userId: String,
    issuance: FiscalIssuance? = null,
) {
    val integrationAvailable by repository.integrationAvailable.collectAsStateWithLifecycle()
    val fiscalLicenseAvailable by repository.fiscalLicenseAvailable.collectAsStateWithLifecycle()
    // Without the fiscal license the pane shows a notice and returns before any remember call
    // runs. When the license later turns on, all form state starts from its defaults and is
    // refilled by the effect below.
    if (!fiscalLicenseAvailable) {
        Text(tr("التجربة المجانية للمبيعات العادية فقط. إعداد ضريبة القيمة المضافة مستقل؛ الفوترة الإلكترونية تحتاج تفعيل الترخيص."))
        return
    }
    // config is null until the flow first emits. The branches below treat null as nothing saved
    // yet: ready becomes true and the active mode reads as NORMAL.
    val config by repository.config.collectAsStateWithLifecycle(null)
    // These are local copies of the stored config. The user edits them freely, and nothing is
    // written back until it is saved.
    val targetState = remember { mutableStateOf(FiscalMode.NORMAL) }
    val nameState = remember { mutableStateOf("") }
    val vatState = remember { mutableStateOf("") }
    val addressState = remember { mutableStateOf("") }
    val identifierState = remember { mutableStateOf("") }
    val confirmedState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }
    val busyState = remember { mutableStateOf(false) }
    var target by targetState
    var name by nameState
    var vat by vatState
    var address by addressState
    var identifier by identifierState
    var confirmed by confirmedState
    var alertMessage by messageState
    var busy by busyState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val appCtx = context.applicationContext
    // The effect re-runs whenever config or integrationAvailable changes and overwrites every
    // local field, so unsaved edits are replaced by a new emission. An unknown requestedMode
    // string falls back to NORMAL. For example, a stored "PHASE_TWO" while integration is off
    // becomes target NORMAL.
    LaunchedEffect(config, integrationAvailable) {
        config?.let { entity ->
            target = FiscalMode.entries.firstOrNull { it.name == entity.requestedMode } ?: FiscalMode.NORMAL
            // المرحلة الثانية تُرجَع للوضع العادي إن لم يكن الربط متاحًا.
            if (target == FiscalMode.PHASE_TWO && !integrationAvailable) target = FiscalMode.NORMAL
            name = entity.sellerName
            vat = entity.vatNumber
            address = entity.address
            identifier = entity.sellerIdentifier
            confirmed = entity.eligibilityConfirmed
        }
    }
    // التعديل متاح فقط ما دام الوضع الحالي والأدنى عاديين.
    val ready = config?.let { it.activeMode == "NORMAL" && it.minimumMode == "NORMAL" } ?: true
    // The width is capped at 680dp. imePadding together with vertical scrolling keeps the lower
    // fields reachable while the keyboard is open.
    Column(
        Modifier.fillMaxHeight().widthIn(max = 680.dp).fillMaxWidth().imePadding()
            .verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(tr("الفوترة الإلكترونية"), style = MaterialTheme.typography.titleLarge)
        val active = config?.activeMode ?: "NORMAL"
        // The activation service comes from the application's container. Its productionLicensed()
        // result controls the production environment option.
        val activation = (appCtx as SmcoPosApplication).container.activation
        // The environment is read once from DeviceEnvironment and then remembered. Both chip
        // handlers write the persistent setting and this state together, so forceProduction
        // recomputes immediately. Any value other than PRODUCTION is treated as simulation.
        var environment by remember { mutableStateOf(DeviceEnvironment.get(context)) }
        val forceProduction = environment == ZatcaEnvironment.PRODUCTION
        // The status label is chosen from the active mode string. Phase two shows a different
        // label for production and for simulation.
        Text(tr("الوضع الحالي: {0}", when {
            active == "PHASE_ONE" -> tr("المرحلة الأولى • فواتير ضريبية مبسطة بQR")
            active == "PHASE_TWO" ->
                if (forceProduction) tr("المرحلة الثانية • ربط فعلي مع الهيئة")
                else tr("المرحلة الثانية • مربوط ببيئة المحاكاة")
            else -> tr("الوضع العادي")
        }), fontWeight = FontWeight.Bold)
        Text(tr("إعداد مستقل عن نسبة الضريبة. الوضع العادي لا يعني الإعفاء من الالتزامات النظامية."))
        Text(
            when {
                // The warning shown in the error colour follows the same mode and environment
                // split as the status line above.
                active == "NORMAL" -> tr("احفظ التجهيز وافحص الجاهزية أولًا. التفعيل نهائي على هذا الجهاز ولا يغيّر الفواتير السابقة.")
                active == "PHASE_TWO" ->
                    if (forceProduction) tr("الربط الفعلي: كل فاتورة بعد التفعيل رسمية باسم رقمك الضريبي. وحدة المحاكاة (إن وجدت) تبقى منفصلة ولا تُستخدم.")
                    else tr("الفواتير توقّع وتُرسل لبيئة المحاكاة للتجربة وليست فواتير نظامية.")
                else -> tr("كل مبيعات هذا الجهاز تصدر فواتير ضريبية مبسطة. لا يمكن الرجوع للوضع العادي.")
            },
            color = MaterialTheme.colorScheme.error,
        )
        // SimulationWipeCard receives the active mode string unchanged.
        SimulationWipeCard(active)
        // The phase two chip is skipped entirely when integration is unavailable. All chips are
        // disabled while not ready or busy.
        listOf(
            FiscalMode.NORMAL to "الوضع العادي",
            FiscalMode.PHASE_ONE to "المرحلة الأولى: الإصدار والحفظ",
            FiscalMode.PHASE_TWO to "المرحلة الثانية: الربط والتكامل",
        ).forEach { (mode, label) ->
            if (mode == FiscalMode.PHASE_TWO && !integrationAvailable) return@forEach
            // Choosing a chip clears alertMessage, so a result from an earlier action is not shown
            // next to a new choice.
            SettingsChoiceChip(
                selected = target == mode,
                onClick = {
                    target = mode
                    alertMessage = null
                },
                enabled = ready && !busy,
                label = { Text(tr(label)) },
            )
        }
        // The environment selector appears only for a phase two target with integration available
        // and editing still allowed. On top of that, the device must either hold the production
        // license or already be set to production. The second case lets an unlicensed device that
        // is set to production still see the selector, switch back to simulation, and read the
        // license warning below.
        if (target == FiscalMode.PHASE_TWO && integrationAvailable && ready &&
            (activation.productionLicensed() || forceProduction)
        ) {
            // اختيار بيئة الربط في المرحلة الثانية؛ الإنتاج يحتاج ترخيص الربط الفعلي.
            Text(tr("بيئة الربط"), fontWeight = FontWeight.Bold)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Simulation can always be chosen while not busy. Production also requires the
                // production license.
                SettingsChoiceChip(
                    selected = !forceProduction,
                    onClick = {
                        DeviceEnvironment.set(context, ZatcaEnvironment.SIMULATION)
                        environment = ZatcaEnvironment.SIMULATION
                    },
                    enabled = !busy,
                    label = { Text(tr("محاكاة (تجربة)")) },
                )
                SettingsChoiceChip(
                    selected = forceProduction,
                    onClick = {
                        DeviceEnvironment.set(context, ZatcaEnvironment.PRODUCTION)
                        environment = ZatcaEnvironment.PRODUCTION
                    },
                    enabled = !busy && activation.productionLicensed(),
                    label = { Text(tr("إنتاج (رسمي)")) },
                )
            }
            if (forceProduction) {
                Text(
                    tr("الربط الفعلي: كل فاتورة بعد التفعيل رسمية باسم رقمك الضريبي. وحدة المحاكاة (إن وجدت) تبقى منفصلة ولا تُستخدم."),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // This appears only when the stored environment is production but the license does not
            // cover it.
            if (forceProduction && !activation.productionLicensed()) {
                Text(
                    tr("الترخيص الحالي لا يشمل الربط الفعلي؛ اطلب من المالك ترخيص «ضريبة • ربط فعلي»."),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        // Seller fields are shown only for a non-normal target. Their state is kept when hidden
        // and is still sent when saving.
        if (target != FiscalMode.NORMAL) {
            Text(tr("المقصود هنا منشأتك التي تُصدر الفاتورة، وليس مورّد المشتريات أو مطوّر البرنامج."))
            // Each free-text field is truncated as it is typed: name to 200 characters, address to
            // 500, identifier to 80.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
                label = { Text(tr("اسم المنشأة (سيظهر على الفاتورة)")) },
            )
            // Only characters that have a decimal digit value are kept, each rewritten as an ASCII
            // digit, and the result is capped at 15 characters. Example: "30-12 ab34" becomes
            // "301234". Arabic-Indic digits such as "٣٠١" become "301".
            OutlinedTextField(
                value = vat,
                onValueChange = { vat = it.mapNotNull { c -> c.digitToIntOrNull()?.toString() }.joinToString("").take(15) },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                label = { Text(tr("الرقم الضريبي VAT (15 رقمًا)")) },
            )
            OutlinedTextField(
                value = address,
                onValueChange = { address = it.take(500) },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
                label = { Text(tr("عنوان المنشأة (اختياري)")) },
            )
            OutlinedTextField(
                value = identifier,
                onValueChange = { identifier = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
                label = { Text(tr("تقدير وليّ الفاتورة المبسطة (اختياري)")) },
            )
            // The checkbox value is sent as eligibilityConfirmed. It is disabled when not ready,
            // like the text fields.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Checkbox(checked = confirmed, onCheckedChange = { confirmed = it }, enabled = ready)
                Text(
                    tr("راجعت أهلية المنشأة والمرحلة المطلوبة منها؛ هذا الإقرار ليس اعتمادًا من الهيئة."),
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Saving writes the seller data and the chosen mode without activating anything; the
        // readiness check lists what the saved data still lacks for the chosen mode.
        SettingsActions {
            SettingsPrimaryButton(
                onClick = {
                    busy = true
                    scope.launch { savePreparation(repository, userId, targetState, nameState, vatState, addressState, identifierState, confirmedState, messageState, busyState) }
                },
                enabled = ready && !busy,
            ) { Text(tr("حفظ التجهيز فقط")) }
            SettingsOutlinedButton(
                onClick = {
                    scope.launch { runCatching { loadReadiness(repository, targetState, messageState) }.onFailure { alertMessage = it.message } }
                },
                enabled = !busy,
            ) { Text(tr("فحص جاهزية البيانات المحفوظة")) }
        }
        // التفعيل زر مستقلّ عن الحفظ، يطلب تأكيدًا لأنه نهائي على هذا الجهاز.
        var showDialog by remember { mutableStateOf(false) }
        // The activation button appears only once the saved requestedMode matches the selected
        // chip, so the choice has to be saved first. Example: saved PHASE_ONE with the PHASE_TWO
        // chip selected hides the button until the user saves again.
        if (ready && target != FiscalMode.NORMAL && config?.requestedMode == target.name) {
            SettingsPrimaryButton(
                onClick = { showDialog = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { PhaseButtonLabel(forceProduction, target) }
        }
        // Confirming closes the dialog before the coroutine starts, so a second tap cannot launch
        // a second activation.
        if (showDialog) {
            ScreenAlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    SettingsPrimaryButton(
                        onClick = {
                            showDialog = false
                            busy = true
                            scope.launch { requestActivation(repository, userId, targetState, messageState, busyState) }
                        },
                    ) { Text(tr("تفعيل نهائي")) }
                },
                modifier = Modifier.widthIn(max = 460.dp),
                dismissButton = { TextButton(onClick = { showDialog = false }) { Text(tr("إلغاء")) } },
                title = { Text(tr("تأكيد التفعيل"), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error) },
                text = { ModeDescription(forceProduction, target) },
            )
        }
        // This single feedback line is shared by saving, the readiness check, activation and
        // onboarding. Each action overwrites the previous message.
        alertMessage?.let { message -> Text(text = message) }
        // The new-unit card appears only when phase two is active and issuance was supplied.
        config?.let { entity ->
            val issuedUnit = issuance
            if (entity.activeMode == "PHASE_TWO" && issuedUnit != null) {
                NewUnitCard(repository, issuedUnit, entity, userId)
            }
        }
        // الترقية من المرحلة الأولى إلى الثانية تُعرَض فقط حين يكون الربط متاحًا.
        if (config?.activeMode == "PHASE_ONE" && integrationAvailable) {
            // The upgrade card appears only from an active phase one, and only while integration
            // is available.
            PhaseTwoUpgradeCard(repository, userId)
        }
        // The renewal card uses the same condition as the new-unit card and is placed after the
        // upgrade card.
        config?.let { entity ->
            val issuedUnit = issuance
            if (entity.activeMode == "PHASE_TWO" && issuedUnit != null) {
                RenewalCard(issuedUnit, entity, repository, userId)
            }
        }
        // The hint pointing to the e-invoicing monitoring screen is shown for either active phase,
        // but only when issuance exists.
        if (config?.activeMode in setOf("PHASE_ONE", "PHASE_TWO") && issuance != null) {
            Text(tr(
                "طابور الإرسال والمعلّقات والمرفوضات والتنبيهات في: المال والتقارير ← متابعة الفوترة الإلكترونية."
            ), style = MaterialTheme.typography.bodySmall)
        }
        // Onboarding (CSR and OTP) opens its own screen whenever integration is available and
        // phase two is targeted; the repository checks the user's access first.
        if (integrationAvailable && target == FiscalMode.PHASE_TWO) {
            SettingsOutlinedButton(
                onClick = { scope.launch { openSimulationOnboarding(repository, userId, context, messageState) } },
                label = { Text(if (forceProduction) tr("تجهيز الربط الفعلي • CSR وOTP") else tr("تجهيز المحاكاة الرسمية • CSR وOTP")) },
            )
        }
    }
}

/**
 * The PHASE_ONE check comes first, so linked only matters for other modes. For example, PHASE_TWO
 * with linked false falls through to the else branch.
 */
@Composable
private fun RowScope.PhaseButtonLabel(linked: Boolean, mode: FiscalMode) { Text(when { mode == FiscalMode.PHASE_ONE -> tr("تفعيل المرحلة الأولى على هذا الجهاز"); linked -> tr("تفعيل المرحلة الثانية • ربط فعلي"); else -> tr("تفعيل المرحلة الثانية • بيئة المحاكاة") }) }

/**
 * The base sentence is always shown. A newline plus a linked-specific or non-linked line is
 * appended only for PHASE_TWO; any other mode appends an empty string.
 */
@Composable
private fun ModeDescription(linked: Boolean, mode: FiscalMode) { Text(tr("بعد التفعيل تصدر كل مبيعات هذا الجهاز فواتير ضريبية مبسطة بQR، ويُغلق تعديل اسم المنشأة والرقم الضريبي ونسبة الضريبة، ولا يمكن الرجوع للوضع العادي.") + if (mode == FiscalMode.PHASE_TWO) "\n" + if (linked) tr("ربط فعلي: من أول فاتورة بعد التفعيل تُرسل كل فاتورة للهيئة وتصبح رسمية ونهائية باسم رقمك الضريبي.") else tr("المرحلة الثانية هنا مربوطة ببيئة المحاكاة: الفواتير توقع وترسل للتجربة وليست فواتير نظامية.") else "") }

@Composable
private fun SimulationWipeCard(activeMode: String) {
    val context = LocalContext.current
    // The same activation object from the application's container goes to both the availability
    // check and the wipe call.
    val activation = (context.applicationContext as SmcoPosApplication).container.activation
    // Returning here makes the card emit nothing, and the remembered state below is only created
    // once the wipe is available.
    if (!SimulationWipe.available(activeMode, activation, context)) return
    var showDialog by remember { mutableStateOf(false) }
    var confirmText by remember { mutableStateOf("") }
    var failure by remember { mutableStateOf<String?>(null) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                tr("حذف بيانات المحاكاة والبدء من جديد"),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                tr(
                    "إذن من المالك لمرة واحدة. يحذف كل بيانات هذا الجهاز " +
                        "(المبيعات والأصناف والمستخدمين وشهادة المحاكاة) ويعيد التطبيق كأنه " +
                        "جديد، ويبقى الترخيص. احفظ «نسخة المنتجات» أولًا إن أردت إعادة الأصناف.",
                ),
            )
            // Clearing confirmText each time the dialog opens forces the user to retype the word
            // rather than reuse an earlier entry.
            SettingsOutlinedButton(
                onClick = {
                    showDialog = true
                    confirmText = ""
                },
                destructive = true,
            ) {
                Text(tr("حذف بيانات المحاكاة"))
            }
            // Keeps showing the last failure's message, since nothing resets it to null; a later
            // failure simply replaces it.
            failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
    if (showDialog) {
        ScreenAlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(tr("تأكيد حذف بيانات المحاكاة")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr(
                            "لا يمكن التراجع. اكتب كلمة «حذف» للتأكيد، " +
                                "ثم يُعاد تشغيل التطبيق.",
                        ),
                    )
                    // take(10) caps input at ten characters. The confirm button compares the
                    // trimmed text with the word, so leading or trailing spaces still enable it.
                    OutlinedTextField(
                        value = confirmText,
                        onValueChange = { confirmText = it.take(10) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = confirmText.trim() == "حذف",
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                    onClick = {
                        runCatching {
                            // activeMode, the true flag and activation are passed through
                            // unchanged. Nothing here closes the dialog or updates local state
                            // when the call succeeds.
                            SimulationWipe.scheduleAndRestart(context, activeMode, true, activation)
                        }.onFailure {
                            // A throwable whose message is null sets failure to null, so the
                            // dialog closes but no error text appears on the card.
                            failure = it.message
                            showDialog = false
                        }
                    },
                ) { Text(tr("حذف وإعادة التشغيل")) }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text(tr("إلغاء")) }
            },
        )
    }
}

/**
 * Shows the retired-unit warning and, only when a new unit is needed, the card that registers this
 * device as a new unit for a typed reason, behind a confirmation dialog.
 */
@Composable
private fun NewUnitCard(
    repository: FiscalModeRepository,
    issuance: FiscalIssuance,
    entity: FiscalConfigEntity,
    userId: String,
) {
    val scope = rememberCoroutineScope()
    // Keyed on `unitId`, so both start from false and an empty list for each unit until the
    // effect below refills them.
    val needsUnit = remember(entity.unitId) { mutableStateOf(false) }
    val pending = remember(entity.unitId) { mutableStateOf<List<FiscalPendingDocument>>(emptyList()) }
    val reason = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    var showConfirm by remember { mutableStateOf(false) }

    // Reruns both queries whenever the unit changes, overwriting the state that `remember` reset
    // for the same key.
    LaunchedEffect(entity.unitId) {
        needsUnit.value = issuance.needsNewUnit(entity)
        pending.value = issuance.retiredUnreported()
    }

    // Warn about retired-device orphans even when no new unit is needed.
    if (pending.value.isNotEmpty()) {
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    tr("فواتير الجهاز السابق غير المبلّغة: {0}", pending.value.size),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    tr("صدرت قبل تغيير الجهاز ولم تُبلَّغ، ولا يمكن إرسالها من هذا الجهاز لأن مفتاح وحدتها بقي في الجهاز السابق. تابعها مع الهيئة عبر وسيلتها الرسمية."),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Lists at most 20 documents, each as "yyyy-MM-dd HH:mm" local time and the first 8
                // characters of the document id.
                pending.value.take(20).forEach { doc ->
                    Text(
                        "• " + java.time.Instant.ofEpochMilli(doc.issuedAtUtc)
                            .atZone(java.time.ZoneId.systemDefault())
                            .toLocalDateTime().toString().replace('T', ' ').take(16) +
                            " • " + doc.documentId.take(8),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }

    // Returning here also suppresses the confirmation dialog, so it can only appear while a new
    // unit is needed.
    if (!needsUnit.value) return

    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(tr("الجهاز الحالي مختلف عن وحدة الفاتورة المسجّلة"), style = MaterialTheme.typography.titleSmall)
            Text(
                tr("لأسباب أمنية سيُنشأ مفتاح جديد لأن الجهاز تغيّر. ستُسجَّل الفواتير الجديدة تحت وحدة مختلفة وفق التعليمات التقنية (لا يُعاد استخدام المفتاح السابق)."),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(reason.value, { reason.value = it.take(300) }, Modifier.fillMaxWidth(), label = { Text(tr("سبب تغيير الجهاز")) })
            SettingsPrimaryButton(onClick = { showConfirm = true }, enabled = reason.value.isNotBlank()) { Text(tr("بدء وحدة جديدة لهذا الجهاز")) }
            message.value?.let { Text(it) }
        }
    }

    if (showConfirm) {
        ScreenAlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text(tr("وحدة جديدة لهذا الجهاز؟")) },
            text = {
                Text(
                    tr("\u062a\u064f\u0633\u062c\u064e\u0651\u0644 وحدة الجهاز السابق أرشيفًا نهائيًا في هذه القاعدة، ولا يمكن التراجع. بعدها افتح «تجهيز ... CSR وOTP» واربط الوحدة الجديدة بـ OTP جديد."),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = {
                SettingsPrimaryButton(onClick = {
                    // The dialog closes before the suspending call, so a second tap cannot start
                    // another attempt from this dialog.
                    showConfirm = false
                    scope.launch { registerNewUnit(issuance, repository, userId, reason, message, needsUnit) }
                }) { Text(tr("تأكيد")) }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text(tr("إلغاء")) } },
        )
    }
}

/**
 * Moves an active phase one to phase two: reserve the phase-two unit, link it (CSR and OTP on the
 * onboarding screen), check readiness, then activate behind a confirmation dialog. Until the unit
 * to link differs from the configured one, a notice shows and activation stays disabled.
 */
@Composable
private fun PhaseTwoUpgradeCard(
    repository: FiscalModeRepository,
    userId: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf<String?>(null) }
    val prepared = remember { mutableStateOf(false) }
    // Ready when the unit to link differs from the configured unit id; any failure counts as not
    // ready.
    LaunchedEffect(Unit) {
        prepared.value = runCatching { repository.unitToLink() != repository.config.first()?.unitId }.getOrDefault(false)
    }
    var dialogOpen by remember { mutableStateOf(false) }
    // Read once per composition instance; it picks the wording of the dialog.
    val environment by remember { mutableStateOf<ZatcaEnvironment>(DeviceEnvironment.get(context)) }
    val isNowProduction = environment == ZatcaEnvironment.PRODUCTION

    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = tr("الانتقال للمرحلة الثانية"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            if (!prepared.value) {
                SectionNotice(
                    text = tr("جهّز الانتقال أولًا لحجز وحدة المرحلة الثانية، ثم اربطها بـ CSR وOTP."),
                    tone = SectionNoticeTone.Warning,
                )
            }
            SettingsActions {
                SettingsOutlinedButton({ scope.launch { preparePhaseTwo(repository, userId, prepared, message) } }) { Text(tr("تجهيز الانتقال للمرحلة الثانية")) }
                if (prepared.value) SettingsOutlinedButton({ scope.launch { openSimulationOnboarding(repository, userId, context, message) } }) { Text(tr("متابعة تجهيز الوحدة")) }
                SettingsOutlinedButton({ scope.launch { runCatching { loadPhaseTwoReadiness(repository, message) }.onFailure { message.value = it.message } } }) { Text(tr("فحص جاهزية الانتقال")) }
                SettingsPrimaryButton(onClick = { dialogOpen = true }, enabled = prepared.value) { Text(tr("تفعيل المرحلة الثانية")) }
            }
            message.value?.let { Text(it) }
        }
    }

    if (dialogOpen) {
        ScreenAlertDialog(
            onDismissRequest = { dialogOpen = false },
            confirmButton = {
                SettingsPrimaryButton(
                    onClick = {
                        dialogOpen = false
                        scope.launch { phaseTwoActivation(repository, userId, message) }
                    },
                ) {
                    Text(tr("تفعيل نهائي"))
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogOpen = false }) {
                    Text(tr("إلغاء"))
                }
            },
            title = { Text(tr("تفعيل المرحلة الثانية؟")) },
            text = {
                Text(
                    if (isNowProduction) {
                        // Both dialog texts warn that the step is final; they differ only in where
                        // signed invoices are sent, production or simulation.
                        tr("من الآن تُوقَّع كل فاتورة وتُرسل للهيئة وهي رسمية ونهائية. فواتير المرحلة " +
                            "الأولى تبقى كما هي. لا رجوع عن هذه الخطوة.")
                    } else {
                        tr("من الآن تُوقَّع كل فاتورة وتُرسل لبيئة المحاكاة للتجربة. فواتير المرحلة " +
                            "الأولى تبقى كما هي. لا رجوع عن هذه الخطوة.")
                    },
                )
            },
        )
    }
}

/** How a SectionNotice is drawn: a warning in the error colour, information in the plain one. */
private enum class SectionNoticeTone { Warning, Info }

/** A short notice line inside a card. */
@Composable
private fun SectionNotice(text: String, tone: SectionNoticeTone) {
    Text(
        text,
        color = if (tone == SectionNoticeTone.Warning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The certificate renewal of a phase-two unit owned by this device. Its flags are read through
 * refresh whenever the unit id changes; it draws nothing until refresh finds the unit here.
 */
@Composable
private fun RenewalCard(
    issuance: FiscalIssuance,
    entity: FiscalConfigEntity,
    repository: FiscalModeRepository,
    userId: String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val shown = remember(entity.unitId) { mutableStateOf(false) }
    val published = remember(entity.unitId) { mutableStateOf(false) }
    val previousEnded = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("NONE") }
    val note = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val queued = remember { mutableStateOf(0) }
    LaunchedEffect(entity.unitId) {
        refresh(issuance, entity, shown, published, previousEnded, status, queued)
    }
    if (!shown.value) return
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        renewalCardContent(userId, published.value, issuance, previousEnded.value, context, queued.value, status.value, note,
            busy.value, message.value.ifBlank { null }) { block ->
            act(scope, busy, repository, userId, message, issuance, entity, shown, published, previousEnded, status, queued, block)
        }
    }
}

private suspend fun refresh(
    issuance: FiscalIssuance,
    entity: FiscalConfigEntity,
    local: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    expired: MutableState<Boolean>,
    stateLabel: MutableState<String>,
    pending: MutableState<Int>,
) {
    local.value = issuance.unitOwnedHere(entity)
    ready.value = issuance.unitReadyHere(entity)
    expired.value = issuance.certificateUnusable()
    stateLabel.value = issuance.renewalState()
    pending.value = issuance.pendingCount()
}

private fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    repository: FiscalModeRepository,
    user: String,
    msg: MutableState<String>,
    issuance: FiscalIssuance,
    entity: FiscalConfigEntity,
    local: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    expired: MutableState<Boolean>,
    stateLabel: MutableState<String>,
    pending: MutableState<Int>,
    block: suspend () -> String,
) {
    busy.value = true
    scope.launch {
        // Any exception, including a refused access check, becomes the message. The tr fallback is
        // used only when the exception carries no message.
        msg.value = runCatching {
            repository.requireDevelopmentAccess(user)
            block()
        }.getOrElse {
            it.message ?: tr("تعذر إكمال الخطوة")
        }
        // Refresh runs after success or failure alike, so busy clears only once the state values
        // are current.
        refresh(issuance, entity, local, ready, expired, stateLabel, pending)
        busy.value = false
    }
}

internal fun renewalOpenLinking(context: Context, user: String) {
    // The activity is named by a string, so renaming that class breaks this call at runtime, not
    // compile time.
    context.startActivity(
        Intent().setClassName(context, "sa.zalmetra.pos.zatca.SimulationOnboardingActivity")
            .putExtra("user", user)
    )
}

/**
 * Picks exactly one branch from the renewal status, certificate expiry and whether renewal is
 * open. The note field writes into a caller-owned MutableState, and each button hands its step to
 * the caller's act, which runs it and shows the text it returns. A progress bar and the last
 * message follow every branch.
 */
@Composable
private fun renewalCardContent(
    userId: String,
    renewalOpen: Boolean,
    issuance: FiscalIssuance,
    certificateEnded: Boolean,
    ctx: Context,
    renewalCount: Int,
    renewalStatus: String,
    note: MutableState<String>,
    busy: Boolean,
    error: String?,
    act: (suspend () -> String) -> Unit,
) {
    var input by note
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("تجديد شهادة وحدة الفوترة"), style = MaterialTheme.typography.titleMedium)
        if (renewalCount > 0) {
            Text(
                tr(
                    "فواتير معلّقة لم يكتمل إبلاغها: {0}. أرسلها قبل التجديد؛ إن تعذر إبلاغها في المهلة بسبب عطل فني فاستخدم خدمة الهيئة الرسمية للإبلاغ عن الأعطال الفنية واحتفظ بما يثبت المحاولات.",
                    renewalCount,
                ),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (renewalStatus == "UNKNOWN") {
            Text(
                tr(
                    "نتيجة طلب التجديد مجهولة (انقطع الاتصال أو توقف التطبيق). قد تكون الهيئة جدّدت وألغت الشهادة السابقة، لذلك الفواتير الضريبية الجديدة متوقفة. تحقق من بوابة فاتورة ثم اختر:",
                ),
                color = MaterialTheme.colorScheme.error,
            )
            OutlinedTextField(input, { input = it.take(300) }, Modifier.fillMaxWidth(), label = { Text(tr("ما وجدته في البوابة")) })
            SettingsOutlinedButton(
                onClick = { act { resolveRenewal(issuance, note) } },
                enabled = !busy && input.trim().length >= 5,
            ) { Text(tr("التجديد لم يتم • متابعة بالشهادة الحالية")) }
            SettingsPrimaryButton(
                onClick = { act { relinkSameUnitAndOpen(issuance, note, ctx, userId) } },
                enabled = !busy && input.trim().length >= 5,
            ) { Text(tr("الشهادة السابقة أُلغيت • إعادة ربط نفس الوحدة")) }
        } else if (renewalStatus == "REJECTED") {
            Text(
                tr("رُفض طلب التجديد السابق؛ الشهادة الحالية لم تتغير."),
                color = MaterialTheme.colorScheme.error,
            )
            val reply = remember(renewalStatus) { issuance.renewalReply() }
            reply.ifBlank { null }?.let {
                Text(tr("رد الهيئة: {0}", it.take(600)), style = MaterialTheme.typography.bodySmall)
            }
            OutlinedTextField(input, { input = it.take(300) }, Modifier.fillMaxWidth(), label = { Text(tr("ملاحظة")) })
            SettingsOutlinedButton(
                onClick = { act { closeRejectedRequest(issuance, note) } },
                enabled = !busy && input.trim().length >= 5,
            ) { Text(tr("إغلاق الطلب المرفوض")) }
        } else if (certificateEnded) {
            Text(
                tr(
                    "انتهت شهادة الوحدة، والشهادة المنتهية لا تصلح لطلب التجديد. أعد ربط نفس الوحدة بـ OTP جديد؛ الوحدة والتسلسل والأرشيف تبقى كما هي.",
                ),
                color = MaterialTheme.colorScheme.error,
            )
            OutlinedTextField(input, { input = it.take(300) }, Modifier.fillMaxWidth(), label = { Text(tr("سبب إعادة الربط")) })
            SettingsPrimaryButton(
                onClick = { act { relinkContinuous(issuance, note, ctx, userId) } },
                enabled = !busy && input.trim().length >= 5,
            ) { Text(tr("إعادة ربط نفس الوحدة")) }
        } else if (renewalOpen) {
            RenewalRequestControls(
                issuance.environment,
                !busy && renewalCount == 0,
            ) { otp -> act { renewCertificateAndClear(issuance, otp) } }
        } else {
            Text(
                tr("ربط الوحدة غير مكتمل على هذا الجهاز؛ أكمله من شاشة التجهيز."),
                style = MaterialTheme.typography.bodySmall,
            )
            SettingsOutlinedButton(
                onClick = { act { openLinkingSteps(ctx, userId) } },
                enabled = !busy,
            ) { Text(tr("متابعة تجهيز الوحدة")) }
        }
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { Text(it) }
    }
}
