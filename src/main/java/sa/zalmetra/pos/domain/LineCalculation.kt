/*
 * Holds a line's gross, discount, taxable, tax and total amounts.
 */
package sa.zalmetra.pos.domain

data class LineCalculation(
    val gross: Money,
    val discount: Money,
    val taxable: Money,
    val tax: Money,
    val total: Money,
)
