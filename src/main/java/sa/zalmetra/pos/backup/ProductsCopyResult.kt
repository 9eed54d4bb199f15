/*
 * Plain holder of five counts describing the outcome of a products copy.
 */
package sa.zalmetra.pos.backup

data class ProductsCopyResult(
    val categories: Int,
    val added: Int,
    val updated: Int,
    val skipped: Int,
    val images: Int,
)
