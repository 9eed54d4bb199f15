/*
 * Checks order notes and trims them to 500 UTF-16 characters. valid accepts only tab, line breaks
 * and the XML 1.0 character ranges.
 */
package sa.zalmetra.shared

object MenuOrderNotes {
    const val MAX_LENGTH = 500

    /**
     * Length counts UTF-16 units, so an emoji uses two of the 500. Lone surrogates fall outside
     * every range and fail.
     */
    fun valid(value: String) = value.length <= MAX_LENGTH && value.codePoints().allMatch { codePoint ->
        codePoint == '\t'.code || codePoint == '\n'.code || codePoint == '\r'.code ||
            codePoint in 0x20..0xD7FF || codePoint in 0xE000..0xFFFD || codePoint in 0x10000..0x10FFFF
    }

    // Drops a trailing high surrogate so the cut never leaves half a surrogate pair.
    fun limit(value: String): String {
        val limited = value.take(MAX_LENGTH)
        return if (limited.lastOrNull()?.isHighSurrogate() == true) limited.dropLast(1) else limited
    }
}
