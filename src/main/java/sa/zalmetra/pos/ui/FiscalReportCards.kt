/*
 * Shows the fiscal issuance queue and lets a user act on it. Each composable loads its data from
 * FiscalIssuance in coroutines keyed on issuance and refreshKey, so a new refreshKey reloads
 * everything. A failed load becomes null, false or an empty list instead of an error.
 * FiscalMonitorPane summarises queue counts and offers sending pending invoices in phase-two mode.
 * FiscalQueueCard lists unaccepted watched resubmissions and lets the user authorize a retry of
 * the first paused or unknown-state invoice, passing a typed reason and userId.
 */
package sa.zalmetra.pos.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.fiscal.FiscalCorrectionEntity
import sa.zalmetra.pos.fiscal.FiscalRejectedRow
import sa.zalmetra.pos.zatca.FiscalMonitorSnapshot
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.pos.zatca.FiscalQueueStatus
import sa.zalmetra.shared.tr

/**
 * Fiscal health and queue cards.
 */

// The cards' palette: a dark panel with muted, cyan and rose text.
internal val NavyPanel = Color(0xFF14213D)
internal val Muted = Color(0xFFA9B4C2)
internal val Cyan = Color(0xFF0891B2)
internal val Rose = Color(0xFFE11D48)

/** Where a replacement document issued for a rejected one stands with the authority. */
internal enum class FiscalWatchState { WAITING, ACCEPTED, REJECTED }

/**
 * A correction whose replacement document is watched until the authority accepts it; replaces is
 * the correction record itself (who issued it and why).
 */
internal class FiscalResubmitWatch(val correction: FiscalCorrectionEntity, private val transmission: String?) {
    val replaces: FiscalCorrectionEntity get() = correction
    fun state(): FiscalWatchState = when (transmission) {
        "REPORTED", "CLEARED" -> FiscalWatchState.ACCEPTED
        "REJECTED" -> FiscalWatchState.REJECTED
        else -> FiscalWatchState.WAITING
    }
}

/** The latest correction of each rejected document, with its replacement's last transmission state. */
internal suspend fun FiscalIssuance.watchedResubmissions(): List<FiscalResubmitWatch> {
    val states = documentStates().associate { it.documentId to it.state }
    return rejectedPage(0, 100).mapNotNull { corrections(it.documentId).lastOrNull() }
        .distinctBy { it.id }
        .map { FiscalResubmitWatch(it, states[it.replacementDocumentId]) }
}

