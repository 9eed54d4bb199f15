/*
 * Holds a tax on/off switch, a rate in basis points, and whether prices already include tax.
 */
package sa.zalmetra.pos.data

/**
 * With the defaults, tax is on at 1500 basis points, which is 15%.
 */
data class TaxConfigEntity(
    val id: String = "default",
    val isEnabled: Boolean = true,
    val rateBasisPoints: Int = 1500,
    val pricesIncludeTax: Boolean = true
)
