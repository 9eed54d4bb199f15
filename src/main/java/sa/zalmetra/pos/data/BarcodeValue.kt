/*
 * Validation happens in a single call that returns null or a trimmed string of at most 128
 * characters, or throws.
 */
package sa.zalmetra.pos.data

/**
 * Trims a barcode and maps blank input to null. Rejects values longer than
 * 128 characters or containing control characters.
 */
object BarcodeValue {
    fun normalize(value: String?): String? {
        val normalized = value?.trim()?.ifEmpty { null }
        // A null result skips both checks; a failure throws IllegalArgumentException carrying the
        // message below.
        require(normalized == null || (normalized.length <= 128 && normalized.none(Char::isISOControl))) {
            "الباركود غير صحيح أو أطول من المسموح"
        }
        return normalized
    }
}