@Composable
internal fun FiscalMonitorPane(
    issuance: FiscalIssuance,
    userId: String?,
    refreshKey: Int,
) {
    // Status and the unresolved queue, plus the one action here: sending the
    // pending queue.
    var statusError by remember(issuance, refreshKey) { mutableStateOf<String?>(null) }
    val status by produceState<FiscalQueueStatus?>(initialValue = null, issuance, refreshKey) {
        // Stays null until the load finishes, and stays null if it throws; the headline then shows
        // the load error and the breakdown is skipped.
        value = try { issuance.status() } catch (e: Throwable) { statusError = e.message ?: e.toString(); null }
    }
    val phaseTwo by produceState(initialValue = false, issuance, refreshKey) {
        value = try {
            // Calls status() a second time, on the IO dispatcher, apart from the load above; any
            // failure leaves the send button hidden.
            withContext(Dispatchers.IO) { issuance.status().mode == "PHASE_TWO" }
        } catch (e: Throwable) {
            false
        }
    }
    // Only whether a code exists is used here, to show the warning line below.
    val unknown by produceState<String?>(initialValue = null, issuance, refreshKey) {
        value = try { issuance.firstUnknown() } catch (e: Throwable) { null }
    }
    // Holds the last send result or error message; remember has no keys, so it survives refreshKey
    // changes until the next send.
    var note by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val online = FiscalIssuance.isOnline(LocalContext.current)
    Card(colors = CardDefaults.cardColors(containerColor = NavyPanel), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("ترميز فاتورة، مع الشارة الضريبية", color = Muted, fontSize = 12.sp)
            Text(statusError?.let { "تعذّر تحميل حالة الطابور: $it" } ?: "${status?.let { it.unsealed + it.waiting + it.unknown + it.retryPaused + it.rejected } ?: 0} فاتورة في الطابور", fontWeight = FontWeight.Bold, fontSize = 20.sp)
            status?.let { st ->
                // Show what is actually standing, not bare counts.
                val parts = buildList {
                    // Only non-zero categories are listed, e.g. waiting=3 and rejected=1 give two
                    // parts joined by the Arabic comma.
                    if (st.waiting > 0) add("${st.waiting} بانتظار الإرسال")
                    if (st.unknown > 0) add("${st.unknown} بانتظار رد هيئة")
                    if (st.retryPaused > 0) add("${st.retryPaused} متوقّفة وتنتظر قرارك")
                    if (st.rejected > 0) add("${st.rejected} مرفوضة تحتاج تصحيحاً")
                }
                // An empty list gives the nothing-pending phrase; otherwise a colon followed by
                // the joined parts.
                val detail = if (parts.isEmpty()) " لا يوجد شيء معلّق" else ": " + parts.joinToString("، ")
                // The online flag picks the lead sentence, and the same detail is appended in both
                // cases.
                Text(
                    if (online) "المسح الدوري يرسل ما يصل تلقائياً.$detail" else "بلا اتصال: التوقيع يكمل محلياً. أول ما يرد، الطابور يمسح نفسه." + detail,
                    color = Muted,
                    fontSize = 12.sp,
                )
            }
            unknown?.let {
                Text("فاتورة بلا رقم عملية بانتظار مطابقة شاملة مع الهيئة. لا يُلغى هذا الحارس بإعادة الضغط.", color = Rose, fontSize = 12.sp)
            }
            note?.let { Text(it, color = Cyan, fontSize = 12.sp) }
            // Sending the pending queue is offered in PHASE_TWO mode only.
            if (phaseTwo) Button(
                onClick = {
                    scope.launch {
                        // msg is the translated success text, or the exception's message, which
                        // may be null and then clears the note.
                        val msg = try {
                            issuance.sendPending()
                            tr("أُرسل المعلّق المتاح؛ راجع الطابور أدناه")
                        } catch (e: Throwable) {
                            e.message
                        }
                        // Only the note changes; counts stay as they were until refreshKey
                        // changes.
                        note = msg
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Cyan),
                modifier = Modifier.heightIn(min = 40.dp),
            ) { Text("إرسال المعلّق إلى هيئة الزكاة") }
        }
    }
}

/**
 * Shows up to two cards: standing corrections, then a review card for the first paused or
 * unknown-state invoice.
 */
