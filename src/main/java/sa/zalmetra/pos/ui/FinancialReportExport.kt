/*
 * Writes a report's text lines as a PDF document: A4 pages of one text row per line, aligned to
 * the right as the app's Arabic text reads, long lines wrapped to the page width and new pages
 * started as rows run out.
 */
package sa.zalmetra.pos.ui

import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.text.TextPaint
import java.io.OutputStream

object FinancialReportExport {
    private const val WIDTH = 595
    private const val HEIGHT = 842
    private const val MARGIN = 36f
    private const val STEP = 14f

    fun writePdf(lines: List<String>, out: OutputStream) {
        val document = PdfDocument()
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f }
        val usable = WIDTH - 2 * MARGIN
        var page: PdfDocument.Page? = null
        var y = HEIGHT.toFloat()
        try {
            lines.flatMap { line -> wrap(line, paint, usable) }.forEach { row ->
                if (page == null || y + STEP > HEIGHT - MARGIN) {
                    page?.let(document::finishPage)
                    page = document.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, document.pages.size + 1).create())
                    y = MARGIN
                }
                y += STEP
                page!!.canvas.drawText(row, WIDTH - MARGIN - paint.measureText(row), y, paint)
            }
            // A report with no lines still gives a valid document of one empty page.
            page?.let(document::finishPage) ?: document.finishPage(document.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, 1).create()))
            document.writeTo(out)
        } finally {
            document.close()
        }
    }

    private fun wrap(line: String, paint: Paint, width: Float): List<String> {
        if (line.isEmpty()) return listOf("")
        val rows = mutableListOf<String>()
        var rest = line
        while (rest.isNotEmpty()) {
            val count = paint.breakText(rest, true, width, null).coerceAtLeast(1)
            rows += rest.take(count)
            rest = rest.drop(count)
        }
        return rows
    }
}
