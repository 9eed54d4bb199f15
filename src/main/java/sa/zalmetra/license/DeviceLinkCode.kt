/*
 * Cleans up a user-typed device code, checks it and formats it as two groups of four digits.
 */
package sa.zalmetra.license

object DeviceLinkCode {
    fun normalize(input: String): String {
        // The length cap applies before filtering, so heavy padding fails even if the remaining
        // digits are valid.
        require(input.length <= 64) { "رمز الجهاز غير صحيح" }
        // Removes whitespace, hyphens and bidirectional marks, then maps any Unicode decimal
        // digit, such as Arabic-Indic, to its ASCII form.
        val value = input
            .filterNot { it.isWhitespace() || it == '-' || it == '\u2011' || it in "\u200e\u200f\u2066\u2067\u2068\u2069" }
            .map { it.digitToIntOrNull()?.digitToChar() ?: it }
            .joinToString("")
        // Needs eight digits without a leading zero and a Luhn sum divisible by ten; for 12345674
        // the sum is 30, so it passes.
        require(value.matches(Regex("[1-9][0-9]{7}")) && luhn(value) % 10 == 0) { "تحقق من أرقام رمز الجهاز" }
        return value
    }

    /**
     * Any failure in normalize yields false instead of an exception.
     */
    fun isCode(input: String): Boolean = runCatching { normalize(input) }.isSuccess
    /**
     * For example, 1234 5674 becomes 1234-5674.
     */
    fun format(input: String): String = normalize(input).let { "${it.take(4)}-${it.takeLast(4)}" }

    // Luhn digit sum: every second digit from the right is doubled, subtracting 9 when above 9.
    private fun luhn(value: String): Int = value.reversed().mapIndexed { index, ch ->
        val n = ch - '0'; if (index % 2 != 0) n * 2 - ((n * 2) / 10) * 9 else n
    }.sum()
}