@Composable
internal fun FiscalQueueCard(
    issuance: FiscalIssuance,
    userId: String?,
    refreshKey: Int,
) {
    // Kept in remember state rather than produceState so the button handlers can overwrite it
    // after an action.
    var status by remember { mutableStateOf<FiscalQueueStatus?>(null) }
    LaunchedEffect(issuance, refreshKey) {
        status = try { issuance.status() } catch (e: Throwable) { null }
    }
    // paused and unknown are produced only on key change; the button actions do not reload them.
    val paused by produceState<String?>(initialValue = null, issuance, refreshKey) {
        value = try { issuance.firstRetryPaused() } catch (e: Throwable) { null }
    }
    val unknown by produceState<String?>(initialValue = null, issuance, refreshKey) {
        value = try { issuance.firstUnknown() } catch (e: Throwable) { null }
    }
    // Set while an action runs and used to disable both buttons, which share it.
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    // The typed reason shared by both actions; cleared after every attempt, whether it succeeded
    // or failed.
    var review by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Watched resubmissions that are not accepted yet.
    val watch by produceState(initialValue = emptyList<FiscalResubmitWatch>(), issuance, refreshKey) {
        value = try { issuance.watchedResubmissions() } catch (e: Throwable) { emptyList() }
    }
    // Accepted resubmissions drop out, and the card appears only when at least one remains.
    val standing = watch.filter { it.state() != FiscalWatchState.ACCEPTED }
    if (standing.isNotEmpty()) {
        Card(colors = CardDefaults.cardColors(containerColor = NavyPanel), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${standing.size} ${when (standing.size) { 1 -> "تصحيح"; 2 -> "تصحيحان"; in 3..10 -> "تصحيحات"; in 11..99 -> "تصحيحاً"; else -> "تصحيح" }} في الطابور بانتظار الرفع إلى الهيئة", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Rose)
                standing.forEach { w ->
                    Text(
                        "فاتورة تأثّرت بتصحيح ${w.correction.id} لم يُرفع بعد — رُقّمت وصفّيت قيدها لكنها غير معتمدة لدى الهيئة. لم تُحدَّث إشعارات الفاتورة الأصلية.",
                        color = Rose,
                        fontSize = 13.sp,
                    )
                    // replaces may be null. The override line is shown when either field is
                    // present, e.g. a userId with no reason adds only the "by" suffix.
                    val by: String? = w.replaces.userId
                    val why: String? = w.replaces.reason
                    if (by != null || why != null) {
                        Text(
                            "جرى تجاوز حارس مزدوج" + (by?.let { " بواسطة $it" } ?: "") + (why?.let { " — $it" } ?: ""),
                            color = Rose,
                            fontSize = 12.sp,
                        )
                    }
                    // A dash stands in when the correction has no fiscal invoice number.
                    Text("التصحيح: ${w.correction.replacementDocumentId}", color = Muted, fontSize = 11.sp)
                }
            }
        }
    }

    if (paused == null && unknown == null) return
    // Paused takes priority, so when both exist the paused code is the one shown.
    val code = paused ?: unknown ?: return
    Card(colors = CardDefaults.cardColors(containerColor = NavyPanel), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                when {
                    // The headline follows the same priority as code.
                    paused != null -> "فاتورة موقوفة تحاول إعادة المحاولة لوحدها"
                    else -> "فاتورة لم معرفة الحالة يجب عدم إصدار تصحيح لها قبل فصل هذه الحالة"
                },
                color = Rose,
                fontWeight = FontWeight.Bold,
            )
            Text("رقم $code بانتظار المراجعة", color = Muted, fontSize = 12.sp)
            OutlinedTextField(
                value = review,
                onValueChange = { review = it },
                label = { Text("سبب المراجعة") },
                modifier = Modifier.fillMaxWidth(),
            )
            note?.let { Text(it, color = Cyan, fontSize = 12.sp) }
            // Both buttons can appear together and share review, busy and note.
            if (paused != null) Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // Authorize the first paused retry, then refresh the queue status.
                        runCatching {
                            // The paused code is the shown one, not fetched again at click time,
                            // and nothing happens if it is null. A null userId makes
                            // requireNotNull throw, and that message lands in note.
                            paused?.let { pausedCode ->
                                issuance.authorizePausedRetry(pausedCode, review, requireNotNull(userId))
                            }
                        }.exceptionOrNull()?.let { note = it.message }
                        // These steps run whether or not the authorization failed, so busy is
                        // always released.
                        review = ""
                        // Only status is refreshed; the paused and unknown codes shown stay
                        // unchanged until refreshKey changes.
                        status = runCatching { issuance.status() }.getOrNull()
                        busy = false
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = Cyan),
                modifier = Modifier.heightIn(min = 40.dp),
            ) { Text("اعتماد إعادة المحاولة") }
            if (unknown != null) Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // Authorize a retry of the first unknown-state invoice, then refresh the queue status.
                        runCatching {
                            // As with the paused case, the shown code is used and a null result
                            // skips authorizeRetry.
                            unknown?.let { unknownCode ->
                                issuance.authorizeRetry(unknownCode, review, requireNotNull(userId))
                            }
                        }.exceptionOrNull()?.let { note = it.message }
                        review = ""
                        // A failed reload leaves status null instead of raising.
                        status = runCatching { issuance.status() }.getOrNull()
                        busy = false
                    }
                },
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = Cyan),
                modifier = Modifier.heightIn(min = 40.dp),
            ) { Text("اعتماد المطابقة وإعادة الإرسال") }
        }
    }
}

/** The reasons a rejected document may be corrected for; only TECHNICAL is replaceable. */
private val correctionCauses = listOf(
    "TECHNICAL" to "خطأ تقني في التوقيع أو الإرسال",
    "SELLER_DATA" to "بيانات المنشأة أو عنوانها",
    "AMOUNTS_OR_BUYER" to "البنود أو المبالغ أو بيانات المشتري",
)

/**
 * The queue report: counts of the queue and the monitor, sending the pending documents, exporting
 * the support report, and the rejected documents page by page with the correction dialog. With no
 * issuance given, the app's own is used; a null userId leaves correction to the issuance's refusal.
 */
