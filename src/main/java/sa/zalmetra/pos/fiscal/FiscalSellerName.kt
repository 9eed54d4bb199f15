/*
 * Rejects a seller name longer than 255 UTF-8 bytes with an IllegalArgumentException that carries
 * a fixed message.
 */
package sa.zalmetra.pos.fiscal

/**
 * Checks that the seller name fits the invoice QR code, measured as at most 255 UTF-8 bytes.
 */
object FiscalSellerName {
    const val QR_LIMIT_MESSAGE =
        "اسم المنشأة القانوني يتجاوز سعة رمز الفاتورة (255 بايت). راجع الاسم المسجل قبل إصدار الفاتورة."

    /**
     * Counts bytes, not characters: 200 Arabic letters take 400 bytes, so such a name fails.
     */
    fun fitsQr(name: String): Boolean = name.toByteArray(Charsets.UTF_8).size <= 255

    fun requireFitsQr(name: String) = require(fitsQr(name)) { QR_LIMIT_MESSAGE }
}
