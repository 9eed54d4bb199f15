/*
 * The onboarding screen of a fiscal unit: 1 the unit profile and its CSR, 2 the OTP that brings the
 * compliance certificate, 3 the compliance samples and the unit certificate (SimulationCompletionPane),
 * 4 moving the linked unit's data to the company page, saving the phase-two preparation and
 * activating it. Every action checks access first and runs through the helpers beside it
 * (checkAccessAndPrepare, runCertificateRequest, runLinkAndReport, runSyncAndReport,
 * runActivation); status reports are exported to a file the user picks. exportDetailedDiagnostic
 * writes the engine's detailed diagnostic to a user-chosen content URI as UTF-8 JSON indented by
 * two spaces, and reports the outcome through the message state.
 */
package sa.zalmetra.pos.zatca

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.ui.integerKeyboardOptions
import sa.zalmetra.shared.ScreenButton

/**
 * Every step reads and writes the state held below, and every action goes through run, which marks
 * the pane busy before launching a helper. The enabled checks on each control follow the
 * onboarding state string: "NOT_STARTED" and "CSR_READY" allow editing the profile, "CSR_READY"
 * allows the OTP, and "COMPLIANCE_CSID_RECEIVED" opens the completion pane. Callbacks passed as
 * null disable the matching step-four buttons instead of hiding them.
 */
