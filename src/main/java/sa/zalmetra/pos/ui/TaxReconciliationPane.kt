/*
 * Reconciles the period's sales, purchases, their returns and the tax documents: the user picks a
 * period (typed dates, today or this month) and the date basis of supplier documents, loads the
 * pack through loadTaxAuditPack, reads its metrics and issues, and exports it as PDF or Excel
 * through exportTaxAudit. The export writes the pack as it was loaded, so the file matches the
 * figures on screen.
 */
package sa.zalmetra.pos.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.SupplierDateBasis
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.reporting.TaxAuditPack
import sa.zalmetra.shared.tr

/**
 * load gets a half-open period in epoch milliseconds and the basis; checkAccess runs again before
 * every file write.
 */
@Composable
fun TaxReconciliationPane(
    load: suspend (Long, Long, SupplierDateBasis) -> TaxAuditPack,
    checkAccess: suspend () -> Unit,
) {
    // Needed by the export to write to the chosen uri.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Dates are taken in the Asia/Riyadh zone rather than the device's zone. today is recomputed
    // on every recomposition.
    val zone = remember { ZoneId.of("Asia/Riyadh") }
    val today = LocalDate.now(zone)
    // Defaults to the first day of the current month in ISO form; on the 17th, for example, this
    // gives the 1st of that month.
    var from by remember { mutableStateOf(today.withDayOfMonth(1).toString()) }
    var to by remember { mutableStateOf(today.toString()) }
    var basis by remember { mutableStateOf(SupplierDateBasis.RECORDED) }
    var pack by remember { mutableStateOf<TaxAuditPack?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // Loads the pack for the current fields. On failure it clears the pack, so the export buttons
    // disable and no stale figures stay on screen.
    fun show() {
        busy = true; message = ""
        scope.launch {
            try {
                // Captures the fields at tap time, so edits made during the load do not change the
                // request.
                val requested = Triple(from, to, basis)
                pack = withContext(Dispatchers.IO) {
                    // Parsing happens inside the try. Text not in ISO YYYY-MM-DD form throws, and
                    // its message is shown.
                    loadTaxAuditPack(load, LocalDate.parse(requested.first), zone, LocalDate.parse(requested.second), requested)
                }
            } catch (e: Exception) {
                pack = null; message = e.message ?: tr("تعذر قراءة التقرير")
            } finally {
                busy = false
            }
        }
    }
    // Called with the uri the file picker returns.
    fun export(uri: Uri?, pdf: Boolean) {
        // Captured before launching, so a later load cannot change the file being written.
        val snapshot = pack
        // A cancelled picker gives a null uri, and nothing is written.
        if (uri == null || snapshot == null) return
        busy = true
        scope.launch {
            // message becomes the saved text on success or the exception's message on failure;
            // busy is cleared either way.
            message = try {
                withContext(Dispatchers.IO) { exportTaxAudit(checkAccess, context, uri, pdf, snapshot) }
                tr("تم حفظ التقرير")
            } catch (e: Exception) {
                e.message ?: tr("تعذر حفظ التقرير")
            } finally {
                busy = false
            }
        }
    }
    // Each launcher opens a create-document picker for its type and passes the chosen uri, or
    // null, to export with its format flag.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { export(it, true) }
    val xlsxLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    ) { export(it, false) }

    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(ManagementSection.TAX_RECONCILIATION.title, style = MaterialTheme.typography.titleLarge)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(from, { from = it }, Modifier.weight(1f), singleLine = true, label = { Text("من YYYY-MM-DD") })
                    OutlinedTextField(to, { to = it }, Modifier.weight(1f), singleLine = true, label = { Text("إلى YYYY-MM-DD") })
                }
                SettingsActions {
                    // Sets both ends to today, since to copies the new from.
                    SettingsOutlinedButton({ from = today.toString(); to = from }) { Text("اليوم") }
                    SettingsOutlinedButton({ from = today.withDayOfMonth(1).toString(); to = today.toString() }) { Text("هذا الشهر") }
                    // Chooses which date of supplier documents places them in the period; it takes
                    // effect on the next load.
                    SettingsChoiceChip(basis == SupplierDateBasis.RECORDED, { basis = SupplierDateBasis.RECORDED }) { Text("تاريخ التسجيل") }
                    SettingsChoiceChip(basis == SupplierDateBasis.SUPPLIER_DOCUMENT, { basis = SupplierDateBasis.SUPPLIER_DOCUMENT }) { Text("تاريخ مستند المورد") }
                }
                SettingsActions {
                    // Disabled while a load or export runs, so only one runs at a time.
                    SettingsTonalButton({ show() }, enabled = !busy) { Text("عرض المطابقة") }
                    // The suggested file name uses the date fields' current text.
                    SettingsOutlinedButton({ pdfLauncher.launch("SMCO-tax-$from-$to.pdf") }, enabled = !busy && pack != null) { Text("تصدير PDF") }
                    SettingsOutlinedButton({ xlsxLauncher.launch("SMCO-tax-$from-$to.xlsx") }, enabled = !busy && pack != null) { Text("تصدير Excel") }
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (message.isNotBlank()) Text(message)
            }
        }
        pack?.let { loaded ->
            item {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each metric is a label with a minor-unit amount, shown through Money.
                        for ((label, amount) in loaded.metrics) Row(Modifier.fillMaxWidth()) { Text(label, Modifier.weight(1f)); Text(Money(amount).format()) }
                    }
                }
            }
            // Issues found in the pack are listed one per row in the error colour.
            items(loaded.issues) { issue -> Text(issue, color = MaterialTheme.colorScheme.error) }
        }
        item {
            // Static text, shown whether or not a pack is loaded.
            Text("التصدير يشمل سجل المبيعات ومرتجعاتها والمشتريات ومرتجعاتها ومطابقة المستندات الضريبية. ضريبة المشتريات المسجلة تحتاج مراجعة أهلية الخصم ومستندات المورد؛ التقرير لا يقدّم الإقرار للهيئة.",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
