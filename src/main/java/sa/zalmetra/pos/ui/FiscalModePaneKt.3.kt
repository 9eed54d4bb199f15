/*
 * Renders the fiscal-unit part of a settings pane, driven by `FiscalIssuance` and a
 * `FiscalConfigEntity`. On each change of `entity.unitId`, a launched effect asks issuance whether
 * the current device needs a new unit and which documents from a retired unit were never reported.
 * The results fill two Compose state holders. Those states decide which cards appear: an error
 * card listing orphaned documents, then a card that takes a confirmation password. That card opens
 * a dialog, and confirming it runs `startNewUnit` in a coroutine.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.FiscalConfigEntity
import sa.zalmetra.pos.data.FiscalModeRepository
import sa.zalmetra.pos.fiscal.FiscalPendingDocument
import sa.zalmetra.pos.zatca.DeviceEnvironment
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

/**
 * Shows the retired-unit warning and, only when a new unit is needed, the new-key card and its
 * confirmation dialog.
 */
@Composable
private fun NewUnitCard(
    repository: FiscalModeRepository,
    issuance: FiscalIssuance,
    entity: FiscalConfigEntity,
    userId: String,
) {
    val context = LocalContext.current
    // The cast assumes the application object is a `SmcoPosApplication`; any other application
    // class throws `ClassCastException`.
    val app = context.applicationContext as SmcoPosApplication
    val activation = app.container.activation
    val scope = rememberCoroutineScope()
    // Keyed on `unitId`, so both flags start from false and an empty list for each unit until the
    // effect below refills them.
    val needsUnit = remember(entity.unitId) { mutableStateOf(false) }
    val pending = remember(entity.unitId) { mutableStateOf<List<FiscalPendingDocument>>(emptyList()) }
    // Holds the text typed into the secret field, which is passed to `startNewUnit` as its third
    // argument.
    val currentUser = remember { mutableStateOf("") }
    val showConfirm = remember { mutableStateOf(false) }
    val selectedDoc = remember { mutableStateOf<FiscalPendingDocument?>(null) }
    // Read once when first composed; nothing here updates it, so the storage label reflects the
    // environment at that moment.
    val deviceEnv = remember { mutableStateOf(DeviceEnvironment.get(context)) }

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
                // Lists at most 20 documents. Each line shows the local issue time: an ISO string
                // like "yyyy-MM-ddTHH:mm:ss.SSS" has its `T` replaced and is cut to 16 characters,
                // giving "yyyy-MM-dd HH:mm". That is followed by the first 8 characters of the
                // document id.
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
            // Any label other than the two known strings falls through to the Keystore/StrongBox
            // text.
            Text(
                "${tr("سبب التخزين")}: ${
                    when (DeviceEnvironment.storageLabel(context, deviceEnv.value)) {
                        "software-encrypted" -> tr("مشفّر بالبرنامج (إصدار أندرويد دون 9)")
                        "insecure" -> tr("بلا حماية (لا يُسمح بالإصدار الإنتاجي)")
                        else -> tr("Android Keystore / StrongBox")
                    }
                }",
                style = MaterialTheme.typography.bodySmall,
            )
            SettingsSecretField(tr("كلمة مرور تأكيد الهوية"), currentUser.value, { currentUser.value = it })
            SettingsPrimaryButton(onClick = { showConfirm.value = true }) { Text(tr("إنشاء مفتاح جديد وتسجيل الجهاز")) }
        }
    }

    if (showConfirm.value) {
        ScreenAlertDialog(
            onDismissRequest = { showConfirm.value = false },
            title = { Text(tr("تأكيد إنشاء مفتاح جديد")) },
            text = {
                Text(
                    tr("سيُنشأ زوج مفاتيح جديد ويُسجَّل الجهاز باسم وحدة جديدة. لا يُستخدم المفتاح السابق لأنه صار في جهاز مختلف."),
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = {
                SettingsPrimaryButton(onClick = {
                    scope.launch {
                        // The dialog closes before the suspending call, so a second tap cannot
                        // start another attempt from this dialog.
                        showConfirm.value = false
                        // Only on success are the password cleared and the card hidden. On failure
                        // the typed password stays, so the user can try again.
                        if (issuance.startNewUnit(repository, userId, currentUser.value)) {
                            currentUser.value = ""
                            selectedDoc.value = null
                            needsUnit.value = false
                        }
                    }
                }) { Text(tr("تأكيد")) }
            },
            dismissButton = { TextButton(onClick = { showConfirm.value = false }) { Text(tr("إلغاء")) } },
        )
    }

}
