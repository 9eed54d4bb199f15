/*
 * Renders the certificate-renewal card for the fiscal unit as one composable that picks exactly
 * one branch from the renewal status, certificate expiry and whether renewal is open. The PEM text
 * field writes into a caller-owned MutableState, and each button passes a suspend action to the
 * caller's act callback. Those actions receive the same state object, so they read the text as it
 * stands when they run. A progress bar and an error line follow every branch.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.tr

// Body of the renewal card: chooses the message, input and action buttons for the current renewal state.
@Composable
private fun renewalCardContent(
    deviceOwnerLabel: String,
    renewalOpen: Boolean,
    issuance: FiscalIssuance,
    certificateEnded: Boolean,
    ctx: Context,
    renewalCount: Int,
    renewalStatus: String,
    renewalInput: MutableState<String>,
    busy: Boolean,
    error: String?,
    act: (suspend () -> Unit) -> Unit,
) {
    // Delegating to renewalInput means each edit is written into the caller's state, so the typed
    // text survives recomposition and is what the actions read.
    var input by renewalInput
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("تجديد شهادة وحدة الفوترة"), style = MaterialTheme.typography.titleMedium)
        // The pending-invoice warning sits above every branch, so it shows whatever the status is
        // whenever the count is above zero.
        if (renewalCount > 0) {
            Text(
                tr(
                    "فواتير معلّقة لم يكتمل إبلاغها: {0}. أرسلها قبل التجديد؛ إن تعذر إبلاغها في المهلة بسبب عطل فني فاستخدم خدمة الهيئة الرسمية للإبلاغ عن الأعطال الفنية واحتفظ بما يثبت المحاولات.",
                    renewalCount,
                ),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The checks run in a fixed order: status UNKNOWN, then REJECTED, then an ended
        // certificate, then open renewal. An UNKNOWN status therefore hides the
        // expired-certificate branch even when certificateEnded is true.
        if (renewalStatus == "UNKNOWN") {
            Text(
                tr(
                    "نتيجة طلب التجديد مجهولة (انقطع الاتصال أو توقف التطبيق). قد تكون الهيئة جدّدت وألغت الشهادة السابقة، لذلك الفواتير الضريبية الجديدة متوقفة. تحقق من بوابة فاتورة ثم اختر:",
                ),
                color = MaterialTheme.colorScheme.error,
            )
            // Input is stored as typed, so pasted PEM text reaches the state whole.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text(tr("إدخال يدوي لملفات الشهادة المجددة (PEM)")) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Both buttons need at least 5 characters after trimming. For example, "  abc  " trims
            // to 3, so they stay disabled.
            SettingsOutlinedButton(
                onClick = { act(renewalCardActionA(issuance, renewalInput)) },
                enabled = !busy && input.trim().length >= 5,
            ) {
                Text(tr("استيراد شهادة مجددة يدويًا"))
            }
            SettingsPrimaryButton(
                onClick = { act(renewalCardActionB(issuance, renewalInput, ctx, deviceOwnerLabel)) },
                enabled = !busy && input.trim().length >= 5,
            ) {
                Text(tr("إعادة ربط الجهاز بدلًا من التجديد"))
            }
        } else if (renewalStatus == "REJECTED") {
            Text(
                tr("رُفض طلب التجديد السابق؛ الشهادة الحالية لم تتغير."),
                color = MaterialTheme.colorScheme.error,
            )
            // Keyed on renewalStatus, the reply is fetched once and reused on recomposition
            // instead of being read on every frame.
            val reply = remember(renewalStatus) { issuance.renewalReply() }
            // A blank reply becomes null, so no reply line is drawn. Otherwise at most 600
            // characters are shown.
            reply.ifBlank { null }?.let {
                Text(tr("رد الهيئة: {0}", it.take(600)), style = MaterialTheme.typography.bodySmall)
            }
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text(tr("أدخل الشهادة المجددة يدويًا بعد معالجة طلب الهيئة")) },
                modifier = Modifier.fillMaxWidth(),
            )
            SettingsOutlinedButton(
                onClick = { act(renewalCardActionC(issuance, renewalInput)) },
                enabled = !busy && input.trim().length >= 5,
            ) {
                Text(tr("استيراد الشهادة التي أصدرتها الهيئة"))
            }
        } else if (certificateEnded) {
            // This branch offers only re-linking, and its button has the same 5-character
            // threshold as the other import paths.
            Text(
                tr(
                    "انتهت شهادة الوحدة، والشهادة المنتهية لا تصلح لطلب التجديد. أعد ربط نفس الوحدة بـ OTP جديد؛ الوحدة والتسلسل والأرشيف تبقى كما هي.",
                ),
                color = MaterialTheme.colorScheme.error,
            )
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text(tr("إدخال يدوي لملفات الشهادة المجددة (PEM)")) },
                modifier = Modifier.fillMaxWidth(),
            )
            SettingsPrimaryButton(
                onClick = { act(renewalCardActionD(issuance, renewalInput, ctx, deviceOwnerLabel)) },
                enabled = !busy && input.trim().length >= 5,
            ) {
                Text(tr("إعادة ربط الجهاز بدلًا من التجديد"))
            }
        } else if (renewalOpen) {
            // The request is enabled only when nothing is busy and no invoices are pending. For
            // example, renewalCount 2 keeps it disabled. The OTP is passed as a CharArray.
            RenewalRequestControls(
                issuance.environment,
                !busy && renewalCount == 0,
                { otp: CharArray -> act(renewalCardActionE(issuance, otp)) },
            )
        } else {
            // This fallback covers an incomplete link, and its only action is the local sign-out,
            // gated just by busy.
            Text(
                tr("ربط الوحدة غير مكتمل على هذا الجهاز؛ أكمله من شاشة التجهيز."),
                style = MaterialTheme.typography.bodySmall,
            )
            SettingsOutlinedButton(
                onClick = { act(renewalCardActionF(ctx, deviceOwnerLabel)) },
                enabled = !busy,
            ) {
                Text(tr("تسجيل خروج محلي (مسح التطبيق، لا يحذف وحدة الهيئة)"))
            }
        }
        // The bar appears under whichever branch was chosen while an action runs.
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // A non-null error is shown as plain text at the bottom of the card.
        error?.let { Text(it) }
    }
}
