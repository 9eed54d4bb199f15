/*
 * Builds a permission-gated health summary for the POS screen: a card that opens a dialog listing
 * the state of printers, backups, paired menu devices and e-invoicing. readSystemHealth gathers
 * one item per area on the IO dispatcher, and it adds an area only when the user's permissions
 * allow it. canOpenHealth is the single gate. It decides whether the card appears, which areas are
 * read, and which loaded items are drawn. SystemHealthCard resets all dialog state whenever the
 * user's identity or rights change. SystemHealthContent loads only on a tap or on refresh, and a
 * loading flag stops loads from overlapping.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.AppContainer
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.UserEntity
import sa.zalmetra.pos.security.AccessControl
import sa.zalmetra.pos.security.AppPermission
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

/**
 * The user must be active. Each destination needs one permission, except MENU_SETTINGS, which also
 * needs role "ADMIN" together with USERS. Any other destination string returns false, so an item
 * with an unknown destination is never shown.
 */
internal fun canOpenHealth(user: UserEntity, destination: String): Boolean = user.isActive && when (destination) {
    "PRINTERS" -> AccessControl.has(user, AppPermission.PRINTERS)
    "BACKUP" -> AccessControl.has(user, AppPermission.BACKUP)
    "MENU_SETTINGS" -> user.role == "ADMIN" && AccessControl.has(user, AppPermission.USERS)
    "FISCAL_MONITOR" -> AccessControl.has(user, AppPermission.REPORTS)
    else -> false
}

