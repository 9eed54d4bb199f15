/*
 * Compose pane that walks a saved unit through compliance samples, using the SimulationCompletion
 * engine: it collects a business address, prepares samples, runs the checks, requests the final
 * certificate, or restarts a rejected cycle. The engine's summary object is the only source of the
 * shown progress, and its "state" string decides which fields and buttons appear or are enabled.
 * Every engine call goes through onCompletionDispatcher, which awaits checkAccess, runs the call
 * on the IO dispatcher and then re-reads the summary. The check, final and restart actions are
 * first staged in confirmation and run only after the dialog is confirmed.
 */
package sa.zalmetra.pos.zatca

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.ui.integerKeyboardOptions
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton

/**
 * The caller gets busyChanged(true) before each action and busyChanged(false) after it. onChanged
 * fires after every action, whether it succeeded or threw.
 */
@Composable
fun SimulationCompletionPane(
    engine: SimulationCompletion,
    checkAccess: suspend () -> Unit,
    busyChanged: (Boolean) -> Unit,
    onChanged: () -> Unit
) {
    // This flag only switches button labels and dialog texts. The same engine methods are called
    // in either environment.
    val productionCompletion = engine.environment == ZatcaEnvironment.PRODUCTION
    // The address is read once per engine. The field states below copy it on first composition,
    // and a null address or null part gives an empty field.
    val savedAddress = remember(engine) { engine.address() }
    var street by remember { mutableStateOf(savedAddress?.street.orEmpty()) }
    var district by remember { mutableStateOf(savedAddress?.district.orEmpty()) }
    var city by remember { mutableStateOf(savedAddress?.city.orEmpty()) }
    var building by remember { mutableStateOf(savedAddress?.building.orEmpty()) }
    var postal by remember { mutableStateOf(savedAddress?.postal.orEmpty()) }
    var registration by remember { mutableStateOf(savedAddress?.registration.orEmpty()) }
    // The summary is refreshed only in the dispatcher's finally block, so the screen shows the
    // engine's state after each action, including failed ones.
    var summary by remember { mutableStateOf(engine.summary()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val state = summary.getString("state")
    // canRestart is asked again only when a new summary object is assigned, which happens once per
    // dispatched action.
    val restartAvailable = remember(summary) { engine.canRestart() }

    // busy is set before the coroutine starts, so every button is disabled at once and a second
    // tap cannot queue another action. Only the action runs on IO. The state writes in the
    // coroutine run on the composition scope.
    fun onCompletionDispatcher(action: () -> Unit) {
        keyboard?.hide()
        busy = true
        busyChanged(true)
        scope.launch {
            try {
                // If checkAccess throws, the action is skipped and the thrown message is shown
                // instead.
                checkAccess()
                withContext(Dispatchers.IO) { action() }
                message = "تم حفظ نتيجة الخطوة"
            } catch (error: Exception) {
                // This is the fallback text when the exception carries no message.
                message = error.message ?: "تعذر إكمال الخطوة"
            } finally {
                // Because this is in finally, busy is always cleared and the summary reloaded,
                // even after an error. onChanged is called last, after busy is already false.
                summary = engine.summary()
                busy = false
                busyChanged(false)
                onChanged()
            }
        }
    }

    // Keeps only characters that digitToIntOrNull accepts, joins their values and truncates. For
    // example, "12a3-45" with a max of 4 gives "1234". Arabic-Indic digits such as "١٢٣" become
    // "123", because their integer values are joined.
    fun digits(value: String, maxLength: Int): String = value.mapNotNull(Char::digitToIntOrNull)
        .joinToString("").take(maxLength)

    // Any code that does not start with STANDARD gets the simplified label. For example,
    // "STANDARD_CREDIT" gives standard • credit note, and "SIMPLIFIED" gives simplified • invoice.
    fun sampleName(code: String): String {
        val name = if (code.startsWith("STANDARD")) "قياسية" else "مبسطة"
        val type = when {
            code.endsWith("CREDIT") -> "إشعار دائن"
            code.endsWith("DEBIT") -> "إشعار مدين"
            else -> "فاتورة"
        }
        return "$name • $type"
    }

    // One mapping serves both the overall state and each sample's state. Any other value,
    // including "UNKNOWN", gets the unknown-result label.
    fun stateName(value: String): String = when (value) {
        "NOT_PREPARED" -> "أكمل العنوان ثم جهّز العينات"
        "SAMPLES_READY" -> "العينات محفوظة • استكمل الاختبار"
        "CHECKING", "SENDING" -> "إرسال جارٍ"
        "CHECKS_PASSED" -> "نجحت جميع العينات"
        "UNIT_READY" -> "الوحدة جاهزة"
        "RESTART_REQUIRED" -> "رفض مؤكد • صحح وابدأ دورة جديدة"
        "FINAL_REJECTED" -> "طلب الاعتماد مرفوض"
        "PASS" -> "ناجحة"
        "REJECTED" -> "لم تجتز الاختبار"
        "READY" -> "جاهزة لم تُرسل"
        else -> "نتيجة مجهولة • تحتاج مراجعة"
    }

    HorizontalDivider()
    Text(
        "3 • عينات الامتثال للوحدة المحفوظة",
        style = MaterialTheme.typography.titleMedium
    )
    Text("عينات اختبار فقط، ببيانات منشأتك وعميل تجريبي. لا تسجل مبيعات أو مخزونًا أو ضريبة في قاعدة المحل.")
    Text(
        "هوية CSR مرتبطة بالشهادة ولا تُعدل بعد قبولها. أدخل عنوان المنشأة التفصيلي لتجهيز العينات.",
        style = MaterialTheme.typography.bodySmall
    )

    // The address fields can be edited only before samples are prepared and while idle. Free-text
    // fields are cut to 100 characters.
    OutlinedTextField(
        street,
        { street = it.take(100) },
        Modifier.fillMaxWidth(),
        enabled = !busy && state == "NOT_PREPARED",
        label = { Text("الشارع") }
    )
    OutlinedTextField(
        district,
        { district = it.take(100) },
        Modifier.fillMaxWidth(),
        enabled = !busy && state == "NOT_PREPARED",
        label = { Text("الحي") }
    )
    OutlinedTextField(
        city,
        { city = it.take(100) },
        Modifier.fillMaxWidth(),
        enabled = !busy && state == "NOT_PREPARED",
        label = { Text("المدينة") }
    )
    // Building, postal and registration go through digits with caps of 4, 5 and 10. Only length
    // and digit-only input are enforced here, so shorter or empty values still reach prepare.
    OutlinedTextField(
        building,
        { building = digits(it, 4) },
        Modifier.fillMaxWidth(),
        enabled = !busy && state == "NOT_PREPARED",
        label = { Text("رقم المبنى") },
        singleLine = true,
        keyboardOptions = integerKeyboardOptions()
    )
    OutlinedTextField(
        postal,
        { postal = digits(it, 5) },
        Modifier.fillMaxWidth(),
        enabled = !busy && state == "NOT_PREPARED",
        label = { Text("الرقم البريدي") },
        singleLine = true,
        keyboardOptions = integerKeyboardOptions()
    )
    OutlinedTextField(
        registration,
        { registration = digits(it, 10) },
        Modifier.fillMaxWidth(),
        enabled = !busy && state == "NOT_PREPARED",
        label = { Text("رقم المنشأة الضريبي") },
        singleLine = true,
        keyboardOptions = integerKeyboardOptions()
    )

    // The address is built from the field values at click time, inside the dispatched action.
    if (state == "NOT_PREPARED") {
        ScreenButton(
            onClick = {
                onCompletionDispatcher {
                    engine.prepare(
                        SimulationAddress(street, district, city, building, postal, registration)
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy
        ) { Text("أكمل البيانات وجهّز العينات") }
    }

    // Each sample shows its kind, its state and its HTTP status. optInt gives 0 when "http" is
    // absent, so a sample that was never sent reads "HTTP 0".
    val samples = summary.getJSONArray("samples")
    for (index in 0 until samples.length()) {
        val item = samples.getJSONObject(index)
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(sampleName(item.getString("kind")), style = MaterialTheme.typography.titleSmall)
                Text(stateName(item.getString("state")) + " • HTTP " + item.optInt("http"))
                // Every sample must carry an "issues" array, and each issue must have "code" and
                // "message". Each issue is shown in the error color.
                val issues = item.getJSONArray("issues")
                for (issueIndex in 0 until issues.length()) {
                    val issue = issues.getJSONObject(issueIndex)
                    Text(
                        issue.getString("code") + " • " + issue.getString("message"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }

    // This button only stages "CHECK". runChecks runs only after the dialog is confirmed.
    if (state == "SAMPLES_READY") {
        ScreenButton(
            onClick = { confirmation = "CHECK" },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy
        ) {
            Text(
                if (productionCompletion) "اختبار عينات الامتثال لدى الهيئة • ربط فعلي"
                else "اختبار عينات الامتثال في المحاكاة"
            )
        }
    }

    Text("حالة التجهيز النهائي: " + stateName(state), style = MaterialTheme.typography.titleSmall)
    // The final request is offered again after a final rejection, so it can be retried without a
    // restart.
    if (state in setOf("CHECKS_PASSED", "FINAL_REJECTED")) {
        ScreenButton(
            onClick = { confirmation = "FINAL" },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy
        ) {
            Text(
                if (productionCompletion) "طلب شهادة الإرسال من الهيئة • ربط فعلي"
                else "طلب شهادة الوحدة النهائية للمحاكاة"
            )
        }
    }
    // Restart is shown when the engine allows it, whatever the current state string is.
    if (restartAvailable) {
        OutlinedButton(
            onClick = { confirmation = "RESTART" },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy
        ) {
            Text(
                if (productionCompletion) "تصحيح البيانات وبدء دورة ربط جديدة"
                else "تصحيح البيانات وبدء دورة محاكاة جديدة"
            )
        }
    }
    // These are the summary-level issues, kept apart from each sample's own issues above.
    val issues = summary.getJSONArray("issues")
    for (index in 0 until issues.length()) {
        val issue = issues.getJSONObject(index)
        Text(
            issue.getString("code") + " • " + issue.getString("message"),
            color = MaterialTheme.colorScheme.error
        )
    }
    if (state == "UNIT_READY") {
        Text(
            if (productionCompletion)
                "شهادة الإرسال الفعلية محفوظة. راجع الوحدة في بوابة فاتورة. إصدار فواتير المبيعات يحتاج تفعيل المرحلة الثانية بخطوة مستقلة."
            else
                "شهادة الوحدة النهائية للمحاكاة محفوظة. راجع قائمة الأجهزة داخل بوابة المحاكاة. لا يعني ذلك اعتماد الإصدار الفعلي أو التشغيل الإنتاجي.",
            color = MaterialTheme.colorScheme.primary
        )
    }
    // Because stateName has no "UNKNOWN" branch, the status line shows the generic unknown label,
    // and this warning adds the instruction not to resend.
    if (state == "UNKNOWN") {
        Text(
            "النتيجة مجهولة: لا تعاود طلب شهادة أو إرسال العينة. صدّر تقرير الحالة للدعم دون مسح البيانات.",
            color = MaterialTheme.colorScheme.error
        )
    }
    if (message.isNotBlank()) Text(message)
    // The bar shows for the whole dispatched action, including checkAccess.
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())

    // confirmation is empty when no dialog is open, or one of "CHECK", "FINAL" or "RESTART".
    if (confirmation.isNotBlank()) {
        ScreenAlertDialog(
            onDismissRequest = { confirmation = "" },
            confirmButton = {
                ScreenButton(onClick = {
                    val action = confirmation
                    confirmation = ""
                    onCompletionDispatcher {
                        // action is copied before confirmation is cleared, so the dialog closes at
                        // once while the lambda keeps the chosen action. Every value other than
                        // FINAL or RESTART runs the checks.
                        when (action) {
                            "FINAL" -> engine.requestFinal()
                            "RESTART" -> engine.restartRejected()
                            else -> engine.runChecks()
                        }
                    }
                }) { Text("تأكيد") }
            },
            modifier = Modifier.widthIn(max = 440.dp),
            dismissButton = {
                TextButton(onClick = { confirmation = "" }) { Text("إلغاء") }
            },
            title = {
                Text(
                    when {
                        // The restart title takes priority over the environment title.
                        confirmation == "RESTART" -> "بدء دورة جديدة؟"
                        productionCompletion -> "ربط فعلي مع الهيئة"
                        else -> "محاكاة فقط • لا إنتاج"
                    }
                )
            },
            text = {
                Text(
                    when {
                        // The restart and final texts are split by environment. The last two
                        // branches cover the check action.
                        confirmation == "RESTART" && productionCompletion ->
                            "ستُحفظ الدورة السابقة مشفرة وتُنشأ هوية CSR جديدة لنفس الوحدة في البيئة الفعلية. ستحتاج OTP جديدًا من بوابة فاتورة. لا تُحذف الفواتير."
                        confirmation == "RESTART" ->
                            "ستحفظ الدورة السابقة مشفرة، وتُنشأ هوية CSR جديدة لنفس الجهاز. بعد تصحيح البيانات تحتاج OTP جديدًا من المحاكاة. لا تُحذف الفواتير."
                        confirmation == "FINAL" && productionCompletion ->
                            "سيُرسل طلب شهادة الإرسال إلى بيئة الهيئة الفعلية باستخدام شهادة الامتثال المحفوظة. لا يُفعّل إصدار فواتير المبيعات بهذه الخطوة."
                        confirmation == "FINAL" ->
                            "سيُطلب اعتماد الوحدة داخل المحاكاة باستخدام شهادة الامتثال المحفوظة. لن تُفعّل الفوترة الإنتاجية."
                        productionCompletion ->
                            "ستُرسل عينات الامتثال الموقّعة إلى بيئة الهيئة الفعلية ببيانات منشأتك. هذه عينات امتثال دون مبيعات أو أثر مالي محلي."
                        else -> "ستُرسل عينات الاختبار الموقّعة فقط إلى بيئة المحاكاة الرسمية، دون فواتير العملاء أو أثر مالي."
                    }
                )
            }
        )
    }
}
