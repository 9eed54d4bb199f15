/*
 * Shows a dialog for recovering a user's PIN offline. On entry it asks `createRequest` for a
 * request string for `userId` and renders it as a QR image. It then accepts a recovery code,
 * scanned by camera, decoded from a picked image or typed in, plus a new PIN entered twice. Saving
 * passes request, code and PIN to `reset`. A single `busy` flag serialises the request creation,
 * image decoding and reset, and gates every button and dismissal while one of them runs.
 */
package sa.zalmetra.pos.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.security.QrImageReader
import sa.zalmetra.shared.tr
import sa.zalmetra.shared.ScreenAlertDialog

@Composable
fun PasswordRecoveryDialog(
    userId: String,
    createRequest: suspend (String) -> String,
    reset: suspend (String, String, String) -> Unit,
    dismiss: () -> Unit
) {
    // Keyed on `userId`, so a different user starts with an empty request. The other fields keep
    // their values because their `remember` has no key.
    val request = remember(userId) { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // Busy until the recovery request has been created.
    val busy = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // `contents` is null when the scan is cancelled, which leaves the code unchanged. Otherwise
    // the code is trimmed and capped at 1300 characters, the same cap used by the image path and
    // the text field.
    val scanner = androidx.activity.compose.rememberLauncherForActivityResult(
        ScanContract()
    ) { result: ScanIntentResult ->
        result.contents?.let { code.value = it.trim().take(1300) }
    }
    val imagePicker = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null || busy.value) return@rememberLauncherForActivityResult
        scope.launch {
            busy.value = true
            try {
                // QR decoding runs on the IO dispatcher so reading the image does not block the UI
                // thread. If it throws, the current code is left as it was.
                code.value = withContext(Dispatchers.IO) {
                    QrImageReader.read(context, uri)
                }.take(1300)
                message.value = ""
            } catch (error: Exception) {
                message.value = tr("تعذر قراءة QR من الصورة؛ اختر صورة واضحة لكود الاستعادة")
            } finally {
                // Cleared in `finally`, so a failed decode cannot leave the dialog locked.
                busy.value = false
            }
        }
    }
    // Runs once per `userId`. If `createRequest` throws, `request` stays empty. The QR image and
    // input fields are then never shown, and only the exception text appears.
    LaunchedEffect(userId) {
        try {
            request.value = createRequest(userId)
        } catch (error: Exception) {
            message.value = error.message.orEmpty()
        } finally {
            busy.value = false
        }
    }
    ScreenAlertDialog(
        onDismissRequest = { if (!busy.value) dismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy.value && request.value.isNotEmpty() &&
                    code.value.isNotBlank() && pin.value.length >= 4 &&
                    pin.value == confirm.value,
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            reset(request.value, code.value, pin.value)
                            message.value = tr("تم تغيير الرقم السري. أغلق النافذة وسجّل الدخول بالرقم الجديد.")
                            // Clearing `request` after a successful reset hides the QR image and
                            // fields and disables saving, so the same request cannot be reused
                            // from this dialog.
                            request.value = ""; code.value = ""
                            pin.value = ""; confirm.value = ""
                        } catch (error: Exception) {
                            // On failure the entered values stay, so the user can correct the code
                            // and retry.
                            message.value = error.message.orEmpty()
                        } finally {
                            busy.value = false
                        }
                    }
                }
            ) { Text(tr("حفظ الرقم الجديد")) }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = dismiss) { Text(tr("إغلاق")) } },
        title = { Text(tr("استعادة الرقم السري")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 500.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(tr("أرسل صورة الرمز للدعم للحصول على كود الاستعادة، ثم اختر رقمًا سريًا جديدًا. يعمل دون اتصال الجهاز بالإنترنت."))
                SupportContact()
                if (request.value.isNotEmpty()) {
                    // The bitmap is re-encoded only when the request string changes, not on every
                    // recomposition. The 500×500 pixel image is displayed at 140 dp.
                    val bitmap = remember(request.value) {
                        BarcodeEncoder()
                            .encodeBitmap(request.value, BarcodeFormat.QR_CODE, 500, 500)
                            .asImageBitmap()
                    }
                    Image(bitmap, tr("طلب استعادة الدخول"), Modifier.size(140.dp).align(Alignment.CenterHorizontally))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(
                            onClick = {
                                scanner.launch(ScanOptions().setDesiredBarcodeFormats("QR_CODE")
                                    .setOrientationLocked(false).setPrompt(tr("امسح كود الاستعادة من الدعم")))
                            },
                            Modifier.weight(1f),
                            enabled = !busy.value
                        ) { Text(tr("مسح كود الاستعادة")) }
                        OutlinedButton(
                            onClick = { imagePicker.launch(arrayOf("image/*")) },
                            Modifier.weight(1f),
                            enabled = !busy.value
                        ) { Text(tr("قراءة كود من صورة")) }
                    }
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it.trim().take(1300) },
                        Modifier.fillMaxWidth(), label = { Text(tr("كود الاستعادة")) }
                    )
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = { pin.value = it.asciiDigits().take(32) },
                        Modifier.fillMaxWidth(), label = { Text(tr("الرقم السري الجديد")) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = pinKeyboardOptions(),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = confirm.value,
                        onValueChange = { confirm.value = it.asciiDigits().take(32) },
                        Modifier.fillMaxWidth(), label = { Text(tr("تأكيد الرقم السري الجديد")) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = pinKeyboardOptions(),
                        singleLine = true
                    )
                }
                // Also shows during the initial request creation.
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Holds whichever success or error text was written last, and stays until it is
                // replaced.
                if (message.value.isNotBlank()) Text(message.value)
            }
        }
    )
}
