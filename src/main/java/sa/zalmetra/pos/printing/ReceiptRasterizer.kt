/*
 * Unpacks a 1-bit raster pixel by pixel, reading each row as widthPixels / 8 bytes with the
 * leftmost pixel in the high bit.
 *
 * Lays out a receipt document as a white ARGB bitmap and packs it into a one-bit-per-pixel raster
 * for thermal printing. Rows are first word-wrapped, then every row height is computed so the
 * bitmap can be allocated at its final size before anything is drawn. Drawing then walks the rows
 * top to bottom with a running y offset. When the receipt holds exactly one QR code, the finished
 * bitmap is decoded again to confirm the code reads back, and render may repeat the whole layout
 * with a fixed QR mask pattern.
 */
package sa.zalmetra.pos.printing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlin.math.ceil
import kotlin.math.max

import sa.zalmetra.shared.CurrencyFont

/** Renders a monochrome raster as an ARGB bitmap for on-screen preview. */
fun MonochromeRaster.toPreviewBitmap(): Bitmap =
    Bitmap.createBitmap(
        IntArray(widthPixels * heightPixels) { index ->
            val row = index / widthPixels; val column = index % widthPixels
            val bit = bytes[row * (widthPixels / 8) + column / 8].toInt() and (0x80 shr (column % 8)) != 0
            // Set bits show as opaque black and clear bits as opaque white.
            if (bit) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        },
        widthPixels, heightPixels, Bitmap.Config.ARGB_8888,
    )

/**
 * Draws a [ReceiptDocument] to a [MonochromeRaster] for thermal printers.
 */
object ReceiptRasterizer {
    /**
     * Returns the first attempt, which uses the encoder's own mask choice, if it verifies.
     * Otherwise it retries with mask 0 and returns that raster only if it verifies. If both fail,
     * the first raster is still returned, so callers always get output.
     */
    fun render(document: ReceiptDocument): MonochromeRaster {
        val first = renderAttempt(document, null)
        if (first.second) return first.first
        // If the QR code did not read back, retry once with mask pattern 0.
        renderAttempt(document, 0).let {
            if (it.second) return it.first
        }
        return first.first
    }

