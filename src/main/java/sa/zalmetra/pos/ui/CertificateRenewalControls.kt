/*
 * Shows certificate renewal controls that depend on the environment. In production it shows only a
 * notice and never calls renew. In other environments it collects a six-digit OTP, asks for
 * confirmation in a dialog and then passes the OTP to renew as a CharArray. The OTP text and the
 * dialog flag are remembered Compose state, and both buttons are gated by the same inputReady
 * check.
 */
package sa.zalmetra.pos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import sa.zalmetra.pos.zatca.ZatcaEnvironment
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.ScreenButton
import sa.zalmetra.shared.tr

@Composable
fun RenewalRequestControls(
    environment: ZatcaEnvironment,
    enabled: Boolean,
    renew: (CharArray) -> Unit
) {
    // Returning before any state is remembered means the production branch never holds an OTP and
    // has no path to renew.
    if (environment == ZatcaEnvironment.PRODUCTION) {
        Text(
            tr("تجديد الشهادة الفعلية غير متاح حتى يثبت نجاح فحص التجديد لدى الهيئة. لا يُرسل طلب تجديد من هذه الشاشة."),
            style = MaterialTheme.typography.bodySmall
        )
        return
    }

    var otp by remember { mutableStateOf("") }
    var dialog by remember { mutableStateOf(false) }
    // This is recomputed on every recomposition, so "12345" gives false and "123456" with enabled
    // true gives true.
    val inputReady = enabled && otp.length == 6

    Text(
        tr("اختبار التجديد في المحاكاة فقط. استخدم وحدة اختبار مخصصة وOTP جديدًا من بوابة المحاكاة.")
    )
    // Only characters with a decimal digit value are kept, capped at six, so pasting "12a3456789"
    // stores "123456".
    OutlinedTextField(
        value = otp,
        onValueChange = { value ->
            // Any Unicode digit is normalised to its ASCII form
            otp = value.mapNotNull { it.digitToIntOrNull()?.toString() }.joinToString("").take(6)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { RequiredInfoLabel(tr("OTP الجديد")) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = pinKeyboardOptions(),
        singleLine = true
    )
    // This button only opens the confirmation dialog and sends nothing itself.
    ScreenButton(
        {
            dialog = true
        },
        enabled = inputReady
    ) {
        Text(tr("طلب تجديد المحاكاة"))
    }
    if (dialog) {
        ScreenAlertDialog(
            onDismissRequest = { dialog = false },
            modifier = Modifier.widthIn(max = 440.dp),
            title = { Text(tr("تأكيد طلب تجديد المحاكاة")) },
            text = {
                Text(tr("سيتم استهلاك OTP المؤقت ثم مسح OTP. يُتلف هذا الإجراء CSR وPrivate Key المحليين فقط، ولا يؤثر على الأجهزة أو إصدارات وضع تدريب الهيئة، ويُنشِئ CSR جديدًا فقط دون تجديد الشهادة. تعذر الإتلاف يمنع طلب CSR.")
                )
            },
            confirmButton = {
                ScreenButton(
                    {
                        dialog = false
                        // The copy is taken before the field is cleared, so the callback still
                        // gets the digits while the screen already shows an empty, not-ready
                        // field.
                        val submitted = otp.toCharArray()
                        otp = ""
                        renew(submitted)
                    },
                    enabled = inputReady
                ) {
                    Text(tr("تأكيد وإنشاء CSR"))
                }
            },
            dismissButton = {
                TextButton({ dialog = false }) { Text(tr("إلغاء")) }
            }
        )
    }
}

/** A field label marked as required. */
@Composable
private fun RequiredInfoLabel(text: String) {
    Text("$text *")
}
