/*
 * Shows license status and e-invoicing alerts as full-width strips with dialogs. LicenseNoticeBar
 * polls ActivationManager once a minute for the license notice and a device-clock check. It keeps
 * both in remembered state and derives from them a grace-period strip, a clock warning, a one-time
 * expiry dialog and a grace-details dialog. Acknowledged expiry milestones are stored in a private
 * SharedPreferences file, so they survive restarts. FiscalAlertBanner collects a Flow of alerts,
 * drops INFO ones and shows a colored summary that opens a scrollable list.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import sa.zalmetra.pos.data.FiscalAlertEntity
import sa.zalmetra.pos.licensing.ActivationManager
import sa.zalmetra.pos.licensing.LicenseNotice
import sa.zalmetra.pos.licensing.LicenseStage
import sa.zalmetra.shared.DistributionUpdates
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

/**
 * شريط إشعارات الترخيص:
 *
 * - **GRACE**: شريط أحمر بعدّاد أيام مهلة السماح، والنقر عليه يفتح التفاصيل.
 * - EXPIRING: تنبيه يظهر مرة واحدة لكل مرحلة إنذار.
 * - تحذير إذا بدت ساعة الجهاز متأخرة.
 *
 * تُحدَّث الحالة كل دقيقة.
 */
@Composable
fun LicenseNoticeBar(activation: ActivationManager) {
    // بيانات الدعم تظهر فقط حين يُسمح بالمثبّت المحلي
    val context = LocalContext.current
    // Computed once per context, so the check is not repeated on every recomposition; this flag
    // picks between the two wording variants and adds SupportContact in both dialogs.
    val supportVisible = remember(context) { DistributionUpdates.localInstallerAllowed(context) }
    // Holds one boolean per milestone key; a stored true means that expiry dialog was already
    // acknowledged.
    val reminders = remember { context.getSharedPreferences("license_reminders", Context.MODE_PRIVATE) }
    val notice = remember { androidx.compose.runtime.mutableStateOf(LicenseNotice(LicenseStage.NONE)) }
    val clockBehind = remember { androidx.compose.runtime.mutableStateOf(false) }
    val showGraceDetails = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Keyed on activation, so the loop restarts if a different manager is passed and is cancelled
    // when the bar leaves composition. The first poll runs at once, replacing the initial NONE
    // notice before the first delay.
    LaunchedEffect(activation) {
        while (true) {
            notice.value = activation.notice()
            clockBehind.value = activation.clockBehind()
            delay(60_000) // دقيقة
        }
    }

    // تذكير مرة واحدة لكل مرحلة إنذار
    val stage = notice.value
    val milestone = stage.milestone
    // Including the revision means a new license revision re-arms reminders: revision 3 at
    // milestone 7 gives "r3-m7", and a value stored under "r2-m7" is not found. With no milestone
    // the key is null and no dialog can show.
    val milestoneKey = if (milestone != null) "r${stage.revision}-m$milestone" else null
    // Re-read from preferences only when the key changes, so repeated polls that return the same
    // milestone keep a dismissed dialog closed.
    val showExpiringAlert = remember(milestoneKey) {
        androidx.compose.runtime.mutableStateOf(
            milestoneKey != null && !reminders.getBoolean(milestoneKey, false)
        )
    }

    // Tapping anywhere on this strip opens the grace-details dialog below; stage.daysLeft is
    // passed to tr for the {0} placeholder.
    if (stage.stage == LicenseStage.GRACE) {
        androidx.compose.material3.Surface(
            modifier = Modifier.fillMaxWidth().clickable { showGraceDetails.value = true },
            color = MaterialTheme.colorScheme.errorContainer
        ) {
            Text(
                tr(
                    if (supportVisible)
                        "انتهى الاشتراك • مهلة السماح: {0} يوم متبقٍ • البيع مستمر حتى نهايتها. تواصل مع الدعم للتجديد"
                    else
                        "انتهى الاشتراك • مهلة السماح: {0} يوم متبقٍ • البيع مستمر حتى نهايتها.",
                    stage.daysLeft
                ),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onErrorContainer
            )
        }
    }
    // Independent of the license stage, so it can appear together with the grace strip; it
    // reflects the last poll and may lag by up to a minute.
    if (clockBehind.value) {
        androidx.compose.material3.Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.errorContainer
        ) {
            Text(
                "⚠ ساعة الجهاز تبدو سابقة لآخر وقت عمل مسجّل — يُتحقق من الترخيص برقابة أحداث النظام وقد توقف هذه الرقابة التراخيص المؤقتة. صحّح ساعة الجهاز.",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
    // Requires both an unacknowledged milestone and the EXPIRING stage, so a milestone reported in
    // another stage never opens this dialog.
    if (showExpiringAlert.value && stage.stage == LicenseStage.EXPIRING) {
        // onDismissRequest does nothing, so the confirm button is the only way out; the key is
        // non-null here because showExpiringAlert starts true only when it is. The preference
        // write uses apply, so it runs asynchronously.
        sa.zalmetra.shared.ScreenAlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = {
                    // تُعلَّم المرحلة حتى لا يُعاد فتح التنبيه
                    reminders.edit().putBoolean(milestoneKey, true).apply()
                    showExpiringAlert.value = false
                }) { Text(tr("حسناً")) }
            },
            title = { Text(tr("اقتراب انتهاء الاشتراك")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        tr(
                            if (supportVisible)
                                "يتبقى {0} يوم على انتهاء اشتراكك. تواصل مع دعم SMCO للتجديد."
                            else
                                "يتبقى {0} يوم على انتهاء اشتراكك. يمكنك التحقق من ترخيص سبق اعتماده من صفحة التفعيل.",
                            stage.daysLeft
                        )
                    )
                    if (supportVisible) SupportContact()
                }
            }
        )
    }
    // Unlike the expiry dialog, this one closes on outside dismissal too and is never persisted;
    // it opens again on each tap of the grace strip.
    if (showGraceDetails.value) {
        sa.zalmetra.shared.ScreenAlertDialog(
            onDismissRequest = { showGraceDetails.value = false },
            confirmButton = {
                TextButton(onClick = { showGraceDetails.value = false }) { Text(tr("حسناً")) }
            },
            title = { Text(tr("مهلة السماح")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(tr("انتهى الاشتراك وبدأت مهلة سماح واحدة مدتها 3 أيام. بعدها يتوقف إصدار المبيعات الجديدة حتى تجديد الترخيص. التقارير والتحصيل والمرتجعات وإرسال الفواتير السابقة مستمرة."))
                    if (supportVisible) SupportContact()
                }
            }
        )
    }
}