    /**
     * Builds the raster and reports whether the QR check passed. The result is true when there is
     * no single QR payload to check.
     */
    private fun renderAttempt(
        document: ReceiptDocument,
        qrMask: Int?,
    ): Pair<MonochromeRaster, Boolean> {
        // Paper of 58 mm or less maps to 384 dots across, and anything wider maps to 576; margins
        // follow the same split.
        val printerWidth = if (document.paperWidthMm <= 58) 384 else 576
        val margin = if (printerWidth == 384) 16f else 22f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        // Gives 211 px at 384 dots and 316 px at 576 dots.
        val maxQrWidth = (printerWidth * 0.55f).toInt()
        // Gives 352 px for narrow paper and 532 px for wide paper.
        val contentWidth = printerWidth - 2 * margin

        // This is the same Paint object as paint, so wrapping and cell sizing change its size and
        // typeface. Every drawing step therefore sets them again before it draws.
        val breaker = paint
        val wrappedRows = document.rows.flatMap { row ->
            // QR, table and rule rows are not wrapped.
            if (row.qr != null || row.cells != null || row.decoration == ReceiptDecoration.RULE)
                return@flatMap listOf(row)
            breaker.textSize = row.sizeSp
            breaker.typeface = face(document, row.bold)
            row.text.lines().flatMap { line ->
                buildList {
                    var rest = line
                    while (rest.isNotEmpty()) {
                        // breakText returns how many characters fit. Forcing at least 1 keeps the
                        // loop moving even when a single glyph is wider than the content width.
                        var count = breaker.breakText(rest, true, contentWidth, null).coerceAtLeast(1)
                        if (count < rest.length) {
                            // Backs up to the last space inside the fitting span, so "Total amount
                            // due" with 10 fitting characters splits at index 5 into "Total" and
                            // "amount due". A space at index 0 is ignored so the line is never
                            // empty.
                            val space = rest.lastIndexOf(' ', startIndex = count - 1)
                            if (space > 0) count = space
                        }
                        add(row.copy(text = rest.take(count).trimEnd()))
                        rest = rest.drop(count).trimStart()
                    }
                    // An empty source line still yields one blank row, so blank lines keep their
                    // vertical space.
                    if (line.isEmpty()) add(row.copy(text = ""))
                }
            }
        }

        // Matrices are keyed by payload plus compact flag with a 4-module quiet zone. Rows with
        // the same key share one matrix, and the same key is used for lookup during drawing.
        val qrMatrices = wrappedRows.mapNotNull { row ->
            row.qr?.let { (it to row.compactQr) to qrMatrix(it, 4, qrMask) }
        }.toMap()

        // Plain text height is ceil(size × 1.65, or 1.4 when compact, × spacing clamped to 80..140
        // / 100). A BOX or LINES decoration adds 14. For example, size 24 at 100% spacing gives
        // 40, or 54 with a box.
        val heights = wrappedRows.map { row ->
            when {
                // The 24 extra pixels leave 12 above the code, where drawing places it, and 12
                // below.
                row.qr != null -> 24 + qrWidth(qrMatrices, printerWidth, maxQrWidth, contentWidth, row)
                row.decoration == ReceiptDecoration.RULE -> 10
                row.cells != null -> {
                    val lineHeight = lineHeight(document, row)
                    // A table row is as tall as its longest wrapped cell; at line height 40 with
                    // cells wrapping to 1, 3 and 2 lines it is 120.
                    ceil(lineHeight * cellWrap(breaker, document, contentWidth, row).maxOf { it.size }).toInt()
                }
                else -> ceil(row.sizeSp * (if (row.compact) 1.4f else 1.65f) * document.spacingPercent.coerceIn(80, 140) / 100f).toInt() +
                    if (row.decoration == ReceiptDecoration.NONE) 0 else 14
            }
        }
        val logoMaxWidth = contentWidth * document.logoWidthPercent.coerceIn(20, 100) / 100f
        // The logo is scaled to fit both the width limit and a height of 75% of the printer width,
        // taking the smaller scale. A 400×200 logo with a 176 px limit at 384 dots gets 0.44 and
        // becomes 176×88.
        val logoScale = document.logo?.let {
            minOf(logoMaxWidth / it.width, printerWidth * 0.75f / it.height)
        } ?: 0f
        val logoHeight = document.logo?.let { (it.height * logoScale).toInt() } ?: 0
        // The 40 spare pixels cover the 18 px top offset and the 8 px gap after the logo. A
        // minimum height of 64 keeps an empty document from producing a degenerate bitmap.
        val bitmap = Bitmap.createBitmap(
            printerWidth,
            (heights.sum() + logoHeight + 40).coerceAtLeast(64),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        var y = 18f
        document.logo?.let { logo ->
            val width = logo.width * logoScale
            val x = (printerWidth - width) / 2f
            canvas.drawBitmap(logo, null, RectF(x, y, x + width, y + logoHeight), paint)
            y += logoHeight + 8
        }

        wrappedRows.zip(heights).forEach { (row, height) ->
            if (row.qr != null) {
                val width = qrWidth(qrMatrices, printerWidth, maxQrWidth, contentWidth, row)
                val matrix = qrMatrices.getValue((row.qr!! to row.compactQr))
                // The code is centered across the full printer width and starts 12 px below the
                // row top.
                drawQr(canvas, matrix, (printerWidth - width) / 2f, y + 12f, width)
                y += height
                return@forEach
            }
            if (row.decoration == ReceiptDecoration.RULE) {
                val rule = Paint().apply {
                    color = Color.BLACK
                    strokeWidth = if (row.compact) 1f else if (printerWidth == 384) 2f else 3f
                }
                // The rule is drawn through the vertical middle of its 10 px row.
                canvas.drawLine(margin, y + height / 2f, printerWidth - margin, y + height / 2f, rule)
                y += height
                return@forEach
            }
            if (row.cells != null) {
                val wrapped = cellWrap(breaker, document, contentWidth, row)
                val totalWeight = row.cells!!.sumOf { it.weight.toDouble() }.toFloat()
                // For right-to-left rows x starts at the right margin and each cell's width is
                // subtracted before drawing. The first cell therefore lands rightmost.
                var x = if (row.rtl) printerWidth - margin else margin
                val lineHeight = lineHeight(document, row)
                row.cells!!.forEachIndexed { index, cell ->
                    val width = contentWidth * cell.weight / totalWeight
                    if (row.rtl) x -= width
                    if (row.shaded || cell.shaded) shade(canvas, x, y, x + width, y + height)
                    // Subtracting 8 matches the 4 px inset on each side and the width used in
                    // cellWrap. The drawn text size then equals the size the wrapping was measured
                    // at.
                    paint.textSize = cellSize(breaker, document, row, cell, width - 8f)
                    paint.typeface = face(document, row.bold)
                    paint.textAlign = when (cell.align) {
                        ReceiptAlign.CENTER -> Paint.Align.CENTER
                        ReceiptAlign.RIGHT -> Paint.Align.RIGHT
                        ReceiptAlign.LEFT -> Paint.Align.LEFT
                    }
                    val textX = when (cell.align) {
                        ReceiptAlign.CENTER -> x + width / 2f
                        ReceiptAlign.RIGHT -> x + width - 4f
                        ReceiptAlign.LEFT -> x + 4f
                    }
                    // Each wrapped line sits on its own baseline at 78% of a line height below
                    // that line's top.
                    wrapped[index].forEachIndexed { line, s ->
                        canvas.drawText(s, textX, y + line * lineHeight + lineHeight * 0.78f, paint)
                    }
                    if (!row.rtl) x += width
                }
                y += height
                return@forEach
            }
            if (row.shaded) {
                // Compact rows get the fine shade, others a sparser dot grid.
                if (row.compact) shade(canvas, margin, y, printerWidth - margin, y + height)
                else Paint().apply { color = Color.BLACK; strokeWidth = 1f }
                    .also { dot ->
                        var py = y.toInt()
                        // The non-compact shade places single points on a 6 px grid across the
                        // margins.
                        while (py < y + height) { var px = margin.toInt(); while (px < printerWidth - margin) {
                            canvas.drawPoint(px.toFloat(), py.toFloat(), dot); px += 6 }; py += 6 }
                    }
            }

            paint.textSize = row.sizeSp
            paint.typeface = face(document, row.bold)
            paint.textAlign = when (row.align) {
                ReceiptAlign.CENTER -> Paint.Align.CENTER
                ReceiptAlign.RIGHT -> Paint.Align.RIGHT
                ReceiptAlign.LEFT -> Paint.Align.LEFT
            }
            val x = when (row.align) {
                ReceiptAlign.CENTER -> printerWidth / 2f
                ReceiptAlign.RIGHT -> printerWidth - margin
                ReceiptAlign.LEFT -> margin
            }
            val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK; style = Paint.Style.STROKE
                strokeWidth = if (printerWidth == 384) 2f else 3f
            }
            when (row.decoration) {
                ReceiptDecoration.BOX -> {
                    // The box hugs the text plus 44 px of padding, but is never narrower than 45%
                    // of the printer width or wider than the content width. It is always centered,
                    // whatever the row alignment.
                    val w = (paint.measureText(row.text) + 44f).coerceIn(printerWidth * 0.45f, contentWidth)
                    val left = (printerWidth - w) / 2f
                    canvas.drawRect(left, y + 2f, left + w, y + height - 2f, line)
                }
                ReceiptDecoration.LINES -> {
                    canvas.drawLine(margin, y + 2f, printerWidth - margin, y + 2f, line)
                    canvas.drawLine(margin, y + height - 2f, printerWidth - margin, y + height - 2f, line)
                }
                ReceiptDecoration.NONE, ReceiptDecoration.RULE -> Unit
            }
            val baseline = y + height * 0.78f
            canvas.drawText(row.text, x, baseline, paint)
            // baseline + 0.22 × height equals y + height, so y advances by exactly the row height
            // computed earlier.
            y = baseline + height * 0.22f
        }
        // The pixels are copied into the raster and decoded before the finally block recycles the
        // bitmap.
        try {
            val payloads = wrappedRows.mapNotNull { it.qr }
            // Verification runs only when exactly one QR row exists; with none or several, the
            // attempt counts as passed.
            val expected = payloads.singleOrNull()
            return toRaster(bitmap) to (expected == null || readsExactQr(bitmap, expected))
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Falls back to the default typeface when CurrencyFont has none. A document-wide bold setting
     * makes every row bold.
     */
    private fun face(document: ReceiptDocument, bold: Boolean): Typeface {
        val base = CurrencyFont.typeface ?: Typeface.DEFAULT
        return if (bold || document.bold) Typeface.create(base, Typeface.BOLD) else base
    }

    /**
     * Uses the same formula as an undecorated text row, so cell lines and plain rows share
     * spacing.
     */
    private fun lineHeight(document: ReceiptDocument, row: ReceiptRow): Float =
        ceil(row.sizeSp * (if (row.compact) 1.4f else 1.65f) * document.spacingPercent.coerceIn(80, 140) / 100f)

    /**
     * Applies the same break-at-last-space rule as the row wrapping above, returning plain strings
     * for table cells.
     */
    private fun wrap(paint: Paint, text: String, width: Float): List<String> = text.lines().flatMap { line ->
        buildList {
            var rest = line
            while (rest.isNotEmpty()) {
                var count = paint.breakText(rest, true, width, null).coerceAtLeast(1)
                if (count < rest.length) {
                    val space = rest.lastIndexOf(' ', startIndex = count - 1)
                    if (space > 0) count = space
                }
                add(rest.take(count).trimEnd())
                rest = rest.drop(count).trimStart()
            }
            if (line.isEmpty()) add("")
        }
    }

    /**
     * Leaves the paint at the row size and typeface as a side effect, which measureText needs.
     */
    private fun cellSize(paint: Paint, document: ReceiptDocument, row: ReceiptRow, cell: ReceiptCell, width: Float): Float {
        paint.textSize = row.sizeSp
        paint.typeface = face(document, row.bold)
        if (!cell.fit) return row.sizeSp
        // Shrink the text so the longest line fits the cell width, but not
        // below 12.
        val longest = cell.text.lines().maxOfOrNull { paint.measureText(it) } ?: 0f
        // When text is 120 px in an 80 px cell at size 24, the result is 16. A 200 px line would
        // give 9.6, which is raised to 12 and may still overflow. The zero check keeps the
        // division from running on empty text.
        if (longest <= width || longest == 0f) return row.sizeSp
        return (row.sizeSp * width / longest).coerceAtLeast(12f)
    }

    /**
     * Returns one list of lines per cell, in the order of row.cells, so drawing can index it by
     * cell position.
     */
    private fun cellWrap(paint: Paint, document: ReceiptDocument, width: Float, row: ReceiptRow): List<List<String>> {
        paint.textSize = row.sizeSp
        paint.typeface = face(document, row.bold)
        val cells = requireNotNull(row.cells)
        val total = cells.sumOf { it.weight.toDouble() }.toFloat()
        return cells.map { cell ->
            val cellWidth = width * cell.weight / total - 8f
            paint.textSize = cellSize(paint, document, row, cell, cellWidth)
            wrap(paint, cell.text, cellWidth)
        }
    }

    /**
     * Draws 1 px dots every 4 px in both directions, which gives a light grey after thresholding.
     */
    private fun shade(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        val dot = Paint().apply { color = Color.BLACK; strokeWidth = 1f }
        var py = top.toInt()
        while (py < bottom) {
            var px = left.toInt()
            while (px < right) {
                canvas.drawRect(px.toFloat(), py.toFloat(), px + 1f, py + 1f, dot)
                px += 4
            }
            py += 4
        }
    }

    private fun qrWidth(
        qrMatrices: Map<Pair<String, Boolean>, BitMatrix>,
        printerWidth: Int,
        maxQrWidth: Int,
        contentWidth: Float,
        row: ReceiptRow,
    ): Int {
        val matrix = qrMatrices.getValue(requireNotNull(row.qr) to row.compactQr)
        // A compact code targets 35% of the width but at least 160 px: 160 at 384 dots and 201 at
        // 576.
        val target = if (row.compactQr) max((printerWidth * 0.35f).toInt(), 160) else maxQrWidth
        // Every module gets at least 3 px, and the result is capped at the content width. A
        // 49-module matrix needs 147 px, so the 211 px target wins on narrow paper.
        return max(target, matrix.width * 3).coerceAtMost(contentWidth.toInt())
    }

    // Decode the rendered bitmap and check that the QR code reads back as the
    // exact expected payload.
    private fun readsExactQr(bitmap: Bitmap, expected: String): Boolean = runCatching {
        // The whole receipt is decoded, not just the QR area, so the reader has to find the code
        // among the text.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Any decoding exception, such as the code not being found or failing its checksum,
        // becomes false through getOrDefault.
        val result = MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            ),
        )
        result.text == expected
    }.getOrDefault(false)

