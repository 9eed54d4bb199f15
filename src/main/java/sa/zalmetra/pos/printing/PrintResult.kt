/*
 * Outcome of a print attempt; failures say whether retrying makes sense.
 */
package sa.zalmetra.pos.printing

sealed interface PrintResult {
    data object Success : PrintResult
    data class Failure(val message: String, val retryable: Boolean = true) : PrintResult
}
