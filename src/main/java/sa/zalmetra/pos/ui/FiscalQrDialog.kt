/*
 * Shows QR codes for an invoice's fiscal documents, either as buttons that open a dialog or as
 * blocks drawn inline in a column. Both entry points read a FiscalIssuance from a composition
 * local and draw nothing when none is provided or the mode is "NORMAL". Each view loads a
 * FiscalReceipt on the IO dispatcher inside a LaunchedEffect keyed on the invoice and the credit
 * flag. It then turns the receipt's payload into a black-and-white bitmap with qrBitmap and
 * remembers that bitmap per payload. The credit flag picks the credit note over the invoice
 * document, and the credit-note option appears only for refunded invoices.
 */
package sa.zalmetra.pos.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.domain.Money
import sa.zalmetra.pos.printing.FiscalReceipt
import sa.zalmetra.pos.zatca.FiscalIssuance
import sa.zalmetra.shared.ScreenAlertDialog
import sa.zalmetra.shared.tr

/**
 * Null by default, so any screen outside a provider shows no fiscal UI at all.
 */
val LocalFiscalIssuance: ProvidableCompositionLocal<FiscalIssuance?> = staticCompositionLocalOf { null }

@Composable
fun FiscalQrButtons(
    invoiceId: String,
    fiscalMode: String?,
    refunded: Boolean,
    modifier: Modifier = Modifier,
) {
    val fiscal = LocalFiscalIssuance.current ?: return
    // Keyed on invoiceId, so moving to another invoice starts again from that invoice's passed-in
    // mode.
    var mode by remember(invoiceId) { mutableStateOf<String?>(fiscalMode) }
    // Without a known mode, ask the fiscal queue; fall back to NORMAL on failure.
    if (mode == null) {
        LaunchedEffect(invoiceId) {
            // The effect runs only while the mode is unknown; once it writes a value, this branch
            // leaves composition.
            mode = runCatching { fiscal.status().mode }.getOrDefault("NORMAL")
        }
    }
    // Also returns while the status lookup is still pending, so the buttons appear only after a
    // non-NORMAL mode is known.
    if (mode == null || mode == "NORMAL") return
    // Three states: null means no dialog, false opens the invoice QR, and true opens the
    // credit-note QR.
    var credit by remember(invoiceId) { mutableStateOf<Boolean?>(null) }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(onClick = { credit = false }, modifier = Modifier.weight(1f)) {
            Text(tr("عرض QR الإلكتروني"))
        }
        if (refunded) {
            OutlinedButton(onClick = { credit = true }, modifier = Modifier.weight(1f)) {
                Text(tr("إشعار دائن"))
            }
        }
    }
    // The dialog leaves composition when dismissed, so opening it again starts a fresh load with
    // empty state.
    credit?.let { value ->
        FiscalQrDialog(
            fiscal = fiscal,
            invoiceId = invoiceId,
            credit = value,
            onDismiss = { credit = null },
        )
    }
}