/** يعرض تنبيهات الفوترة الإلكترونية غير المعلوماتية. */
@Composable
fun FiscalAlertBanner(alerts: Flow<List<FiscalAlertEntity>>) {
    // Starts empty, so nothing is drawn until the flow emits.
    val allAlerts by alerts.collectAsState(initial = emptyList())
    // Refiltered on every recomposition; only INFO is excluded, so any other level value is shown.
    val alert = allAlerts.filter { it.level != "INFO" }
    var showDetails by remember { mutableStateOf(false) }
    // The remembered state above sits before this return, so it keeps its slot whether or not
    // alerts exist.
    if (alert.isEmpty()) return
    // One CRITICAL entry is enough to switch both the strip and its text to the error palette. For
    // example, one CRITICAL plus one other non-INFO alert gives errorContainer and a count of 2.
    val critical = alert.any { it.level == "CRITICAL" }
    val color = if (critical) MaterialTheme.colorScheme.errorContainer
    else MaterialTheme.colorScheme.tertiaryContainer
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { showDetails = true },
        color = color
    ) {
        // Shows the count and only the first remaining alert's message, clipped to two lines;
        // first() cannot throw here because of the empty check above.
        Text(
            tr("تنبيه الفوترة الإلكترونية ({0}): {1}", alert.size, alert.first().message),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = if (critical) MaterialTheme.colorScheme.onErrorContainer
            else MaterialTheme.colorScheme.onTertiaryContainer,
            maxLines = 2
        )
    }
    if (showDetails) {
        ScreenAlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = {
                TextButton(onClick = { showDetails = false }) { Text(tr("حسناً")) }
            },
            title = { Text(tr("تنبيهات الفوترة الإلكترونية")) },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Lists every non-INFO alert in flow order, coloring CRITICAL ones with the
                    // error color; the column is capped at 420dp and scrolls beyond that.
                    alert.forEach { one ->
                        Text(
                            "• ${one.message}",
                            color = if (one.level == "CRITICAL") MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurface
                        )
                    }
                    Text(
                        tr(
                            "التفاصيل والمراجعة من: المال والتقارير ← متابعة الفوترة الإلكترونية. البيع والطباعة مستمران."
                        ),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
}