    private fun qrMatrix(payload: String, margin: Int, mask: Int?): BitMatrix {
        val hints = mutableMapOf<EncodeHintType, Any>(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to margin,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        mask?.let { hints[EncodeHintType.QR_MASK_PATTERN] = it }
        // Requesting size 0 makes the writer return one pixel per module including the quiet zone.
        // The drawing code then scales that grid itself.
        return QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0, hints)
    }

    private fun drawQr(canvas: Canvas, matrix: BitMatrix, left: Float, top: Float, size: Int) {
        // The scale is the whole number of pixels per module; 211 px for 49 modules gives 4,
        // drawing 196 px with a 7.5 px centering offset.
        val scale = (size / matrix.width).coerceAtLeast(1)
        val offset = (size - matrix.width * scale) / 2f
        // Snap the grid origin to whole pixels so module edges stay sharp.
        val qrLeft = kotlin.math.round(left + offset)
        val qrTop = kotlin.math.round(top + offset)
        // Hard-edged dark modules only, without anti-aliasing.
        val paint = Paint().apply {
            isAntiAlias = false
            color = Color.BLACK
            style = Paint.Style.FILL
        }
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y]) {
                val px = qrLeft + x * scale
                val py = qrTop + y * scale
                canvas.drawRect(px, py, px + scale, py + scale, paint)
            }
        }
    }

    private fun toRaster(bitmap: Bitmap): MonochromeRaster {
        // Each byte holds 8 pixels, leftmost in the high bit. 384 and 576 are multiples of 8, so
        // no columns are dropped.
        val bytesPerRow = bitmap.width / 8
        val output = ByteArray(bytesPerRow * bitmap.height)
        val pixels = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(pixels, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (byte in 0 until bytesPerRow) {
                var value = 0
                for (bit in 0 until 8) {
                    val x = byte * 8 + bit
                    val pixel = pixels[x]
                    // Uses the standard 299/587/114 luma weights in integer arithmetic, giving 0
                    // to 255.
                    val brightness = (
                        Color.red(pixel) * 299 +
                            Color.green(pixel) * 587 +
                            Color.blue(pixel) * 114
                        ) / 1000
                    // Pixels with brightness below 170 print as black. Anti-aliased edges and the
                    // shading dots are split at this threshold.
                    if (brightness < 170) value = value or (0x80 shr bit)
                }
                output[y * bytesPerRow + byte] = value.toByte()
            }
        }
        return MonochromeRaster(bitmap.width, bitmap.height, output)
    }
}
