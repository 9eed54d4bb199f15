/*
 * Holds one evaluated fiscal alert, whose key identifies it across refreshes.
 */
package sa.zalmetra.pos.zatca

data class FiscalAlert(
    val key: String,
    val level: String,
    val message: String
)