@Composable
fun SimulationOnboardingPane(
    initial: FiscalConfigEntity,
    onboarding: SimulationOnboarding,
    initialProfile: SimulationProfile?,
    awaitableExchangePane: (@Composable ((Boolean) -> Unit) -> Unit)?,
    onBack: () -> Unit,
    syncCompany: (suspend () -> Unit)?,
    checkAccess: suspend () -> Unit,
    beginAwaitableOnboarding: (suspend (Boolean) -> List<String>)?,
    requestPhaseTwo: (suspend () -> Unit)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Chooses the title text and is passed to runCertificateRequest.
    val production = onboarding.environment == ZatcaEnvironment.PRODUCTION
    // The form starts from the saved profile, else from the fiscal configuration.
    val common = remember { mutableStateOf(initialProfile?.commonName ?: "POS-1") }
    // Each saved profile field wins over the fiscal configuration; branch and industry have no
    // configuration value, so they start empty without a profile.
    val name = remember { mutableStateOf(initialProfile?.legalName ?: initial.sellerName) }
    val vat = remember { mutableStateOf(initialProfile?.vat ?: initial.vatNumber) }
    val branch = remember { mutableStateOf(initialProfile?.branch.orEmpty()) }
    val location = remember { mutableStateOf(initialProfile?.location ?: initial.address) }
    val industry = remember { mutableStateOf(initialProfile?.industry.orEmpty()) }
    // Without a profile the invoice type starts at "1100", the first chip below.
    val type = remember { mutableStateOf(initialProfile?.invoiceType ?: "1100") }
    val otp = remember { mutableStateOf("") }
    // Read once when the pane enters composition; later changes come only from the helpers that
    // receive this state.
    val state = remember { mutableStateOf(onboarding.state()) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val issues = remember { mutableStateOf(JSONArray()) }
    // Keyed on state.value, so completion is fetched again each time the state changes, and it is
    // null in every state but "COMPLIANCE_CSID_RECEIVED".
    val completion = remember(state.value) { if (state.value == "COMPLIANCE_CSID_RECEIVED") onboarding.completion() else null }
    // Computed once from the first completion. A null completion gives false. After that, only the
    // completion pane's callback updates it.
    val unitReady = remember { mutableStateOf(completion?.state() == "UNIT_READY") }
    // Once true, the eligibility checkbox, the link button and the activation button stay
    // disabled.
    val activated = remember { mutableStateOf(initial.activeMode == "PHASE_TWO") }
    val eligible = remember { mutableStateOf(initial.eligibilityConfirmed) }
    // Messages from the link or sync step. The activation button is enabled only while this list
    // is empty.
    val linkResult = remember { mutableStateOf(emptyList<String>()) }
    // CreateDocument hands back a null uri when the user cancels, and then nothing is exported.
    val statusReport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { exportStatusReport(checkAccess, context, uri, onboarding, message) }
    }
    val detailedReport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { exportDetailedDiagnostic(context, uri, onboarding, message, checkAccess) }
    }
    // Issues are reloaded whenever the state changes. runCatching keeps an exception from
    // loadRequestIssues from escaping the effect.
    LaunchedEffect(state.value) { runCatching { loadRequestIssues(onboarding, issues) } }

    // busy is set before the launch, so the next recomposition disables the controls. run does not
    // clear busy itself; each helper called through it is given busy. The launched action belongs
    // to the pane's composition scope.
    fun run(action: suspend () -> Unit) {
        busy.value = true
        scope.launch { action() }
    }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("رجوع") }
            Text(if (production) "ربط وحدة الفوترة • الربط الفعلي" else "ربط وحدة الفوترة • المحاكاة", style = MaterialTheme.typography.titleLarge)
        }
        Text("معرف الوحدة: ${initial.unitId}", style = MaterialTheme.typography.bodySmall)
        // An empty or blank message shows nothing.
        if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.primary)

        Text("1 • بيانات الوحدة وطلب الشهادة", style = MaterialTheme.typography.titleMedium)
        // Fields and chips lock while busy and once the state has moved past "CSR_READY".
        val editable = !busy.value && state.value in setOf("NOT_STARTED", "CSR_READY")
        // Every pair binds one state to its label. Input longer than 200 characters is cut to its
        // first 200.
        listOf(
            common to "اسم الوحدة", name to "اسم المنشأة القانوني", vat to "الرقم الضريبي",
            branch to "الفرع", location to "العنوان", industry to "النشاط",
        ).forEach { (field, label) ->
            OutlinedTextField(field.value, { field.value = it.take(200) }, Modifier.fillMaxWidth(), enabled = editable,
                label = { Text(label) }, singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only one chip shows as selected, the one whose code equals type.value. Tapping a
            // chip replaces the code.
            listOf("1100" to "قياسية ومبسطة", "0100" to "مبسطة", "1000" to "قياسية").forEach { (code, label) ->
                FilterChip(type.value == code, { type.value = code }, { Text(label) }, enabled = editable)
            }
        }
        ScreenButton(
            onClick = { run { checkAccessAndPrepare(checkAccess, onboarding, initial, common, name, vat, branch, location, industry, type, state, message, busy) } },
            modifier = Modifier.fillMaxWidth(), enabled = editable,
        ) { Text("جهّز CSR على هذا الجهاز") }

        Text("2 • شهادة الامتثال", style = MaterialTheme.typography.titleMedium)
        // Non-digits are dropped and the result is cut to six characters. For example, pasting
        // "12-34 567" leaves "123456".
        OutlinedTextField(otp.value, { value -> otp.value = value.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(),
            enabled = !busy.value && state.value == "CSR_READY", label = { Text("OTP من بوابة فاتورة") },
            singleLine = true, keyboardOptions = integerKeyboardOptions())
        // The code is copied to a char array and the field is cleared before the request starts,
        // so the field no longer holds the OTP while the request runs. The button needs exactly
        // six digits.
        ScreenButton(
            onClick = {
                val chars = otp.value.toCharArray()
                otp.value = ""
                run { runCertificateRequest(checkAccess, production, chars, onboarding, message, state, busy) }
            },
            modifier = Modifier.fillMaxWidth(), enabled = !busy.value && state.value == "CSR_READY" && otp.value.length == 6,
        ) { Text("اطلب شهادة الامتثال") }
        // Each entry shows as "code • message". A missing key reads as an empty string under
        // optString.
        for (index in 0 until issues.value.length()) {
            val issue = issues.value.getJSONObject(index)
            Text(issue.optString("code") + " • " + issue.optString("message"), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }

        if (completion != null) {
            // The completion pane can toggle busy. After its callback, unitReady is read again
            // from the completion's state.
            SimulationCompletionPane(completion, checkAccess, { busy.value = it }) {
                unitReady.value = completion.state() == "UNIT_READY"
            }
        }
        // The optional exchange pane also gets a way to toggle busy.
        awaitableExchangePane?.invoke { busy.value = it }

        // Step four appears only after the unit is ready.
        if (unitReady.value) {
            HorizontalDivider()
            Text("4 • نقل بيانات الوحدة والتفعيل", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(eligible.value, { eligible.value = it }, enabled = !busy.value && !activated.value)
                Text("راجعت أهلية المنشأة ومرحلتها النظامية")
            }
            // Enabled only when a beginAwaitableOnboarding callback exists. The eligibility flag
            // and linkResult go to the helper.
            ScreenButton(
                onClick = { run { runLinkAndReport(unitReady, activated, busy, eligible, linkResult, message, beginAwaitableOnboarding, checkAccess) } },
                modifier = Modifier.fillMaxWidth(), enabled = !busy.value && !activated.value && beginAwaitableOnboarding != null,
            ) { Text("انقل بيانات الوحدة وجهّز المرحلة الثانية") }
            // Enabled when either callback exists, so syncing works even without
            // beginAwaitableOnboarding.
            OutlinedButton(
                onClick = { run { runSyncAndReport(checkAccess, beginAwaitableOnboarding, syncCompany, eligible, linkResult, message, busy) } },
                modifier = Modifier.fillMaxWidth(), enabled = !busy.value && (beginAwaitableOnboarding != null || syncCompany != null),
            ) { Text("حدّث بيانات المنشأة") }
            linkResult.value.forEach { Text("• $it", color = MaterialTheme.colorScheme.error) }
            // Activation waits for a requestPhaseTwo callback and an empty linkResult, and stops
            // being offered once activated.
            ScreenButton(
                onClick = { run { runActivation(checkAccess, requestPhaseTwo, activated, message, busy) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && !activated.value && requestPhaseTwo != null && linkResult.value.isEmpty(),
            ) { Text("فعّل المرحلة الثانية") }
        }

        HorizontalDivider()
        // The name given is only the suggested file name; the user picks the final document in the
        // system picker.
        OutlinedButton(onClick = { statusReport.launch("zatca-status.json") }, Modifier.fillMaxWidth(), enabled = !busy.value) {
            Text("صدّر تقرير حالة الربط")
        }
        OutlinedButton(onClick = { detailedReport.launch("zatca-diagnostic.json") }, Modifier.fillMaxWidth(), enabled = !busy.value) {
            Text("صدّر تشخيصًا تفصيليًا للإدارة")
        }
    }
}

private suspend fun exportDetailedDiagnostic(context: Context, uri: Uri, engine: SimulationOnboarding, message: MutableState<String>, checkAccess: suspend () -> Unit) {
    try {
        // checkAccess runs first, so if it throws, nothing is written and the failure message is
        // shown; a null stream from openOutputStream also lands there.
        checkAccess()
        // The stream is opened and written on the IO dispatcher, off the main thread.
        withContext(Dispatchers.IO) {
            // use closes the stream even when the write throws, and the exception then reaches the
            // catch below.
            context.contentResolver.openOutputStream(uri)!!.use {
                it.write(engine.detailedDiagnostic().toString(2).toByteArray(Charsets.UTF_8))
            }
        }
        // This text is set only after use has closed the stream, so a failure in writing or
        // closing shows the failure text instead.
        message.value = "حُفظ تشخيص تفصيلي للإدارة: شهادة عامة وCSR وعينات، دون المفتاح الخاص أو أسرار الاتصال"
    } catch (_: Exception) { message.value = "تعذر تصدير التشخيص التفصيلي" }
}