@Composable
fun FiscalQrInline(
    invoiceId: String,
    fiscalMode: String,
    refunded: Boolean,
    modifier: Modifier = Modifier,
) {
    val fiscal = LocalFiscalIssuance.current ?: return
    // Here the mode must be supplied, so there is no status lookup and no fallback as in
    // FiscalQrButtons.
    if (fiscalMode == "NORMAL") return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FiscalQrBlock(fiscal, invoiceId, credit = false)
        if (refunded) FiscalQrBlock(fiscal, invoiceId, credit = true)
    }
}
@Composable
private fun FiscalQrBlock(fiscal: FiscalIssuance, invoiceId: String, credit: Boolean) {
    // Keyed on both invoiceId and credit, so the invoice block and the credit block each keep
    // their own load state.
    var receipt by remember(invoiceId, credit) { mutableStateOf<FiscalReceipt?>(null) }
    var error by remember(invoiceId, credit) { mutableStateOf<String?>(null) }
    LaunchedEffect(invoiceId, credit) {
        // Any exception from loading becomes the shown error text, with a generic message when the
        // exception has none.
        runCatching { withContext(Dispatchers.IO) { requestReceipt(fiscal, invoiceId, credit) } }
            .onSuccess { receipt = it }
            .onFailure { error = it.message ?: tr("تعذر تجهيز QR") }
    }
    val message = error
    if (message != null) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        return
    }
    // A null receipt draws nothing here, whether the load is still running or no document exists;
    // the dialog instead shows a spinner or a message.
    val value = receipt ?: return
    Text(
        if (credit) tr("QR الإشعار الدائن • {0}", value.documentNumber) else tr("QR الفاتورة الضريبية • {0}", value.documentNumber),
        fontWeight = FontWeight.Bold,
    )
    // Keyed on the payload, so encoding runs once per distinct QR string and not on every
    // recomposition.
    val bitmap = remember(value.qr) { qrBitmap(value.qr) }
    // The white padded frame keeps light space around the code even when the theme background is
    // dark.
    Box(Modifier.background(Color.White).padding(10.dp), contentAlignment = Alignment.TopStart) {
        // FilterQuality.None scales the tiny one-pixel-per-module bitmap up to 220dp without
        // blurring the module edges.
        Image(
            bitmap.asImageBitmap(),
            if (credit) tr("رمز QR الإشعار الدائن") else tr("رمز QR"),
            Modifier.size(220.dp),
            filterQuality = FilterQuality.None,
        )
    }
    if (value.simulation) {
        Text(tr("بيئة محاكاة — للتجربة وليست فاتورة نظامية"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
@Composable
private fun FiscalQrDialog(
    fiscal: FiscalIssuance,
    invoiceId: String,
    credit: Boolean,
    onDismiss: () -> Unit,
) {
    var receipt by remember { mutableStateOf<FiscalReceipt?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A successful load that returns null sets an error, so the dialog shows a message instead of
    // spinning forever.
    LaunchedEffect(invoiceId, credit) {
        runCatching { withContext(Dispatchers.IO) { requestReceipt(fiscal, invoiceId, credit) } }
            .onSuccess {
                receipt = it
                if (it == null) error = tr("لا يوجد مستند ضريبي لهذه الفاتورة")
            }
            .onFailure { error = it.message ?: tr("تعذر تجهيز QR") }
    }
    ScreenAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(tr("إغلاق")) } },
        title = { Text(if (credit) tr("إشعار دائن") else tr("فاتورة ضريبية مبسطة")) },
        text = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val message = error
                val value = receipt
                // Order matters: an error wins, and a null receipt without an error counts as
                // still loading.
                when {
                    message != null -> Text(message, color = MaterialTheme.colorScheme.error)
                    value == null -> CircularProgressIndicator()
                    else -> {
                        Text(tr("رقم: {0}", value.documentNumber), fontWeight = FontWeight.Bold)
                        val bitmap = remember(value.qr) { qrBitmap(value.qr) }
                        Box(Modifier.background(Color.White).padding(12.dp), contentAlignment = Alignment.TopStart) {
                            Image(bitmap.asImageBitmap(), tr("رمز QR"), Modifier.size(260.dp), filterQuality = FilterQuality.None)
                        }
                        // Amounts arrive in minor units and are wrapped in Money only to format
                        // them.
                        Text(
                            tr("الإجمالي شامل الضريبة: {0}", Money(value.payableMinor).format()),
                            fontWeight = FontWeight.Bold,
                        )
                        Text(tr("ضريبة القيمة المضافة 15%: {0}", Money(value.taxMinor).format()))
                        if (value.simulation) Text(tr("بيئة محاكاة — للتجربة وليست فاتورة نظامية"), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
        modifier = Modifier.widthIn(max = 460.dp),
    )
}
/** The invoice's or its credit note's fiscal receipt; null when the invoice has no such document. */
private suspend fun requestReceipt(issuance: FiscalIssuance, invoiceId: String, credit: Boolean): FiscalReceipt? =
    issuance.receipt(invoiceId, credit)

/**
 * Uses medium error correction, a one-module margin and UTF-8, so non-ASCII payloads encode
 * correctly. Passing 0 for width and height makes QRCodeWriter return the matrix at its natural
 * size, one pixel per module. For example, a 21-module code plus a margin on each side gives 23×23
 * pixels.
 */
private fun qrBitmap(payload: String): Bitmap {
    val hints = mapOf<EncodeHintType, Any>(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0, hints)
    // Row-major fill: x is index % width and y is index / width. For example, with width 23, index
    // 50 maps to x 4, y 2. Set modules become opaque black and all others opaque white.
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        if (matrix.get(index % matrix.width, index / matrix.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