@Composable
internal fun FiscalQueueReportCard(
    issuance: FiscalIssuance = (LocalContext.current.applicationContext as SmcoPosApplication).container.fiscalIssuance,
    userId: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<FiscalQueueStatus?>(null) }
    val monitor = remember { mutableStateOf<FiscalMonitorSnapshot?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var page by remember { mutableIntStateOf(0) }
    var refresh by remember { mutableIntStateOf(0) }
    LaunchedEffect(issuance, refresh) { fiscalQueueStatusRefresh(issuance, status, monitor) }
    val rejected by produceState(emptyList<FiscalRejectedRow>(), issuance, page, refresh) {
        value = runCatching { issuance.rejectedPage(page) }.getOrDefault(emptyList())
    }
    val rejectedCount by produceState(0, issuance, refresh) { value = runCatching { issuance.rejectedCount() }.getOrDefault(0) }
    var correcting by remember { mutableStateOf<FiscalRejectedRow?>(null) }
    val cause = remember { mutableStateOf<String?>(null) }
    val reason = remember { mutableStateOf("") }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            busy.value = true
            scope.launch { exportQueueReport(issuance, context, uri, note, busy) }
        }
    }
    Card(colors = CardDefaults.cardColors(containerColor = NavyPanel), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("تقرير طابور الفوترة"), fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Color.White)
            status.value?.let { st ->
                Text(tr("الوضع: {0}", st.mode), color = Muted)
                Text(tr("غير موقعة {0} • بانتظار الإرسال {1} • بانتظار رد الهيئة {2} • متوقفة {3} • مرفوضة {4} • مقبولة {5}",
                    st.unsealed, st.waiting, st.unknown, st.retryPaused, st.rejected, st.accepted), color = Color.White)
                if (st.lastIssue.isNotBlank()) Text(st.lastIssue, color = Rose, fontSize = 12.sp)
            }
            monitor.value?.let { m ->
                Text(tr("المصدرة {0} • إخفاقات منذ آخر نجاح {1}", m.issued, m.failuresSinceSuccess), color = Muted, fontSize = 12.sp)
            }
            SettingsActions {
                Button(onClick = {
                    busy.value = true
                    scope.launch { fiscalQueueSendPending(issuance, status, message, busy); refresh++ }
                }, enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = Cyan)) { Text(tr("توقيع وإرسال المعلّق الآن")) }
                Button(onClick = { launcher.launch("SMCO-fiscal-report.json") }, enabled = !busy.value) { Text(tr("تصدير تقرير الفوترة للدعم")) }
            }
            message.value?.let { Text(it, color = Cyan, fontSize = 12.sp) }
            if (note.value.isNotBlank()) Text(note.value, color = Cyan, fontSize = 12.sp)
            if (rejectedCount > 0) {
                Text(tr("المستندات المرفوضة: مراجعة وتصحيح"), fontWeight = FontWeight.Bold, color = Rose)
                rejected.forEach { row ->
                    Text(tr("{0} رقم {1} • {2}", row.kind, row.number, Money(row.payableMinor).format()), color = Color.White)
                    Button(onClick = { correcting = row; cause.value = null; reason.value = "" }) { Text(tr("مراجعة الرفض وتصحيحه")) }
                }
                SettingsActions {
                    Button(onClick = { page-- }, enabled = page > 0) { Text(tr("السابق")) }
                    Button(onClick = { page++ }, enabled = (page + 1) * 20 < rejectedCount) { Text(tr("التالي")) }
                }
            }
        }
    }
    correcting?.let { row ->
        ScreenAlertDialog(
            onDismissRequest = { correcting = null },
            title = { Text(tr("مراجعة الرفض وتصحيحه")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(row.issuesJson, fontSize = 12.sp)
                    Text(tr("نتيجة المراجعة"))
                    correctionCauses.forEach { (key, label) ->
                        SettingsChoiceChip(cause.value == key, { cause.value = key }) { Text(tr(label)) }
                    }
                    OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("ما راجعته وما تم إصلاحه")) })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    busy.value = true
                    scope.launch {
                        submitRejectedCorrection(issuance, row.documentId, userId, cause, reason, busy) {
                            message.value = it; correcting = null; refresh++
                        }
                    }
                }, enabled = !busy.value && cause.value != null) { Text(tr("إصدار مستند بديل")) }
            },
            dismissButton = { TextButton(onClick = { correcting = null }) { Text(tr("إغلاق")) } },
        )
    }
}

/**
 * The e-invoicing monitor section: the queue summary, the cards that need a decision, and the
 * queue report, reloaded together by the refresh button.
 */
@Composable
internal fun FiscalMonitorScreen(issuance: FiscalIssuance, userId: String?) {
    var refreshKey by remember { mutableIntStateOf(0) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = { refreshKey++ }) { Text(tr("تحديث")) }
        FiscalMonitorPane(issuance, userId, refreshKey)
        FiscalQueueCard(issuance, userId, refreshKey)
        key(refreshKey) { FiscalQueueReportCard(issuance, userId) }
    }
}
