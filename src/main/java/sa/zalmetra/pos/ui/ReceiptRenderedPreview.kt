/*
 * Shows a receipt preview for one invoice. A launched effect renders the invoice to a bitmap on
 * the IO dispatcher through renderReceiptBitmap and stores the result in remembered state. The
 * scrollable column then shows either that image or a status text. The effect reruns when the
 * template, invoice id, company profile or tax config changes.
 */
package sa.zalmetra.pos.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.shared.tr

@Composable
fun ReceiptRenderedPreview(
    template: String,
    state: ManagementUiState,
    invoice: SalesInvoiceEntity?,
    full: Boolean
) {
    val context = LocalContext.current
    // Keyed on the same inputs as the effect, so any change drops the old image and shows the
    // loading text until the new render finishes.
    val bitmaps = remember(template, invoice?.id, state.companyProfile, state.taxConfig) { mutableStateOf<Bitmap?>(null) }
    // Keyed only on template and invoice id, so a profile or tax change keeps a previous failure
    // flag until the rerender overwrites it.
    val errors = remember(template, invoice?.id) { mutableStateOf(false) }
    LaunchedEffect(template, invoice?.id, state.companyProfile, state.taxConfig) {
        // With no invoice, nothing is rendered and the text below asks for an invoice instead.
        val sale = invoice ?: return@LaunchedEffect
        val bitmap = withContext(Dispatchers.IO) {
            renderReceiptBitmap(context, sale, template, state)
        }.getOrNull()
        bitmaps.value = bitmap
        // A failed Result arrives here as null, so any exception thrown while rendering shows the
        // error text rather than crashing the screen.
        errors.value = bitmap == null
    }
    Column(
        modifier = Modifier.fillMaxWidth().height(if (full) 500.dp else 230.dp).background(Color.White)
            .verticalScroll(rememberScrollState()).padding(8.dp).testTag("receipt-rendered-$template"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val bitmap = bitmaps.value
        // The aspect ratio keeps the bitmap's proportions at full width; for example, 384x1200
        // gives 0.32, so the image is about 3.1 times as tall as it is wide.
        if (bitmap != null) Image(
            bitmap.asImageBitmap(),
            tr("معاينة الفاتورة"),
            Modifier.fillMaxWidth().aspectRatio(bitmap.width.toFloat() / bitmap.height)
        )
        else Text(
            tr(
                if (invoice == null) "سجّل فاتورة لعرض معاينة ببيانات فعلية"
                else if (errors.value) "تعذر عرض المعاينة" else "جارٍ تحميل الفاتورة"
            ),
            color = Color.Black
        )
    }
}
