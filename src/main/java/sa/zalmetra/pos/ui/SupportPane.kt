/*
 * Renders a scrollable support settings pane with three parts: a help section with a support
 * web-request button and the first entry of `pages`, a collapsible info section with the other
 * pages, and a diagnostics section shown only to admins. Local Compose state drives all of it.
 * `expanded` names at most one open section, `busy` blocks diagnostics controls while a coroutine
 * runs, and `status` holds the latest message shown at the bottom. Diagnostics changes go through
 * the application container's fiscalDiagnostics object, and its enabled flag is read back after
 * each change so the UI shows the stored state.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.shared.tr

@Composable
fun SupportPane(userId: String, isAdmin: Boolean) {
    val context = LocalContext.current
    // The cast needs the application class to be SmcoPosApplication; any other application class
    // makes it throw during composition.
    val diagnostics = (context.applicationContext as SmcoPosApplication).container.fiscalDiagnostics
    // Coroutines started from this scope are cancelled when the pane leaves composition, so a
    // configure or send call still running at that point is stopped.
    val scope = rememberCoroutineScope()
    // Seeded once from diagnostics.enabled on first composition; after that it changes only when
    // configure completes in the checkbox handler.
    var enabled by remember { mutableStateOf(diagnostics.enabled) }
    var busy by remember { mutableStateOf(false) }
    var includeDevice by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // Holds "info", "diagnostics" or null, so opening one collapsible section closes the other;
    // the help section takes no expanded value here.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Appends the given path to a fixed base and opens it in a browser; any failure to start the
    // activity, such as having no browser, becomes a status message instead of a crash.
    fun openPage(path: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example$path")))
        } catch (_: Throwable) {
            status = tr("تعذر فتح المتصفح؛ تحقق من وجود متصفح على الجهاز")
        }
    }
    // Order matters: the first pair is shown in the help section through take(1), and the
    // remaining three go to the info section through drop(1).
    val pages = listOf(
        tr("التعليمات والأسئلة الشائعة") to "/help",
        tr("مميزات أنظمة SMCO") to "/features",
        tr("الشروط والأحكام وسياسة الاستخدام") to "/terms",
        tr("سياسة الخصوصية") to "/privacy"
    )
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SettingsContentSection(
            id = "support-help",
            title = tr("المساعدة والتواصل"),
            icon = Icons.Outlined.SupportAgent
        ) {
            Text(tr("دعم SMCO • {0}", "0500000000"))
            Text(tr("لا ترسل كلمة المرور أو مفاتيح التفعيل أو أسرار الهيئة في طلب الدعم."), style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.Top) {
                // Read only when the support button is clicked and never persisted, so it resets
                // to unticked whenever the pane is recomposed from scratch.
                Checkbox(checked = includeDevice, onCheckedChange = { includeDevice = it })
                Text(
                    tr("إرفاق معرّف الجهاز وطرازه وإصدارات التطبيق وAndroid لطلب الدعم"),
                    modifier = Modifier.weight(1f)
                )
            }
            SettingsActions {
                SettingsPrimaryButton(
                    onClick = {
                        val url = Uri.parse("https://vendor.example/support").buildUpon().apply {
                            // Device details are appended only when the box is ticked; otherwise
                            // the bare support page opens. Android release is cut to 40 characters
                            // and "manufacturer model" to 100, so a 120-character model string is
                            // sent as its first 100 characters.
                            if (includeDevice) {
                                appendQueryParameter(
                                    "device",
                                    (context.applicationContext as SmcoPosApplication).container.activation.request
                                )
                                    .appendQueryParameter("version", "1.2.62")
                                    .appendQueryParameter("android", Build.VERSION.RELEASE.take(40))
                                    .appendQueryParameter(
                                        "model",
                                        "${Build.MANUFACTURER} ${Build.MODEL}".take(100)
                                    )
                            }
                        }.build().toString()
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: Throwable) {
                            status = tr("تعذر فتح المتصفح؛ تحقق من وجود متصفح على الجهاز")
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text(tr("طلب دعم عبر الموقع")) }
                // take(1) keeps only the first page from the list above.
                pages.take(1).forEach { (label, path) ->
                    SettingsOutlinedButton(
                        onClick = { openPage(path) },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text(label) }
                }
            }
        }

        SettingsContentSection(
            id = "support-info",
            title = tr("معلومات التطبيق والسياسات"),
            icon = Icons.Outlined.Info,
            subtitle = "Acme 1.2.62 • Android ${Build.VERSION.RELEASE}",
            expanded = expanded == "info",
            onToggle = { expanded = if (expanded == "info") null else "info" }
        ) {
            SettingsActions {
                // drop(1) skips the page already shown in the help section and lists the rest.
                pages.drop(1).forEach { (label, path) ->
                    SettingsOutlinedButton(
                        onClick = { openPage(path) },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text(label) }
                }
            }
        }

        Text(
            tr("الروابط تحتاج الإنترنت؛ البيع والتفعيل المحلي لا يعتمدان على الموقع."),
            style = MaterialTheme.typography.bodySmall
        )

        // Non-admins never see the diagnostics section, so configure and sendNow are reachable
        // only when isAdmin is true.
        if (isAdmin) {
            SettingsContentSection(
                id = "support-diagnostics",
                title = tr("تشخيص الفوترة للمسؤول"),
                icon = Icons.Outlined.HealthAndSafety,
                subtitle = if (enabled) tr("إرسال التشخيص مفعّل بموافقتك") else tr("إرسال التشخيص غير مفعّل"),
                expanded = expanded == "diagnostics",
                onToggle = { expanded = if (expanded == "diagnostics") null else "diagnostics" }
            ) {
                Text(
                    tr("بموافقتك نرسل اسم المنشأة ومعرّف الجهاز وطرازه والإصدارات، وأعداد المعلّق والمرفوض والمجهول ورموز الأخطاء فقط. لا نرسل الفواتير أو XML أو المبالغ أو بيانات العملاء أو الأسرار. هذه متابعة للدعم وليست إبلاغًا للهيئة."),
                    style = MaterialTheme.typography.bodySmall
                )
                Row(verticalAlignment = Alignment.Top) {
                    // busy is checked both through the enabled flag and inside the callback, so a
                    // second tap that arrives before recomposition disables the box still starts
                    // no second coroutine; `it` is the requested new value.
                    Checkbox(enabled = !busy, checked = enabled, onCheckedChange = {
                        if (!busy) {
                            busy = true
                            scope.launch {
                                try {
                                    diagnostics.configure(userId, it)
                                    // Reads the flag back instead of using `it`, so the checkbox
                                    // follows whatever configure actually stored.
                                    enabled = diagnostics.enabled
                                    status = tr(
                                        if (it) {
                                            "تم تفعيل إرسال التشخيص بموافقتك"
                                        } else {
                                            "تم إيقاف التشخيص وحذف البلاغات المحلية غير المرسلة"
                                        }
                                    )
                                } catch (_: Exception) {
                                    // On failure, enabled keeps its previous value, so the
                                    // checkbox returns to the state it had before the tap.
                                    status = tr("تعذر حفظ الإعداد")
                                } finally {
                                    // Runs whether configure succeeded or threw, so the controls
                                    // always unlock afterwards.
                                    busy = false
                                }
                            }
                        }
                    })
                    Text(tr("أوافق على إرسال التشخيص المختصر تلقائيًا عند توفر الإنترنت"), modifier = Modifier.weight(1f))
                }
                // Usable only while consent is on and no other diagnostics call is running.
                SettingsOutlinedButton(
                    enabled = enabled && !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                // The string returned by sendNow is passed through tr, so it is
                                // treated like the fixed messages elsewhere in this pane.
                                status = tr(diagnostics.sendNow(userId))
                            } catch (_: Exception) {
                                status = tr("تعذر إرسال التشخيص؛ البيع لا يتأثر")
                            } finally {
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(tr("إرسال التشخيص الآن"))
                }
                Text(
                    tr("إيقاف الموافقة يوقف الإرسال القادم؛ لا يحذف التقارير التي وصلت للدعم. عند انقطاع الاتصال تبقى آخر الحالات في طابور محدود."),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Blank status hides the line. Every message, including success messages from the
        // diagnostics actions, is drawn in the error colour, and each new message replaces the
        // previous one.
        if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.error)
    }
}