internal suspend fun readSystemHealth(container: AppContainer, userId: String): List<HealthItem> = withContext(Dispatchers.IO) {
    // Reads the user again by id instead of using the caller's entity. A missing or inactive user
    // therefore yields an empty list, and no area is read.
    val u = container.database.securityDao().findUserById(userId)
        ?: return@withContext emptyList()
    if (!u.isActive) return@withContext emptyList()
    val out = mutableListOf<HealthItem>()
    if (AccessControl.has(u, AppPermission.PRINTERS)) {
        val enabled = container.database.printingDao().getEnabledPrinters().size
        // Counts failed print jobs from the last 24 hours. The cutoff is now minus 86,400,000 ms,
        // so if now is 1,000,000,000 the cutoff is 913,600,000. The cursor is closed by use.
        val failed = container.database.openHelper.readableDatabase.query(
            "SELECT COUNT(*) FROM print_jobs WHERE status='FAILED' AND createdAtUtc>=?",
            arrayOf<Any?>(System.currentTimeMillis() - 86_400_000L)
        ).use { c ->
            c.moveToFirst()
            // COUNT(*) always returns exactly one row, so column 0 holds the count, and that count
            // is zero when no job matches.
            c.getInt(0)
        }
        val configured = enabled > 0
        // Attention is flagged when no printer is enabled or any job failed recently. For example,
        // 3 enabled and 0 failed raises no flag.
        val attenuated = failed > 0 || !configured
        out += HealthItem(
            "الطابعات",
            tr("الطابعات المفعلة: {0} • مهام فشلت خلال 24 ساعة: {1}", enabled, failed) +
                "\n" + tr("الإعداد لا يثبت الاتصال؛ افتح الطابعات لإجراء اختبار فعلي."),
            attenuated,
            "PRINTERS",
            when {
                // A missing configuration outranks failures: 0 enabled printers with 2 failed jobs
                // shows the setup label, not the review label.
                !configured -> "تحتاج إعدادًا"
                failed > 0 -> "تحتاج مراجعة"
                else -> "طابعات مُعدّة"
            },
            if (configured) tr("{0} طابعات مفعلة", enabled) else tr("أضف طابعة ثم نفّذ طباعة اختبار."),
            "إعداد الطابعات"
        )
    }
    if (AccessControl.has(u, AppPermission.BACKUP)) {
        // Takes a snapshot of both backup status holders at call time and does not wait for later
        // updates.
        val local = container.scheduledBackup.status.value
        val drive = container.cloudBackup.status.value
        // A non-blank error from either source counts as a failed backup.
        val failed = local.error.isNotBlank() || drive.error.isNotBlank()
        // Counts as stale only when both sources report days == 0. A non-zero value in either one
        // clears it.
        val stale = (local.days == 0 && drive.days == 0)
        // Takes the latest success across both sources. Local 0 and Drive 5000 gives 5000, so 0
        // here means neither source has recorded a success.
        val lastSuccess = maxOf(local.lastSuccess, drive.lastSuccess)
        out += HealthItem(
            "حماية البيانات",
            tr("آخر نسخ دوري محلي: {0}", formatDate(local.lastSuccess)) + "\n" +
                tr("آخر نسخ Google Drive: {0}", formatDate(drive.lastSuccess)) + "\n" +
                tr("راجع مكان الحفظ واحتفظ بنسخة خارج الجهاز."),
            failed || stale || lastSuccess == 0L,
            "BACKUP",
            if (failed) "تعثر آخر نسخ" else if (stale) "النسخ الدوري متوقف" else if (lastSuccess == 0L) "بانتظار أول نسخة" else "توجد نسخة ناجحة",
            if (lastSuccess == 0L) tr("لا توجد نسخة دورية ناجحة مسجلة.") else tr("آخر نجاح مسجل: {0}", formatDate(lastSuccess)),
            "مراجعة النسخ"
        )
    }
    // Uses canOpenHealth rather than a plain permission check, so only an ADMIN holding USERS sees
    // this item. Its attention flag is always false.
    if (canOpenHealth(u, "MENU_SETTINGS")) {
        // A device count of zero selects the no-paired-devices status label.
        val menu = container.menuBridge.store.devices().size
        val sync = container.menuBridge.status.value
        out += HealthItem(
            "المنيو والأجهزة",
            sync + "\n" + tr("الاقتران لا يثبت أن كل جهاز متصل الآن."),
            false,
            "MENU_SETTINGS",
            if (menu == 0) "لا توجد أجهزة مقترنة" else "أجهزة مقترنة",
            tr("{0} أجهزة مقترنة • {1} طلبات جديدة", menu, container.menuBridge.pendingCount.value),
            "إدارة الأجهزة"
        )
    }
    if (AccessControl.has(u, AppPermission.REPORTS)) {
        val fiscal = container.fiscalIssuance.status()
        // Unreported documents from retired units are queried only in PHASE_TWO. Every other mode
        // uses 0.
        val retired = if (fiscal.mode == "PHASE_TWO") container.database.fiscalUnitTransitions().retiredUnreported() else 0
        // Rejected and unknown counts raise attention in every mode. The retired count can only
        // add to it in PHASE_TWO.
        val attenuated = fiscal.rejected > 0 || fiscal.unknown > 0 || retired > 0
        // Pending is the sum of unsealed, waiting and retry-paused documents, for example 2 + 1 +
        // 0 = 3.
        val pending = fiscal.unsealed + fiscal.waiting + fiscal.retryPaused
        out += HealthItem(
            "الفوترة الإلكترونية",
            when (fiscal.mode) {
                "PHASE_TWO" -> tr("{0} مرفوضة • {1} نتيجة غير مؤكدة", fiscal.rejected, fiscal.unknown) + "\n" +
                    tr("{0} مستندات من وحدات سابقة تحتاج متابعة", retired) + "\n" +
                    tr("افتح المتابعة للتفاصيل؛ لا إعادة إرسال من هذه الصفحة.")
                "PHASE_ONE" -> tr("المرحلة الأولى • لا يوجد إرسال مرحلة ثانية من هذا الوضع")
                else -> tr("الوضع العادي • لا يوجد إرسال ضريبي من هذا الوضع")
            },
            attenuated,
            "FISCAL_MONITOR",
            when {
                // Attention takes priority over the mode labels. In PHASE_TWO, pending decides
                // between the two remaining labels.
                attenuated -> "يحتاج مراجعة المدير"
                fiscal.mode == "PHASE_TWO" -> if (pending > 0) "مستندات قيد المعالجة" else "لا توجد مستندات معلقة"
                fiscal.mode == "PHASE_ONE" -> "المرحلة الأولى"
                else -> "الوضع العادي"
            },
            if (fiscal.mode == "PHASE_TWO") {
                // The review figure is rejected + unknown + retired, for example 1 + 2 + 0 = 3
                // needing review.
                tr("{0} مقبولة • {1} قيد المعالجة • {2} تحتاج مراجعة", fiscal.accepted, pending, fiscal.rejected + fiscal.unknown + retired)
            } else {
                tr("لا يوجد إرسال مرحلة ثانية من هذا الوضع.")
            },
            "متابعة الفواتير"
        )
    }
    // The list keeps the fixed order printers, backup, menu, fiscal. It is empty when the user
    // holds none of the gates.
    out
}

/**
 * Zero or a negative value means no success was recorded, so a message is returned instead of a
 * 1970 date.
 */
private fun formatDate(epochMillis: Long): String = if (epochMillis <= 0L) {
    tr("لا توجد نسخة ناجحة مسجلة")
} else {
    // Locale.US keeps the digits Western whatever the device locale is. The time is shown in the
    // JVM default time zone.
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(epochMillis))
}

@Composable
internal fun SystemHealthCard(
    user: UserEntity?,
    open: (String) -> Unit,
    loadOverride: (suspend () -> List<HealthItem>)? = null
) {
    // The whole card is hidden for a null user, or when none of the four destinations passes the
    // gate.
    if (user == null || listOf("PRINTERS", "BACKUP", "MENU_SETTINGS", "FISCAL_MONITOR").none { canOpenHealth(user, it) }) return
    // key restarts the content whenever id, role, permissions or active state change. That drops
    // the remembered dialog state and loaded items, so no summary built for the old rights stays
    // on screen.
    key(user.id, user.role, user.permissionsCsv, user.isActive) {
        SystemHealthContent(user, open, loadOverride)
    }
}

