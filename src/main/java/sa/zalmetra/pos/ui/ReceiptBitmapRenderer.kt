/*
 * Builds a preview image of a saved sale. It loads the sale details from the application
 * container, chooses kitchen or sale rows by template, fetches a fiscal receipt for sales not in
 * NORMAL mode, optionally loads a logo, and rasterizes the rows into a bitmap. runCatching turns
 * every failure into a failed Result, including a missing fiscal receipt. Given a printer, its
 * receipt language and its (possibly unsaved) layout are used instead of the template's defaults.
 */
package sa.zalmetra.pos.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import sa.zalmetra.pos.R
import sa.zalmetra.pos.SmcoPosApplication
import sa.zalmetra.pos.data.PrinterEntity
import sa.zalmetra.pos.data.SalesInvoiceEntity
import sa.zalmetra.pos.printing.ReceiptDocument
import sa.zalmetra.pos.printing.ReceiptLayout
import sa.zalmetra.pos.printing.ReceiptRasterizer
import sa.zalmetra.pos.printing.preparationReceiptRows
import sa.zalmetra.pos.printing.receiptIncludesVat
import sa.zalmetra.pos.printing.saleReceiptRows
import sa.zalmetra.pos.printing.toPreviewBitmap
import sa.zalmetra.shared.AppLanguage

internal suspend fun renderReceiptBitmap(
    context: Context,
    entity: SalesInvoiceEntity,
    template: String,
    state: ManagementUiState,
    printer: PrinterEntity? = null,
): Result<Bitmap> = runCatching {
    // If the application class is not SmcoPosApplication, the cast throws, and the caller receives
    // a failed Result.
    val container = (context.applicationContext as SmcoPosApplication).container
    val saleDetails = container.repository.saleDetails(entity.id)
    val kitchenTemplate = template in setOf("KITCHEN_BILINGUAL", "KITCHEN_INLINE")
    // Kitchen templates and NORMAL-mode sales need no fiscal data. In any other mode, a null
    // preview fails the whole render through requireNotNull.
    val fiscalReceipt = if (kitchenTemplate || saleDetails.invoice.fiscalMode == "NORMAL") null
    else requireNotNull(container.fiscalIssuance.previewReceipt(entity.id))
    val layout = printer?.let { ReceiptLayout.decode(it.layoutJson, template) } ?: ReceiptLayout.defaults(template)
    // Falls back to the bundled logo when the profile has none or it cannot be read.
    val logo: Bitmap? = if (kitchenTemplate || template == "COMPACT" || "LOGO" !in layout.effectiveFields()) null else {
        state.companyProfile.logoUri?.let { uri ->
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        } ?: BitmapFactory.decodeResource(context.resources, R.drawable.smco_logo)
    }
    try {
        val rows = if (kitchenTemplate) {
            preparationReceiptRows(
                saleDetails.invoice,
                saleDetails.lines,
                printer ?: PrinterEntity("preview", "", "KITCHEN", "TCP", "", templateId = template)
            )
        } else {
            saleReceiptRows(
                state.companyProfile,
                saleDetails.invoice,
                saleDetails.lines,
                saleDetails.payments,
                template,
                false,
                receiptIncludesVat(saleDetails.invoice, saleDetails.lines),
                english = printer?.let { it.receiptLanguage == "EN" } ?: AppLanguage.english,
                fiscal = fiscalReceipt,
                layout = layout
            )
        }
        ReceiptRasterizer.render(
            ReceiptDocument(
                rows = rows,
                logo = logo,
                logoWidthPercent = state.companyProfile.logoWidthPercent,
                spacingPercent = layout.spacingPercent,
                bold = layout.bold
            )
        ).toPreviewBitmap()
    } finally {
        // Runs even when row building or rasterizing throws. The logo must therefore not be used
        // after render returns.
        logo?.recycle()
    }
}
