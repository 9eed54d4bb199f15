/*
 * Renders the e-invoicing settings pane. It reads license, integration and config flows from the
 * repository and copies the stored config into local editable state. From there the user picks a
 * target mode, fills in seller details and saves them through submit, goes back with reset, or
 * makes the final switch with activate behind a confirmation dialog. Editing is allowed only while
 * both the active and minimum modes are still NORMAL. A shared busy flag blocks repeated actions
 * while a call runs, and a single alertMessage line shows the result of whichever action ran last.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.FiscalMode
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.pos.zatca.ZatcaEnvironment
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

/**
 * userId is sent as the actor on every submit, activate and onboarding call. When issuance is
 * null, the new-unit card, the renewal card and the queue hint are all hidden, even in phase two.
 */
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
    // written back until submit is pressed.
    var target by remember { mutableStateOf(FiscalMode.NORMAL) }
    var name by remember { mutableStateOf("") }
    var vat by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var identifier by remember { mutableStateOf("") }
    var confirmed by remember { mutableStateOf(false) }
    var alertMessage by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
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
        // and is still sent on submit.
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
        // The form contents are not checked here. Validation happens in repository.submit, and its
        // failure message is shown in alertMessage.
        val canSubmit = ready && !busy
        SettingsPrimaryButton(
            onClick = {
                scope.launch {
                    // busy disables the chips and buttons until the result has been handled.
                    busy = true
                    val request = FiscalRequest(
                        mode = target,
                        sellerName = name,
                        vatNumber = vat,
                        address = address,
                        sellerIdentifier = identifier,
                        eligibilityConfirmed = confirmed,
                        actorId = userId,
                    )
                    // On success, localFiscalAlert builds the message from the returned entity and
                    // the mode that was sent. On failure, the exception message is shown, or a
                    // generic fallback when it is null.
                    repository.submit(request).fold(
                        onSuccess = { entity -> alertMessage = localFiscalAlert(entity, request.mode) },
                        onFailure = { error -> alertMessage = error.message ?: tr("تعذر تنفيذ الطلب. راجع البيانات واتصال الإنترنت.") },
                    )
                    busy = false
                }
            },
            enabled = canSubmit,
            label = { Text(tr("حفظ والتحقق من الجاهزية")) },
        )
        if (target != FiscalMode.NORMAL) {
            // Reset appears for any non-normal target, regardless of ready, and does not set busy.
            // On success only the local target returns to NORMAL; the other fields keep their
            // values.
            SettingsOutlinedButton(
                onClick = {
                    scope.launch {
                        repository.reset().fold(
                            onSuccess = {
                                target = FiscalMode.NORMAL
                                alertMessage = tr("عُدت إلى الوضع العادي. النموذج بقي محفوظًا ويمكنك إرساله في أي وقت يناسبك.")
                            },
                            onFailure = { error -> alertMessage = error.message ?: tr("تعذر إلغاء التفعيل.") },
                        )
                    }
                },
                enabled = !busy,
                label = { Text(tr("العودة إلى الوضع العادي قبل التفعيل")) },
            )
        }
        // التفعيل زر مستقلّ عن الحفظ، يطلب تأكيدًا لأنه نهائي على هذا الجهاز.
        var showDialog by remember { mutableStateOf(false) }
        // The activation button appears only once the saved requestedMode matches the selected
        // chip, so the choice has to be saved first. Example: saved PHASE_ONE with the PHASE_TWO
        // chip selected hides the button until the user submits again.
        if (ready && target != FiscalMode.NORMAL && config?.requestedMode == target.name) {
            SettingsPrimaryButton(
                onClick = { showDialog = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = {
                    Text(if (forceProduction) tr("تفعيل الإنتاج الرسمي") else tr("تفعيل المحاكاة"))
                },
            )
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
                            scope.launch {
                                busy = true
                                // Only the mode and actor are set; the other fields take
                                // FiscalRequest's defaults. target is read when confirm is tapped,
                                // not when the dialog opened.
                                val act = FiscalRequest(target, actorId = userId)
                                repository.activate(act).fold(
                                    onSuccess = { entity -> alertMessage = localFiscalAlert(entity, target) },
                                    onFailure = { error ->
                                        alertMessage = tr("لم يُفعَّل الوضع: {0}")
                                            .replace("{0}", error.message ?: tr("تعذر الاتصال"))
                                    },
                                )
                                busy = false
                            }
                        },
                        label = { Text(tr("تنفيذ التفعيل")) },
                    )
                },
                modifier = Modifier.widthIn(max = 460.dp),
                dismissButton = { TextButton(onClick = { showDialog = false }, content = { Text(tr("إلغاء")) }) },
                title = {
                    Text(
                        tr("تنبيه مهم"),
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.error,
                    )
                },
                text = {
                    Column {
                        // The dialog text states that activation is final on this device and
                        // cannot be undone. The last line changes with the environment.
                        Text(tr("سيتم إلغاء الوضع العادي نهائيًا على هذا الجهاز، ولا تمكن العودة إليه لاحقًا."))
                        Text(tr("في المرحلة الثانية يعتمد الإصدار على الشهادة الإنتاجية التي أصدرتها الهيئة، ولا تستطيع الهيئة بداية إعادة تحويل الفواتير أو تحويل البيئة."))
                        Text(tr("الفواتير الورقية والمعاملات القديمة لا تدخل ضمن النظام."))
                        Text(
                            if (forceProduction)
                                tr("سيُصدر الصندوق فواتير تقترب من استدعاء الهيئة الإنتاجية الرسمية، وسيُسأل عن الرخصة عند أول استدعاء.")
                            else
                                tr("سيُصدر الصندوق فواتير تقترب من استدعاء الهيئة ببيئة المحاكاة للتجربة، وسيُسأل عن الرخصة عند أول استدعاء.")
                        )
                    }
                },
            )
        }
        // This single feedback line is shared by submit, reset, activate and onboarding. Each
        // action overwrites the previous message.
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
        // Onboarding preparation is offered whenever integration is available and phase two is
        // targeted. It does not require ready and does not set busy.
        if (integrationAvailable && target == FiscalMode.PHASE_TWO) {
            SettingsOutlinedButton(
                onClick = {
                    scope.launch {
                        // On success the message includes the OTP returned in prep, followed by a
                        // checklist built for the current environment.
                        repository.prepareOnboarding(userId).fold(
                            onSuccess = { prep ->
                                alertMessage = buildString {
                                    append(tr("تم إنشاء CSR وردّ شهادة الاختبار. OTP= {0}")
                                        .replace("{0}", prep.otp))
                                    append("\n")
                                    append(tr("التالي: أرسل هذا الطلب إلى بوابة مسجّل SMCO بحالة pending، ثم فعّل التكامل بالتوليف الناتج."))
                                    // The environment is read again from DeviceEnvironment at the
                                    // moment of success, not from the remembered state. For each
                                    // checklist stage the message adds the stage name, a heading,
                                    // its primary test-case text from resources, and the
                                    // credit-note text when the stage has one.
                                    DeviceEnvironment.get(context).checklistStages.forEach { stage ->
                                        append("\n"); append("• ").append(stage); append("\n")
                                        append(tr("الأمثلة القياسية:")); append(" \n")
                                        append(context.getString(stage.primaryTestCases))
                                        stage.creditNoteTestCases?.let { append("\n").append(context.getString(it)) }
                                    }
                                }
                            },
                            onFailure = { error ->
                                alertMessage = tr("تعذر إعداد التسجيل: {0}")
                                    .replace("{0}", error.message ?: tr("تعذر الاتصال بالتكامل"))
                            },
                        )
                    }
                },
                label = { Text(if (forceProduction) tr("تجهيز الربط الفعلي • CSR وOTP") else tr("تجهيز المحاكاة الرسمية • CSR وOTP")) },
            )
        }
    }
}