@Composable
private fun SystemHealthContent(
    user: UserEntity,
    open: (String) -> Unit,
    loadOverride: (suspend () -> List<HealthItem>)?
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so leaving it cancels any load still running.
    val scope = rememberCoroutineScope()
    // Window height in dp; the dialog body is capped at a fraction of it.
    val screenHeightDp = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() }
    var showHealth by remember(user.id) { mutableStateOf(false) }
    var items by remember(user.id) { mutableStateOf<List<HealthItem>>(emptyList()) }
    var loading by remember(user.id) { mutableStateOf(false) }
    var loadFailed by remember(user.id) { mutableStateOf(false) }
    // Tracks at most one expanded item by its destination. null means every item is collapsed.
    var openDetails by remember { mutableStateOf<String?>(null) }
    fun refresh() {
        // Ignores calls while a load is running, so repeated taps never start a second read.
        if (loading) return
        loading = true
        loadFailed = false
        scope.launch {
            try {
                // A loadOverride, when supplied, replaces the database read entirely. Otherwise
                // the application container is read for the current user id.
                items = loadOverride?.invoke()
                    ?: readSystemHealth((context.applicationContext as SmcoPosApplication).container, user.id)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally and is not shown as a
                // load failure.
                throw error
            } catch (_: Exception) {
                // Any other exception clears the items, so old results never appear next to the
                // error text.
                loadFailed = true
                items = emptyList()
            } finally {
                // Clears loading after success, failure or cancellation alike, so refresh can run
                // again.
                loading = false
            }
        }
    }
    // A tap both opens the dialog and starts a load. Nothing is read before the first tap.
    OutlinedCard(
        onClick = {
            showHealth = true
            refresh()
        },
        modifier = Modifier.fillMaxWidth().testTag("system-health-open")
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(tr("النسخ الدوري والأجهزة"))
            Text(tr("معاينة مختصرة عند فتح الشاشة. اضغط بعد ذلك لعرض التفاصيل أو لتحديث الحالة يدويًا؛ لا تتم عمليات خلفية."), style = MaterialTheme.typography.bodySmall)
        }
    }

    if (showHealth) {
        // The refresh button is disabled during a load, matching the guard inside refresh.
        ScreenAlertDialog(
            onDismissRequest = { showHealth = false },
            title = { Text(tr("النسخ الدوري والأجهزة")) },
            confirmButton = { TextButton(onClick = { refresh() }, enabled = !loading) { Text(tr("تحديث")) } },
            dismissButton = { TextButton(onClick = { showHealth = false }) { Text(tr("إغلاق")) } },
            text = {
                Column(
                    Modifier
                        .heightIn(max = screenHeightDp * 0.55f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(tr("ملخص عند آخر تحديث؛ لا ينفذ إجراءات أو فحص اتصال تلقائيًا."), style = MaterialTheme.typography.bodySmall)
                    // The bar is shown only while a load runs. Items from the previous load stay
                    // visible underneath it.
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (loadFailed) {
                        Text(tr("تعذر تحميل الحالة؛ لا توجد نتيجة موثوقة. حاول التحديث."), color = MaterialTheme.colorScheme.error)
                    }
                    // Items are filtered again through the gate at render time, so an item is
                    // drawn only if the current user passes canOpenHealth for its destination.
                    items.filter { canOpenHealth(user, it.destination) }.forEach { h ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(tr(h.title), style = MaterialTheme.typography.titleMedium)
                                Surface(
                                    shape = MaterialTheme.shapes.small,
                                    color = if (h.attention) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant,
                                    contentColor = if (h.attention) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurfaceVariant
                                ) {
                                    // The test tag carries the destination, so each status chip
                                    // can be found on its own.
                                    Text(
                                        tr(h.status),
                                        Modifier.padding(horizontal = 8.dp, vertical = 3.dp).testTag("system-health-state-" + h.destination),
                                        style = MaterialTheme.typography.labelMedium
                                    )
                                }
                            }
                            // Falls back to the detail text when the summary is blank. In that
                            // case no toggle is offered, because the detail is already shown.
                            Text(tr(h.summary.ifBlank { h.detail }), style = MaterialTheme.typography.bodyMedium)
                            // Detail expands only for the item whose destination matches
                            // openDetails and whose summary is non-blank.
                            if (openDetails == h.destination && h.summary.isNotBlank()) {
                                Text(tr(h.detail), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Closes the dialog before passing the destination to open, so
                                // navigation never happens with the dialog still up.
                                TextButton(
                                    onClick = {
                                        showHealth = false
                                        open(h.destination)
                                    },
                                    Modifier.heightIn(min = 48.dp).testTag("system-health-" + h.destination)
                                ) {
                                    Text(tr(h.action))
                                }
                                // The toggle flips openDetails. Expanding one item collapses any
                                // other, since only one destination is stored.
                                if (h.summary.isNotBlank()) {
                                    TextButton(
                                        onClick = { openDetails = if (openDetails == h.destination) null else h.destination },
                                        Modifier.heightIn(min = 48.dp).testTag("system-health-details-" + h.destination)
                                    ) {
                                        Text(tr(if (openDetails == h.destination) "إخفاء التفاصيل" else "التفاصيل"))
                                    }
                                }
                            }
                        }
                    }
                    }
                }
            }
        )
    }
}
